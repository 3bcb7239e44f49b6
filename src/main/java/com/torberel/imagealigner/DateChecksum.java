/*
 * Produces a non-negative int from the CRC32 of the current local date as yyyyMMdd, and a
 * singleton supplies it as the -date_checksum argument.
 */
package com.torberel.imagealigner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.CRC32;

/**
 * The day's code that the native aligner and the licence server are given.
 */
public class DateChecksum implements ArgumentProvider {
  public static final String DATE_CHECKSUM_FLAG = "-date_checksum";
  private static final DateChecksum instance = new DateChecksum();

  private DateChecksum() {
  }

  public static DateChecksum getInstance() {
    return instance;
  }

  public int todayCode() {
    CRC32 crc = new CRC32();
    crc.update(new SimpleDateFormat("yyyyMMdd").format(new Date()).getBytes());
    // Masking with 0x7fffffff clears the sign bit, so the int cast is never negative.
    return (int)(crc.getValue() & 0x7fffffff);
  }

  public CommandLine toArguments() {
    CommandLine cl = new CommandLine();
    cl.addEntry(new CommandArgument.Builder(DATE_CHECKSUM_FLAG).withValue(todayCode()).build());
    return cl;
  }
}
