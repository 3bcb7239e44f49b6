/*
 * Fixed set of alignment tools, with MONTAGE as its only constant. A tool renders itself as a tool
 * argument and filters a finished command line by removing its own key list. It also picks which
 * options panel view to show, and starts a job by handing the file list, options and work
 * directory to a ProcessRunner.
 */
package com.torberel.imagealigner;

import com.torberel.core.utils.TypedEnum;
import com.torberel.imagealigner.view.AlignerOptionsPanel;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public abstract class ToolType extends TypedEnum implements ArgumentProvider,ArgumentFilter{
  public static final String TOOL_FLAG = "-tool ";
  public final static ToolType MONTAGE;

  static {
    try {
      // Montage strips -remove_motion and the crop flag from any line passed to apply, shows the
      // full options panel and hands job creation straight to ProcessRunner.execute.
      MONTAGE = new ToolType(0, "Montage",
          new String[] {"-remove_motion",CropMode.CROP_FLAG}) {
        public void showOptions(AlignerOptionsPanel panel) {
          panel.showFullOptions();
        }

        public ResultCode createJob(ProcessRunner builder, FileList fileList, AlignerOptions opts, WorkDirectory workDir) {
          return builder.execute(fileList, opts, workDir);
        }
      };
    } catch (ClassNotFoundException e) {
      throw new ExceptionInInitializerError(e);
    }
  }
  
  /**
   * Keys that apply removes; set once for each constant.
   */
  private String[] toolArgs;
  
  private ToolType(int value, String desc, String[] toolArgs) throws ClassNotFoundException {
    super(value, desc,ToolType.class);
    this.toolArgs = toolArgs;
  }
  
  public abstract void showOptions(AlignerOptionsPanel panel);
  
  public abstract ResultCode createJob(ProcessRunner builder, FileList fileList, AlignerOptions opts, WorkDirectory workDir);
  
  

  public CommandLine toArguments() {
    CommandLine cl = new CommandLine();
    CommandArgument toolFlag = new CommandArgument.Builder(ToolType.TOOL_FLAG).withValue(value).build();
    cl.addEntry(toolFlag);
    return cl;
  }

  public CommandLine apply(CommandLine cl) {
    return cl.removeKeys(toolArgs);
  }
  
  /**
   * Queues the dialog with invokeLater so it is shown on the Swing event thread whichever thread
   * calls this; the method returns before the dialog appears.
   */
  public static void showNotImplemented() {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        JOptionPane.showMessageDialog(null,"This tool is currently not implemented");
      }
    });
    
  }
}
