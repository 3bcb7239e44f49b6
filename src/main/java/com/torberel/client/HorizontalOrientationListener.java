package com.torberel.client;

import com.torberel.utils.CropMask;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Handles the horizontal type button. Type codes are 1 horizontal, 2 vertical and 3 square, as the
 * dialog texts show.
 */
class HorizontalOrientationListener implements ActionListener
{
	final CropMaskPanel owner;
    HorizontalOrientationListener(CropMaskPanel owner)
    {
        this.owner = owner;
    }
	
	public void actionPerformed(ActionEvent arg0)
	{
		// A mask with orientation 2 is first replaced by a copy with orientation 1
		if (owner.cropMask.getType() == 2)
		{
			// If the user declines, the type buttons are reset so the clicked button does not stay
			// selected.
			if (!CropMaskPanel.confirmFittedMaskChange(owner))
			{
				owner.updateTypeButtons();
				return;
			}
			// The copy keeps the name, type and dimensions but has orientation 1. The project and
			// the mask list are updated so they refer to the new object.
			owner.cropMask = new CropMask(owner.cropMask.getName(), owner.cropMask.getCropType(), 1, owner.cropMask.getBounds());
			owner.project.replaceCropMask(owner.cropMask);
			owner.refreshMaskList(CropMaskPanel.getMaskList(owner).getModel().getSize());
		}
		
		CropMaskPanel.setSelectedTypeButton(owner, CropMaskPanel.getHorizontalButton(owner));
		// This is read after any replacement above, so it is the type of the mask owner now holds.
		int currentCropType = owner.cropMask.getCropType();// Current crop type (for comparison purposes later)
		
		// Only act if the mask was not horizontal before
		if (currentCropType != 1)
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
						// This stays 1 (Continue) if the type matches no case. Closing the dialog
						// returns -1 and, like 0 (Cancel), stops the change.
						int response = 1;
						String str = "Cancel", cnt = "Continue", theType = null;
						String[] options = new String[]
						{
							str, cnt
						};
						switch (type)
						{
							case 2:
								theType = "vertical";
								response = JOptionPane.showOptionDialog(ImageMain.instance, new StringBuffer().append("<html>There are ").append(theType).
										append(" prints ordered for this Crop Mask. Switching to <p>a horizontal Crop Mask will change these to horizontal print orders!</p><p>Do you wish to continue?</p></html>").
										toString(), "Replace Orders?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
								break;
							case 3:
								theType = "square";
								response = JOptionPane.showOptionDialog(ImageMain.instance, new StringBuffer().append("<html>There are ").append(theType).
										append(" prints ordered for this Crop Mask. <p>Switching to a horizontal Crop Mask will remove these orders!</p><p>Do you wish to continue?</p></html>").
										toString(), "Remove Orders?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
								break;
						}
						// The first option is "Cancel"
						if (response != 1)
						{
							owner.updateTypeButtons();
							return;
						}
						CropMaskPanel.ImageDisplayPane.setMaskType(owner.imagePane, 1);
						owner.cropMask.setCropType(1);
						owner.setModified(false);
						owner.imagePane.repaint();
						
						if (type == 3)
						{
							// Square orders can't be converted, so they are removed
							owner.mainWindow.getCurrentProject().getCurrentOrder().removeCrop(owner.project, owner.cropMask);
							owner.sizePanel.refresh(null);
						}
						else
						{
							// The old type (2 here) is passed so vertical orders are converted
							// rather than removed.
							owner.sizePanel.orderCropType(owner.cropMask, type);
							owner.updateOrders();
						}
						owner.imagePane.repaint();
					}
				}));
			}
			// If we have no orders for this type, we can simply change it without consequence
			else
			{
				// With no orders at stake, the mask is reset before it is given type 1.
				owner.cropMask.reset();
				CropMaskPanel.ImageDisplayPane.setMaskType(owner.imagePane, 1);
				owner.cropMask.setCropType(1);
				owner.setModified(false);
				owner.updateTypeButtons();
				owner.imagePane.repaint();
				// Leaving square rebuilds the size panel; a vertical-to-horizontal switch only
				// refreshes it.
				if (currentCropType == 3)
					owner.sizePanel.refresh(null);
				else
					owner.sizePanel.refreshFields();
			}
		}
		owner.updateControls();
	}
}
