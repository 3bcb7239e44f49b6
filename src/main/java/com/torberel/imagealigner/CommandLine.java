/*
 * Holds an ordered set of command arguments, keyed by each argument's key string, and turns them
 * into the String array that Runtime.exec takes. Callers build it up with the chaining add and
 * remove methods, then call flatten to get the array. Adding an argument whose key is already
 * present replaces its value but keeps the first position, because a LinkedHashMap keeps insertion
 * order when a key is put again.
 */
package com.torberel.imagealigner;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The main entity of the command-line interface to the native executable. This
 * is an ordered collection of CommandArguments, each of which is a command
 * or option represented as an instance of <code>CommandArgument</code>
 * class. This class along with <code>CommandArgument</code> and
 * <code>ArgumentProviders</code> provides conversion to the string arrays,
 * intended to be passed to the <code>Runtime.exec(String[])</code> method
 * @see com.torberel.imagealigner.CommandArgument
 * @see com.torberel.imagealigner.ArgumentProvider
 * @see com.torberel.imagealigner.ToolType
 */
public class CommandLine {
    /**
     * Keys are CommandArgument.toKeyString() values and values are the arguments; iteration
     * follows the order in which each key was first added.
     */
    private Map arguments = new LinkedHashMap();

    public CommandLine addEntry(CommandArgument arg) {
        // A null argument is ignored, so callers can pass optional arguments without checking them
        // first.
        if (arg != null) this.arguments.put(arg.toKeyString(), arg);
        return this;
    }

    public CommandLine addAll(CommandLine commandLine) {
        Iterator iterator = commandLine.iterator();
        while (iterator.hasNext()) {
            CommandArgument commandArgument = (CommandArgument) iterator.next();
            // Each entry goes through addEntry, so a key already present here keeps its position
            // and takes the other line's argument.
            this.addEntry(commandArgument);
        }
        return this;
    }

    public CommandLine removeEntry(CommandArgument argument) {
        // Unlike addEntry, this does not skip a null argument, because it calls toKeyString on it
        // directly.
        this.arguments.remove(argument.toKeyString());
        return this;
    }

    public CommandLine removeKey(String key) {
        this.arguments.remove(key);
        return this;
    }

    public CommandLine removeKeys(String[] keys) {
        for (int index = 0; index < keys.length; index++) {
            String key = keys[index];
            this.arguments.remove(key);
        }
        return this;
    }

    public void removeAll(CommandLine commandLine) {
        Iterator iterator = commandLine.iterator();
        while (iterator.hasNext()) {
            CommandArgument arg = (CommandArgument) iterator.next();
            this.removeEntry(arg);
        }
    }

    public Iterator iterator() {
        // Walks the keys in insertion order and looks each argument up; remove is rejected, so
        // callers cannot change the map through the iterator.
        Iterator argIt = this.arguments.keySet().iterator();
        return new Iterator() {
            private final Iterator keyIterator = argIt;

            public boolean hasNext() {
                return keyIterator.hasNext();
            }

            public Object next() {
                return arguments.get(keyIterator.next());
            }

            public void remove() {
                throw new RuntimeException("Remove not supported");
            }
        };
    }

    public int size() {
        return this.arguments.size();
    }

    /**
     * Counts only arguments whose hasValue is true; flatten uses this count for the extra array
     * slots.
     */
    public int countActive() {
        int count = 0;
        Iterator it = this.iterator();
        while (it.hasNext()) {
            CommandArgument arg = (CommandArgument) it.next();
            if (arg.hasValue()) count++;
        }
        return count;

    }

    public String toString() {
        StringBuffer result = new StringBuffer();
        Iterator iterator = this.iterator();
        while (iterator.hasNext()) {
            CommandArgument commandArgument = (CommandArgument) iterator
                    .next();
            // Each argument is followed by one space, including the last one.
            result.append(commandArgument + " ");
        }
        return result.toString();
    }

    public String[] flatten() {
        // Sized as one slot per argument plus one more per argument that has a value; for example,
        // an executable plus "-max_threads" with value 4 gives 2 + 1 = 3 slots.
        String[] result = new String[this.countActive() + this.size()];
        int index = 0;
        Iterator it = this.iterator();
        while (it.hasNext()) {
            CommandArgument cmd = (CommandArgument) it.next();
            String arr[] = cmd.toArray();
            // Each argument's array is copied at the running offset, so the elements come out in
            // map order.
            System.arraycopy(arr, 0, result, index, arr.length);
            index += arr.length;
        }
        return result;
    }

}
