package com.torberel.imagealigner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The input images of a run: their paths are written one a line to a list file in the work
 * directory, which the native aligner is pointed at.
 */
public class FileList implements ArgumentProvider {
  public static final String IMAGE_LIST_FLAG = "-image_list";
  public static final String EXPOSURE_TARGET_FLAG = "-exposure_target";
  public static final String LIST_FILE_NAME = "image-list.txt";
  private ImageType imageType;
  private File listFile;
  private String exposureTarget;

  public FileList(ImageType imageType, File workDir, String[] paths, String exposureTarget) {
    this.imageType = imageType;
    this.exposureTarget = exposureTarget;
    this.listFile = new File(workDir, LIST_FILE_NAME);
    try {
      PrintWriter out = new PrintWriter(new FileWriter(listFile));
      for(int i=0;i<paths.length;i++) {
        out.println(paths[i]);
      }
      out.close();
    } catch(IOException e) {
      throw new IllegalStateException("Cannot write image list file " + listFile, e);
    }
  }

  public void deleteListFiles() {
    listFile.delete();
  }

  public CommandLine toArguments() {
    CommandLine cl = imageType.toArguments();
    cl.addEntry(new CommandArgument.Builder(IMAGE_LIST_FLAG).withValue(listFile.getAbsolutePath()).build());
    cl.addEntry(new CommandArgument.Builder(EXPOSURE_TARGET_FLAG).withValue(exposureTarget).build());
    return cl;
  }
}
