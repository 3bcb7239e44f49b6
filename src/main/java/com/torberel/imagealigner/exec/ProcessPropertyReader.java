/*
 * Reads a stream line by line and stores each line that starts with "LP:" and contains '=' as a
 * key and value pair in properties, with both parts trimmed. The key keeps its "LP:" prefix; for
 * example, "LP: close = 1" gives the key "LP: close" and the value "1". A repeated key keeps its
 * last value.
 */
package com.torberel.imagealigner.exec;

import com.torberel.imagealigner.StreamPumper;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

class ProcessPropertyReader extends StreamPumper {
    Map properties = new HashMap();

    ProcessPropertyReader(InputStream is, String prefix) {
        super(is, prefix);
    }

    ProcessPropertyReader(InputStream is, String prefix, boolean echo) {
        super(is, prefix, echo, "LP: close = 1");
    }

    public void onLine(String line) {
        if (line != null) {
            if (line.startsWith("LP:")) {
                int index = line.indexOf('=');
                if (index != -1) {
                    String key = line.substring(0, index).trim();
                    String value = line.substring(index + 1).trim();
                    properties.put(key, value);
                }
            }
        }
    }

}
