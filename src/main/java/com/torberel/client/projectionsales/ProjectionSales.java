package com.torberel.client.projectionsales;

import com.torberel.client.LabRegistry;
import com.torberel.utils.AppSettings;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * Settings of the projection tools, kept in ProjectionSales.properties in the data folder: the lab
 * file new projects use in sales mode, whether the lab preferences were set, the screen of each
 * projection component (0 projection sales, 1 compare images, 2 slide show) and the screen
 * calibrations. Changes stay in memory until save.
 */
public class ProjectionSales
{
  private static final String STAND_ALONE_LAB = "/labs/1.lab";
  private static Properties values;
  
  private static File getFile()
  {
    return new File(AppSettings.getDataDir(), "ProjectionSales.properties");
  }
  
  /**
   * Drops unsaved changes. A missing file gives empty settings.
   */
  public static void reload()
  {
    values = new Properties();
    File file = getFile();
    if (file.exists()) {
      try
      {
        InputStream in = new FileInputStream(file);
        try
        {
          values.load(in);
        }
        finally
        {
          in.close();
        }
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }
  
  public static void save()
  {
    try
    {
      getFile().getParentFile().mkdirs();
      OutputStream out = new FileOutputStream(getFile());
      try
      {
        values().store(out, null);
      }
      finally
      {
        out.close();
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
  
  private static Properties values()
  {
    if (values == null) {
      reload();
    }
    return values;
  }
  
  static String get(String key)
  {
    return values().getProperty(key);
  }
  
  static void put(String key, String value)
  {
    values().setProperty(key, value);
  }
  
  /**
   * Writes the stand-alone lab, the lab that ships with the program, to the given file.
   */
  public static void createLabFile(File file)
  {
    try
    {
      file.getParentFile().mkdirs();
      InputStream in = ProjectionSales.class.getResourceAsStream(STAND_ALONE_LAB);
      try
      {
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      finally
      {
        in.close();
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
  
  public static void reloadLabs()
  {
    LabRegistry.reload();
  }
  
  /**
   * Null when no lab was chosen.
   */
  public static File getLabFile()
  {
    String path = get("LabFile");
    return path == null ? null : new File(path);
  }
  
  public static void setLabFile(File file)
  {
    put("LabFile", file.getPath());
  }
  
  public static boolean isLabPreferencesSet()
  {
    return "true".equals(get("LabPreferencesSet"));
  }
  
  public static void setLabPreferencesSet(boolean set)
  {
    put("LabPreferencesSet", String.valueOf(set));
  }
  
  /**
   * The screen chosen for the component, else the default screen.
   */
  public static GraphicsDevice getScreenDevice(int component)
  {
    GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
    String id = get("Screen" + component);
    GraphicsDevice[] devices = env.getScreenDevices();
    for (int i = 0; i < devices.length; i++) {
      if (devices[i].getIDstring().equals(id)) {
        return devices[i];
      }
    }
    return env.getDefaultScreenDevice();
  }
  
  public static void setScreenDevice(int component, GraphicsDevice device)
  {
    put("Screen" + component, device.getIDstring());
  }
}
