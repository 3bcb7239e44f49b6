/*
 * Opens a frame with one Cell per given image in a grid; each Cell paints its image scaled to fit
 * and centred, with the image's name below. The group decides what the previous and next buttons
 * step through. pictureOf supplies the image on each repaint, cut to the first crop mask when that
 * preference is on.
 */
package com.torberel.client;

import com.torberel.client.group.ImageGroup;
import com.torberel.utils.AppSettings;
import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Shows the selected images side by side, each fitted into its half (or cell). With tools shown,
 * each image has buttons to step to the previous or next image of the group. The background
 * colour and "show the first crop mask" come from the preferences.
 */
public class CompareWindow extends JFrame {

	private ArrayList groupImages;

	public CompareWindow(ImageItem[] images, Object group) {
		this(images, group, AppSettings.isShowCompareTools());
	}

	public CompareWindow(ImageItem[] images, Object group, boolean showTools) {
		super("Compare Images");
		// An ImageGroup is stepped through in its own order; anything else steps through the
		// compared images.
		groupImages = group instanceof ImageGroup ? ((ImageGroup) group).getImages() : new ArrayList(Arrays.asList(images));
		Color background = new Color(AppSettings.getCompareBackgroundColor());
		// Up to three images share one row; more make a near-square grid. For example, 5 images
		// give ceil(sqrt 5) = 3 columns and 2 rows, and no images still give 1 column.
		int columns = images.length <= 3 ? Math.max(1, images.length) : (int) Math.ceil(Math.sqrt(images.length));
		JPanel grid = new JPanel(new GridLayout(0, columns, 4, 4));
		grid.setBackground(background);
		for (int i = 0; i < images.length; i++)
			grid.add(new Cell(images[i], background, showTools));
		getContentPane().add(grid, BorderLayout.CENTER);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// The frame takes the main window's bounds, or 1000 by 700 when there is no main window.
		setBounds(ImageMain.instance == null ? new java.awt.Rectangle(0, 0, 1000, 700) : ImageMain.instance.getBounds());
		setVisible(true);
	}

	/**
	 * One image of the comparison with its name and, with tools, previous/next buttons.
	 */
	private class Cell extends JPanel implements ActionListener {

		private ImageItem image;

		private JLabel name = new JLabel("", SwingConstants.CENTER);

		private JPanel picture = new JPanel() {
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				BufferedImage shown = pictureOf(image);
				if (shown == null)
					return;
				// The smaller of the two ratios fits the whole image; for example, an 800 by 400
				// image in a 400 by 300 cell scales by 0.5 to 400 by 200, drawn at 0, 50.
				double scale = Math.min((double) getWidth() / shown.getWidth(), (double) getHeight() / shown.getHeight());
				int w = (int) (shown.getWidth() * scale), h = (int) (shown.getHeight() * scale);
				g.drawImage(shown, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
			}
		};

		Cell(ImageItem image, Color background, boolean showTools) {
			super(new BorderLayout());
			setBackground(background);
			picture.setBackground(background);
			// Dark backgrounds, with an RGB sum under 384, get white names; for example, 100, 100,
			// 100 sums to 300.
			name.setForeground(background.getRed() + background.getGreen() + background.getBlue() < 384 ? Color.white : Color.black);
			add(picture, BorderLayout.CENTER);
			JPanel bar = new JPanel(new BorderLayout());
			bar.setOpaque(false);
			bar.add(name, BorderLayout.CENTER);
			if (showTools) {
				JButton previous = new JButton("<");
				// The action commands are the step offsets that actionPerformed adds to the
				// image's index.
				previous.setActionCommand("-1");
				previous.addActionListener(this);
				JButton next = new JButton(">");
				next.setActionCommand("1");
				next.addActionListener(this);
				bar.add(previous, BorderLayout.WEST);
				bar.add(next, BorderLayout.EAST);
			}
			add(bar, BorderLayout.SOUTH);
			show(image);
		}

		private void show(ImageItem image) {
			this.image = image;
			name.setText(image.getName());
			picture.repaint();
		}

		public void actionPerformed(ActionEvent e) {
			// An image that is not in the group has index -1, so > shows the group's first image
			// and < does nothing; steps past either end are ignored.
			int index = groupImages.indexOf(image) + Integer.parseInt(e.getActionCommand());
			if (index >= 0 && index < groupImages.size())
				show((ImageItem) groupImages.get(index));
		}
	}

	/**
	 * The image, cut to its first crop mask when the preferences ask for it.
	 */
	private static BufferedImage pictureOf(ImageItem image) {
		BufferedImage picture = image.getLowResImage();
		ArrayList masks = image.getCropMasks();
		if (picture == null || !AppSettings.isCompareFirstCropMask() || masks.isEmpty())
			return picture;
		java.awt.geom.Rectangle2D r = ((CropMask) masks.get(0)).getBounds();
		// Mask bounds are fractions of the picture. Width and height are clamped to the picture's
		// edge and to at least 1 pixel; for example, 0.25, 0.5, 0.5, 0.6 on 800 by 600 gives 200,
		// 300, 400, 300.
		int x = (int) (r.getX() * picture.getWidth()), y = (int) (r.getY() * picture.getHeight());
		int w = Math.max(1, Math.min(picture.getWidth() - x, (int) (r.getWidth() * picture.getWidth())));
		int h = Math.max(1, Math.min(picture.getHeight() - y, (int) (r.getHeight() * picture.getHeight())));
		return picture.getSubimage(x, y, w, h);
	}
}
