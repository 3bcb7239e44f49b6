package com.torberel.client;

import com.torberel.utils.CropMask;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Handles the square type button. Switching to square never keeps existing orders; they are
 * removed after confirmation.
 */
class SquareOrientationListener implements ActionListener 
{
	final CropMaskPanel owner;
    SquareOrientationListener(CropMaskPanel owner)
    {
        this.owner = owner;
    }
	public void actionPerformed(ActionEvent arg0)
	{
		// A mask with orientation 2 is first replaced by a copy with orientation 1
		if (owner.cropMask.getType() == 2)
		{
			if (!CropMaskPanel.confirmFittedMaskChange(owner))
			{
				owner.updateTypeButtons();
				return;
			}
			owner.cropMask = new CropMask(owner.cropMask.getName(), owner.cropMask.getCropType(), 1, owner.cropMask.getBounds());
			owner.project.replaceCropMask(owner.cropMask);
			owner.refreshMaskList(CropMaskPanel.getMaskList(owner).getModel().getSize());
		}
		
		CropMaskPanel.setSelectedTypeButton(owner, CropMaskPanel.getSquareButton(owner));
		int currentCropType = owner.cropMask.getCropType(); // Current crop type (for comparison purposes later)
		
		// Only act if the mask was not square before
		if (currentCropType != 3)
		{
			// If we do have orders for the current mask, show a warning then change the type
			if (owner.mainWindow.getCurrentProject().getCurrentOrder().hasCropQuantity(owner.project, owner.cropMask))
			{
				// invokeLater runs the Thread's run() on the event thread as a plain Runnable, so
				// the Thread itself is not started.
				SwingUtilities.invokeLater(new Thread(new Runnable()
				{
					// The old type is copied into a field so the deferred dialog sees the type
					// from before the change.
					private final int type = currentCropType;
					
					public void run()
					{
						// This stays null if the type matches neither case, and
						// StringBuffer.append then writes "null" into the message.
						String theType = null;
						switch (type)
						{
							case 1:
								theType = "horizontal";
								break;
							case 2:
								theType = "vertical";
								break;
						}

						String str = "Cancel", cnt = "Continue";
						String[] options = new String[]
						{
							str, cnt
						};
						// Only 1 (Continue) goes ahead; closing the dialog (-1) counts as Cancel.
						int response = JOptionPane.showOptionDialog(ImageMain.instance, new StringBuffer().append("<html>There are ").append(theType).
								append(" prints ordered for this Crop Mask. <p>Switching to a square Crop Mask will remove these orders!</p><p>Do you wish to continue?</p></html>").
								toString(), "Remove Orders?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
						// The first option is "Cancel"
						if (response != 1)
						{
							owner.updateTypeButtons();
							return;
						}
						// The orders are removed while owner.cropMask still has its old type.
						owner.mainWindow.getCurrentProject().getCurrentOrder().removeCrop(owner.project, owner.cropMask);
						
						CropMaskPanel.ImageDisplayPane.setMaskType(owner.imagePane, 3);
						owner.cropMask.setCropType(3);
						owner.sizePanel.refresh(null);
						owner.setModified(false);
						owner.imagePane.repaint();
						owner.sizePanel.refresh(null);
						owner.updateOrders();
					}
				}));
			}
			// If we have no orders for this type, we can simply change it without consequence
			else
			{
				CropMaskPanel.ImageDisplayPane.setMaskType(owner.imagePane, 3);
				owner.setModified(false);
				owner.updateTypeButtons();
				owner.imagePane.repaint();
				owner.sizePanel.refresh(null);
			}
		}
		owner.updateControls();
	}
}
