/*
 * Handles Save As for the aligner's result dialog. It asks for a JPG target, moves or copies the
 * dialog's result file there, and tells the panel's file listeners. It then disposes the dialog
 * after a successful save, or brings it to the front after a cancel or failure.
 */
package com.torberel.imagealigner.view;

import com.torberel.utils.AppSettings;
import com.torberel.utils.FileUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

class SaveAsListener implements ActionListener {
    AlignerPanel panel;
    AlignerPreviewDialog resultDialog;

    SaveAsListener(AlignerPanel panel,AlignerPreviewDialog resultDialog){
        this.panel=panel;
        this.resultDialog=resultDialog;
    }

    public void actionPerformed(ActionEvent e) {
        // Starts in the last used directory, which is updated each time a file is approved.
        JFileChooser fc = new JFileChooser(AppSettings.getLastDirectory());
        fc.setFileFilter(new FileFilter() {
            // Directories always pass so the user can browse. The extension test is case-sensitive
            // over the four listed forms, so "a.Jpg" is hidden.
            public boolean accept(File f) {
                if (f.isDirectory()) {
                    return true;
                }
                String[] exts={".JPG",".JPEG",".jpg",".jpeg"};
                String path=f.getName();
                for (int i = 0; i < exts.length; i++) {
                    if(path.endsWith(exts[i]))
                        return true;
                }
                return false;
            }
            public String getDescription() {
                return "JPG Images";
            }
        });
        // Declining an overwrite shows the chooser again. done means the result dialog stays open:
        // Cancel or a failed save brings it to the front, and a successful save disposes it.
        boolean promptAgain=false,done=false;
        do{
            int result = fc.showSaveDialog(null);
            File f = fc.getSelectedFile();
            if (result == JFileChooser.APPROVE_OPTION) {
                AppSettings.setLastDirectory(f.getParentFile());
                boolean replace = confirmOverwrite(f);
                if(replace){

                    String fileName = AlignerPreviewDialog.ensureJpgExtension(f.getName());
                    f = new File(f.getParentFile(), fileName);
                    // Clears any existing target first so the rename can take its place.
                    FileUtils.deleteRecursively(f);
                    File finalResult = new File(resultDialog.resultPath);
                    // Rename first; if it fails, copy, and show an error dialog if the copy
                    // throws.
                    boolean saved = finalResult.renameTo(f);
                    if (!saved) {
                        try {
                            FileUtils.copyFile(finalResult, f);
                            saved=true;
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            JOptionPane.showMessageDialog(resultDialog,
                                    "Could not save the result:\n" + e1.getMessage(),
                                    "Save failed",
                                    JOptionPane.ERROR_MESSAGE);
                        }
                    }
                    if (saved) {
                        resultDialog.status="Saved";
                        panel.notifyFileListeners(f);
                    }
                    promptAgain=false;
                    done=!saved;
                }else {
                    promptAgain=true;
                    done=true;
                }
            } else {
                promptAgain=false;
                done=true;
            }
        }while (promptAgain);
        if(done)
            resultDialog.toFront();
        else {
            resultDialog.dispose();
            System.gc();  // advise GC from the preview.
        }


    }

    /**
     * A file that does not exist needs no prompt. Otherwise only a Yes answer returns true; No or
     * closing the dialog returns false.
     */
    public boolean confirmOverwrite(File f) {
        if (!f.exists())
            return true;
        int option=JOptionPane.showConfirmDialog(resultDialog,
                       "Replace existing file?",
                       "File already exists!!",
                       JOptionPane.YES_NO_OPTION);
        return option==JOptionPane.YES_OPTION;
    }
}
