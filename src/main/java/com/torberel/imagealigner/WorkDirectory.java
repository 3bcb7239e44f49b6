/*
 * Wraps the folder an aligner run works in, together with a name, file prefix and extension, and
 * renders the folder and prefix as -dir and -prefix arguments. The constructor creates the folder
 * if it does not exist.
 */
package com.torberel.imagealigner;

import java.io.File;

public class WorkDirectory implements ArgumentProvider {
  private File directory;
  private String name;
  private String prefix;
  private String suffix;
  private String absolutePath;
  public WorkDirectory(File img, String name, String prefix, String ext) {
    this.directory = img;
    // mkdir creates only the last path element, so the parent must already exist for it to
    // succeed.
    if(!img.exists()) {
      img.mkdir();
    }
    this.name = name;
    this.prefix = prefix;
    this.suffix = ext;
    // The path is resolved once here, and toArguments uses this stored string.
    this.absolutePath = img.getAbsolutePath();
  }

  //the second argument is not used
  WorkDirectory(File img, String label, String name, String prefix, String ext) {
    this(img, name, prefix, ext);
  }
  
  public File getDirectory() {
    return directory;
  }
  
  public String getName() {
    return name;
  }
  
  public String getPrefix() {
    return prefix;
  }
  
  public String getSuffix() {
    return suffix;
  }

  /**
   * Only the folder and prefix are emitted; name and suffix are available through getters but are
   * not passed on the command line.
   */
  public CommandLine toArguments() {
    CommandLine cl = new CommandLine();
    CommandArgument dir = new CommandArgument.Builder("-dir")
                                             .withValue(this.absolutePath)
                                             .build();
    cl.addEntry(dir);
    CommandArgument pre = new CommandArgument.Builder("-prefix")
                                             .withValue(prefix)
                                             .build();
    cl.addEntry(pre);
    return cl;
  }
}
