package com.torberel.imagealigner;

/**
 * Runs one job of the native aligner.
 */
public interface ProcessRunner {
  ResultCode execute(FileList fileList, AlignerOptions options, WorkDirectory workDirectory);
}
