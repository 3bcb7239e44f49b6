/*
 * Placeholder ProductBase that only forwards its source system and class name to the superclass
 * constructor.
 */
package com.torberel.core;

import com.torberel.core.design.ProductBase;
import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.metadata.XmlWriter;
import com.torberel.core.system.LabSystem;

import java.io.File;
import java.io.IOException;

/**
 * A processor that does nothing: every check returns false and nothing is loaded or saved.
 */
public class DefaultProcessor extends ProductBase {

  public DefaultProcessor(LabSystem source, String class_name) {
    super(source, class_name);
  }

 
  /**
   * Returning false reports the product as not opened, and load below reports failure the same way
   * without reading source_path.
   */
  public boolean open() {
    return false;
  }

  /**
   * Reads nothing from the reader and never throws, despite the declared IOException; save
   * likewise writes nothing.
   */
  public void parse(MetadataReader reader) throws IOException {
    
  }

  public boolean isLocked() {
    return false;
  }

  public boolean isReady() {
    return false;
  }

  public boolean isDone() {
    return false;
  }

  public boolean load(File source_path) {
    return false;
  }

  public void save(XmlWriter writer) throws IOException {
    
  }

}
