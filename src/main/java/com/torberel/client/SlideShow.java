package com.torberel.client;

import com.torberel.client.projectionsales.ProjectionSales;
import com.torberel.ui.ColorButton;
import com.torberel.utils.AppSettings;
import com.torberel.utils.CropMask;
import com.torberel.utils.HotKeyEventQueue;
import com.torberel.utils.IconLoader;
import com.torberel.utils.ImageItem;
import com.torberel.utils.ImageScaler;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferStrategy;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import layout.TableLayout;

/**
 * Full screen slide show presentation. The window takes up the whole screen it is placed on.
 */
public class SlideShow extends JFrame {
	public static final String NO_FADE_MODE = "no-fade";
	public static final String FADE_NEXT_MODE = "fade-next-image";
	public static final String FADE_BACKGROUND_MODE = "fade-background";
	public static final String MOVE_AND_FADE_MODE = "move-and-fade";
	public static final int FRAME_DELAY_MS = 50;
	private static final String WINDOW_TITLE = ImageMain.productName + "Slide Show";
	//number of alpha steps to fade the top image in or out
	private static final int FADE_STEPS = 15;
	private static final int BUFFER_COUNT = 2;
	private static final float FADE_STEP_SIZE = 0.05f;
	private static final int MOVE_DELAY = 40;
	private static final int MIN_FADE_FRAME_DELAY_MS = 40;
	private static final int SLOW_TRANSITION_DELAY = 60;
	private static final int MUSIC_FADE_FRAME_DELAY_MS = 75;
	private static final int SINGLE_STEP = 1;
	private static final double ZOOM_STEP = 0.0015;
	private static final int RANDOM_RANGE = 6;
	private static final int NO_INDEX = -1;
	private static final int MOVE_LEFT = 0;
	private static final int MOVE_RIGHT = 1;
	private static final int MOVE_UP = 2;
	private static final int MOVE_DOWN = 3;
	private static final int ZOOM_IN = 4;
	private static final int ZOOM_OUT = 5;
	private ArrayList images = null;
	private boolean transitioning = false;
	private int delayMs = 0;
	private SlideShowThread slideShowThread = null;
	private boolean fadeEnabled = !NO_FADE_MODE.equals(AppSettings.getSlideShowTransition());
	private boolean moveEnabled = MOVE_AND_FADE_MODE.equals(AppSettings.getSlideShowTransition()) && ImageMain.proEnabled;
	//scale the transition buffer images down for speed
	private static final double TRANSITION_SCALE = 2.0;
	private BufferedImage currentImage = null;
	//used for performance during transitions and panning
	private BufferedImage cachedImage = null;
	private boolean showVolume = false;
	protected Dimension frameSize;
	private boolean highQuality = false;
	private int currentIndex = 0;
	private AlphaComposite fadeInComposites[] = null;
	private AlphaComposite fadeOutComposites[] = null;
	/**
	 * Holds one frame per fade step. The length must not exceed FADE_STEPS, because the setup
	 * thread indexes both composite arrays with the buffer index.
	 */
	private BufferedImage[] transitionBuffers = new BufferedImage[15];
	private ImageMain owner = null;
	private ImageProject project = null;
	private Random random = new Random();
	private boolean moving = false;
	private boolean fading = false;
	private boolean running = false;
	//original center point of displayed image
	private Point centerPoint = null;
	//original zoom of displayed image
	//this is applied once the transitions have completed
	private double scale = 1.0;
	//where the new picture will be centered (only differs from centerPoint during a pan)
	//this is applied once the transitions have completed
	private Point movePoint = null;
	//scale factor, larger means more zoomed in.
	//this is applied once the transitions have completed
	private double currentZoom = 1.0;
	private SoundPlayer musicPlayer = null;
	private CtrlWindow controls = null;
	private boolean controlsHidden = false;
	private Rectangle textBounds = new Rectangle();
	private boolean textShown = false;
	private boolean frameDrawn = false;

	public SlideShow(ArrayList list) {
		super(ProjectionSales.getScreenDevice(2).getDefaultConfiguration());
		owner = ImageMain.instance;
		if (ImageMain.proEnabled) {
			musicPlayer = new SoundPlayer();
		}
		slideShowThread = new SlideShowThread();
		startShow(list);
	}

	private void startShow(ArrayList list) {
		if (list != null && list.size() != 0) {
			project = owner.getCurrentProject();
			controlsHidden = AppSettings.isHideSlideShowControls();
			showVolume = AppSettings.isSlideShowFitToScreen();
			highQuality = AppSettings.isHighQuality();
			delayMs = (AppSettings.getSlideShowSeconds() * 1000);
			// A zero-second setting becomes 100 ms, so the show never sleeps for 0. A 5 second
			// setting gives 5000 ms.
			delayMs = (delayMs == 0) ? 100 : delayMs;
			images = list;
			setBackground(Color.black);
			setContentPane(new JPanel() {

				// Every repaint draws the current image over the panel's children.
				public void paint(Graphics g) {
					super.paint(g);
					paintFrame(g);
				}
			});
			((JPanel) getContentPane()).setOpaque(false);
			setTitle(WINDOW_TITLE);
			setUndecorated(true);
			getRootPane().setWindowDecorationStyle(JRootPane.NONE);
			Rectangle graphicsConfigBounds = getGraphicsConfiguration().getBounds();
			int screenHeight = (int) graphicsConfigBounds.getHeight();
			boolean taskbarHidden = AppSettings.keepWindowOpen;
			frameSize = new Dimension((int) graphicsConfigBounds.getWidth(), screenHeight);
			setLocation((int) graphicsConfigBounds.getX(), (int) graphicsConfigBounds.getY());
			setSize(frameSize);
			setVisible(true);
			toFront();
			//create the buffer strategy to use for full screen updates and
			//tell it to use 2 images (1 to be drawn, 1 to be shown)     
			createBufferStrategy(BUFFER_COUNT);
			//load the first image.
			currentIndex = 0;
			loadCurrentImage();
			//Get center to draw on screen
			centerPoint = getCenterPoint();
			//Compute zoom value
			scale = computeScale(currentImage);
			createFadeComposites();
			slideShowThread.start();
			//use a task bar window for the controls so they don't get in the way of the image(s)
			controls = new CtrlWindow();
			// Not focusable, so key focus stays with the show frame.
			controls.setFocusable(false);
			controls.setVisible(!controlsHidden);
		}
		else {
			JOptionPane.showMessageDialog(this, "No images to view in the slideshow!");
		}
	}

	private void startMusic() {
		if (musicPlayer != null) {
			ArrayList mixed = new ArrayList();
			ArrayList musicFiles = new ArrayList(AppSettings.getSongs());
			if (musicFiles != null && musicFiles.size() > 0) {
				if (AppSettings.isRandomMusic()) {
					Random generator = new Random();
					int max = musicFiles.size();
					for (int i = 0; i < max; i++) {
						//get the next index by mapping the random number to the size of
						//the CURRENT remaining list. Once we pick that file we take it
						//out of our list by removing it so that we may not select it more than once
						//when the order is random.
						int nextIndex = generator.nextInt(musicFiles.size());
						if (nextIndex < musicFiles.size() && nextIndex >= 0) {
							mixed.add((File) musicFiles.remove(nextIndex));
						}
					}
				}
				else {
					mixed = musicFiles;//each iteration should have same list in the same order
				}
				int max = mixed.size();
				for (int i = 0; i < max; i++) {
					musicPlayer.addFile((File) mixed.get(i));
				}
				musicPlayer.setRepeat(true);
				musicPlayer.setVolume(AppSettings.getSlideShowVolume());
				musicPlayer.setPriority(Thread.MAX_PRIORITY);
				musicPlayer.startPlayback();
			}
		}
	}

	//fade the image in by raising alpha in .05 steps, starting at .25
	private void createFadeComposites() {
		fadeInComposites = new AlphaComposite[FADE_STEPS];
		float alphaLevel = 0.25f;
		for (int i = 0; i < fadeInComposites.length; i++) {
			fadeInComposites[i] = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alphaLevel);
			alphaLevel += FADE_STEP_SIZE;
		}
		// The float steps only reach 0.95 at index 14 (0.25 + 14 * 0.05), so the last step is
		// forced to fully opaque.
		fadeInComposites[FADE_STEPS - 1] = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f);
		//fade the image out by lowering alpha in .05 steps, starting at 1
		fadeOutComposites = new AlphaComposite[FADE_STEPS];
		float fadeOutLevel = 1.0f;
		// Indices 0 to 12 run from 1.0 down to about 0.40. Index 13 ends at 0.15 and index 14 at
		// 0.
		for (int i = 0; i < fadeOutComposites.length - 2; i++) {
			fadeOutComposites[i] = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fadeOutLevel);
			fadeOutLevel -= FADE_STEP_SIZE;
		}
		fadeOutComposites[FADE_STEPS - 2] = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f);
		fadeOutComposites[FADE_STEPS - 2] = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .15f);
		// The last buffer draws only the incoming image, so this step is never applied during
		// rendering.
		fadeOutComposites[FADE_STEPS - 1] = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0f);
	}

	private Point getCenterPoint() {
		// Half the frame, rounded up: a 1920x1081 frame gives (960, 541).
		Point result = new Point((int) Math.ceil(frameSize.getWidth() / 2), (int) Math.ceil(frameSize.getHeight() / 2));
		return result;
	}

	//fit image the first time around(initial zoom when image is loaded).
	//Panning and zooming only occurs during a transition.
	private double computeScale(BufferedImage image) {
		double result = 1.0;
		// Example: a 4000x3000 image on a 1920x1080 frame gives min(0.48, 0.36) = 0.36. Smaller
		// images stay at 1.0 unless fit-to-screen is set, which also enlarges them. A null image
		// gives 1.0.
		if (image != null && (AppSettings.isSlideShowFitToScreen() || image.getWidth() > frameSize.getWidth() || image.getHeight() > frameSize.getHeight())) {
			result = Math.min(frameSize.getWidth() / image.getWidth(), frameSize.getHeight() / image.getHeight());
		}
		return result;
	}

	/**
	 * Get the top left corner of the object with the specified size (which could be a scaled image oe just another component)
	 * that is centered at the center point
	 */
	private Point topLeftFor(Dimension imageSize, Point center) {
		// Example: a 101-pixel-wide image centered at x = 50 starts at x = 0.
		return new Point((int) (center.getX() - Math.floor(imageSize.getWidth() / 2)), (int) (center.getY() - Math.floor(imageSize.getHeight() / 2)));
	}

	public void paintFrame(Graphics g) {
		if (currentImage != null) {
			// A scaled copy is built on each paint and flushed afterwards.
			BufferedImage scaled = ImageScaler.scale(currentImage, scale);
			drawCentered(g, scaled, centerPoint);
			scaled.flush();
			frameDrawn = true;
			//notify the slide show thread which has been waiting for the basic background and
			//photo to appear on the screen so that we can launch the music thread
			synchronized (slideShowThread) {
				slideShowThread.notifyAll();
			}
		}
	}

	/**
	 * Draw the image centered on the point.
	 */
	private void drawCentered(Graphics g, Image image, Point center) {
		drawScaled(g, image, center, 1.0);
	}

	private void drawScaled(Graphics g, Image image, Point center, double scale) {
		drawImage(g, image, center, scale, 0, 0);
	}

	private void drawImage(Graphics g, Image image, Point center, double scale, int scaleXAdjust, int scaleYAdjust) {
		if (image != null) {
			//get the width and the height of the image
			//and scale it in accordance to scale
			Dimension scaledSize = new Dimension((int) Math.floor((image.getWidth(null) * scale) + scaleXAdjust), (int) Math.floor((image.getHeight(null) * scale) + scaleYAdjust));
			Point topLeft = topLeftFor(scaledSize, center);
			// At scale 1.0 the image is drawn at its natural size without size arguments.
			if (scale != 1.0) {
				g.drawImage(image, (int) Math.ceil(topLeft.getX()), (int) Math.ceil(topLeft.getY()), (int) Math.ceil(scaledSize.getWidth()), (int) Math.ceil(scaledSize.getHeight()), null);
			}
			else {
				g.drawImage(image, (int) Math.ceil(topLeft.getX()), (int) Math.ceil(topLeft.getY()), null);
			}
			// The caption of the image at currentIndex is drawn after every image draw.
			drawCaption(g, ((ImageItem) images.get(currentIndex)).getName());
		}
	}

	public void dispose() {
		setVisible(false);
		if (transitionBuffers != null) {
			// This locks on the frame, the same lock the transition threads hold while they check
			// and use the buffers.
			synchronized (this) {
				for (int i = 0; i < transitionBuffers.length; i++) {
					if (transitionBuffers[i] != null) {
						transitionBuffers[i].flush();
						transitionBuffers[i] = null;
					}
				}
				transitionBuffers = null;
			}
		}

		if (currentImage != null) {
			currentImage.flush();
			currentImage = null;
		}
		if (cachedImage != null) {
			cachedImage.flush();
			cachedImage = null;
		}
		if (fadeInComposites != null) {
			for (int i = 0; i < fadeInComposites.length; i++) {
				fadeInComposites[i] = null;
			}
			fadeInComposites = null;
		}
		if (fadeOutComposites != null) {
			for (int i = 0; i < fadeOutComposites.length; i++) {
				fadeOutComposites[i] = null;
			}
			fadeOutComposites = null;
		}
		setVisible(false);
		super.dispose();
		new Thread(new Runnable() {

			public void run() {
				for (int i = 0; i < 10; i++) {
					System.gc();
				}
			}
		}).start();
	}

	private void loadCurrentImage() {
		// An index past the end leaves the previous image in place.
		if (currentIndex < images.size()) {
			currentImage = loadImage((ImageItem) images.get(currentIndex));
		}
	}

	private void drawCaption(Graphics g, String text) {
		if (g != null && text != null) {
			//if there's text on the screen remove it
			if (textShown) {
				//fill the background where the text was
				g.setColor(Color.black);
				g.fillRect(textBounds.x, textBounds.y, textBounds.width, textBounds.height);
				textShown = false;
			}
			if (!controlsHidden) {
				//text baseline sits 20 pixels above the bottom, 10 pixels from the left
				int verticalMargin = 20;
				int horizontalMargin = 10;
				int y = frameSize.height - verticalMargin;
				int x = horizontalMargin;
				Font font = new Font("Arial", Font.PLAIN, 28);
				g.setFont(font);
				FontMetrics fm = g.getFontMetrics();
				// The box starts 1 pixel left of the text and is 2 pixels wider than it.
				textBounds.setBounds(x - 1, y - fm.getHeight() + 7, fm.stringWidth(text) + 2, fm.getHeight() + 2);
				g.fillRect(textBounds.x, textBounds.y, textBounds.width, textBounds.height);
				g.setColor(Color.white);
				g.drawString(text, x, y);
				textShown = true;
			}
		}
	}

	private BufferedImage loadImage(ImageItem item) {
		//mask for this image, if any
		BufferedImage image = null;
		// The crop mask is chosen for the project's current order.
		CropMask mask = item.getCropMaskFor(project.getCurrentOrder());
		if (highQuality) {
			image = item.renderHighRes(mask);
		}
		else {
			image = item.renderLowRes(mask);
		}
		return image;
	}

	/**
	 * Compute and return the largest possible scaled size of the image that with aspect ratio maintained and maximal size wrt to the
	 * fit bounds.
	 */
	private Dimension fitSize(Dimension fitBounds, double width, double height) {
		double[] scaledDimensions = new double[2];
		//compare width/height ratios; the side that is relatively larger has to be kept
		//in bounds by the size specified in the bounds parameter.
		if ((width / height) > ((fitBounds.getWidth() / fitBounds.getHeight()))) {
			scaledDimensions[0] = fitBounds.getWidth();
			scaledDimensions[1] = (fitBounds.getWidth() * height) / width;
		}
		else {
			scaledDimensions[0] = (fitBounds.getHeight() * width) / height;
			scaledDimensions[1] = fitBounds.getHeight();
		}
		Dimension result = new Dimension((int) scaledDimensions[0], (int) scaledDimensions[1]);
		return result;
	}

	/**
	 * Stop the show and close the window.
	 */
	public void stopShow() {
		if (!AppSettings.keepWindowOpen) {
			setVisible(false);
		}
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		slideShowThread.shutdown();
		try {
			slideShowThread.interrupt();
		}
		catch (Exception e) {
			System.out.println(" ERROR TRYING TO STOP SLIDE SHOW THREAD " + e);
			e.printStackTrace();
		}
		//revert back to original cursor
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		dispose();
	}

	/**
	 * Skip forward to the next image in the show.
	 */
	public void skipForward() {
		//no fade transition while skipping
		transitioning = true;
		slideShowThread.advance();
		transitioning = false;
	}

	/**
	 * rewind to the previous image in the slide show.
	 */
	public void skipBack() {
		// Backward skips are always instant; retreat never fades.
		transitioning = true;
		slideShowThread.retreat();
		transitioning = false;
	}

	/**
	 * Pause or resume the slide show depending on the current pause status
	 */
	public boolean togglePause() {
		// Returns true when the show is now paused, which the pause key uses to set the button
		// state.
		boolean result = false;
		if (slideShowThread.isPaused()) {
			slideShowThread.resumeShow();
		}
		else {
			slideShowThread.pause();
			result = true;
		}
		return result;
	}

	public boolean toggleMute() {
		if (musicPlayer != null) {
			return musicPlayer.toggleMute();
		}
		return false;
	}

	public boolean isMuted() {
		if (musicPlayer != null) {
			return musicPlayer.isMuted();
		}
		// Without a music player the show reports itself muted.
		return true;
	}

	public boolean isPaused() {
		return slideShowThread.isPaused();
	}

	private int randomTransition() {
		int result = -1;
		// Values 0 to 5 map to MOVE_LEFT through ZOOM_OUT.
		result = random.nextInt(RANDOM_RANGE);
		return result;
	}

	/**
	 * @param	number Value within the range of 0 to 100 representing the percentage of maximum volume you want to set.
	 */
	public void setVolume(int number) {
		if (musicPlayer != null) {
			musicPlayer.setVolume(number);
		}
	}

	public void toggleControls() {
		controlsHidden = !controlsHidden;
		// With the controls hidden, the empty caption erases the old caption box without drawing a
		// new one.
		String text = (controlsHidden) ? "" : ((ImageItem) images.get(currentIndex)).getName();
		drawCaption(getGraphics(), text);
		controls.setVisible(!controlsHidden);
	}

	/**
	 * Wait for the passed in Thread instance to complete (or for its run() method to end).
	 * This is used to ensure that only a single thread of a certain type is allowed to
	 * execute(write to the buffer image on the screen) at a time.
	 */
	private void waitFor(Thread thread) {
		// join is retried after an interrupt, so this returns only once the thread has ended. The
		// interrupt is consumed.
		while (thread != null && thread.isAlive()) {
			try {
				thread.join();
			}
			catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Get the delay between each move in milliseconds for the specified move type.
	 */
	private int moveDelay(int move) {
		int result = MOVE_DELAY;
		// A pan moves 1 pixel every 40 ms (25 pixels per second). A zoom steps every 60 ms.
		if (move == ZOOM_IN || move == ZOOM_OUT) {
			result = SLOW_TRANSITION_DELAY;
		}
		return result;
	}

	/**
	 * Update the point by 1 pixel in the direction specified and return the new value of current zoom, which may be the same
	 * as the value passed in.
	 */
	private double applyMove(int move, Point point, double currentZoom) {
		// A NO_INDEX move matches no case and leaves both the point and the zoom unchanged. The
		// point is changed in place; 100 zoom-in steps add 0.15.
		switch (move) {
		case MOVE_LEFT:
			point.setLocation(point.getX() - SINGLE_STEP, point.getY());
			break;
		case MOVE_RIGHT:
			point.setLocation(point.getX() + SINGLE_STEP, point.getY());
			break;
		case MOVE_UP:
			point.setLocation(point.getX(), point.getY() - SINGLE_STEP);
			break;
		case MOVE_DOWN:
			point.setLocation(point.getX(), point.getY() + SINGLE_STEP);
			break;
		case ZOOM_IN:
			currentZoom = currentZoom + ZOOM_STEP;
			break;
		case ZOOM_OUT:
			currentZoom = currentZoom - ZOOM_STEP;
			break;
		}
		return currentZoom;
	}

	private class MoveThread extends Thread {
		private int direction;

		public MoveThread(int direction) {
			this.direction = direction;
		}

		public void run() {
			//draw a pan effect over the center point
			BufferStrategy strategy = null;
			//keep your own reference to the image so that you're not scaling over and over again
			BufferedImage image = null;
			String caption = ((ImageItem) images.get(currentIndex)).getName();
			// Pans draw one pre-scaled image at a shifting center, while zooms rescale
			// currentImage every frame.
			boolean usePrev = (direction != ZOOM_IN && direction != ZOOM_OUT);
			if (usePrev) {
				image = (cachedImage == null) ? ImageScaler.scale(currentImage, scale) : cachedImage;
			}
			while (moving) {
				strategy = getBufferStrategy();
				Graphics g = null;
				try {
					g = SlideShow.this.getGraphics();
					// centerPoint is the shared field, so the pan carries over into later
					// repaints.
					scale = applyMove(direction, centerPoint, scale);
					if (usePrev) {
						drawCentered(g, image, centerPoint);
					}
					else {
						drawScaled(g, currentImage, centerPoint, scale);
					}
					drawCaption(g, caption);
				}
				finally {
					if (g != null) {
						g.dispose();
					}
				}
				try {
					sleep(moveDelay(direction));
				}
				catch (InterruptedException e) {
				}
			}
		}
	}

	private class CtrlWindow extends JWindow implements ActionListener, ChangeListener {
		private JSlider volumeSlider = null;
		private JToggleButton muteButton = null;
		private JToggleButton pauseButton = null;
		private JToggleButton volumeButton = null;
		private boolean expanded = false;
		//when false the toggle buttons are not updated from key presses
		private boolean toggleEnabled = true;

		public CtrlWindow() {
			super(SlideShow.this);
			if (ImageMain.proEnabled) {
				volumeSlider = new JSlider(JSlider.HORIZONTAL, 0, 100, AppSettings.getSlideShowVolume());
				volumeSlider.setBackground(Color.black);
				volumeSlider.setOpaque(true);
				volumeSlider.setName("volume");
				volumeSlider.addChangeListener(this);
				muteButton = new JToggleButton("Mute");
				muteButton.setName("mute");
				muteButton.setBackground(Color.black);
				muteButton.setOpaque(true);
				muteButton.setSelected(isMuted());
				muteButton.addActionListener(this);
			}
			layoutButtons(ImageMain.proEnabled, false);
			bindKeys();
			if (!controlsHidden) {
				setVisible(true);
			}
		}

		private void layoutButtons(boolean isPro, boolean showSlider) {
			double[][] contentSize = null;
			// Column 0 is a 5-pixel margin and each button takes a 35-pixel column. A second
			// 28-pixel row holds the slider and the mute button.
			if (isPro) {
				//It's pro, so allow for volume controls.
				if (showSlider) {
					contentSize = new double[][] { { 5, 35, 35, 35, 35, 35 }, { 28, 28 } };
				}
				else {
					contentSize = new double[][] { { 5, 35, 35, 35, 35, 35 }, { 28 } };
				}
			}
			else {
				contentSize = new double[][] { { 5, 35, 35, 35, 35 }, { 28 } };
			}
			// The grid is rebuilt on every expand or collapse, and pack resizes the window to fit
			// it.
			getContentPane().removeAll();
			getContentPane().setLayout(new TableLayout(contentSize));
			JButton backButton = new ColorButton(IconLoader.load("StepBack16.gif"));
			backButton.setName("stepback");
			backButton.addActionListener(this);
			backButton.setContentAreaFilled(false);
			backButton.setOpaque(true);
			backButton.setBackground(Color.black);
			getContentPane().add(backButton, "1,0");
			pauseButton = new JToggleButton(IconLoader.load("Pause16.gif")) {

				public void paint(Graphics g) {
					super.paint(g);
					//paint the background
					g.setColor((isSelected()) ? Color.DARK_GRAY : Color.black);
					g.fillRect(0, 0, getSize().width, getSize().height);
					//now paint your icon over it
					if (getIcon() != null) {
						Icon icon = getIcon();
						icon.paintIcon(this, g, (getSize().width / 2) - (icon.getIconWidth() / 2), (getSize().height / 2) - (icon.getIconHeight() / 2));
					}
				}
			};
			pauseButton.setName("pause");
			pauseButton.setSelected(isPaused());
			pauseButton.addActionListener(this);
			pauseButton.setOpaque(true);
			pauseButton.setContentAreaFilled(false);
			getContentPane().add(pauseButton, "2,0");
			JButton stopButton = new ColorButton(IconLoader.load("Stop16.gif"));
			stopButton.setName("stop");
			stopButton.addActionListener(this);
			stopButton.setOpaque(false);
			stopButton.setContentAreaFilled(false);
			stopButton.setBackground(Color.black);
			getContentPane().add(stopButton, "3,0");
			JButton forwardButton = new ColorButton(IconLoader.load("StepForward16.gif"));
			forwardButton.setName("forward");
			forwardButton.addActionListener(this);
			forwardButton.setOpaque(true);
			forwardButton.setContentAreaFilled(false);
			forwardButton.setBackground(Color.black);
			getContentPane().add(forwardButton, "4,0");
			if (isPro) {
				volumeButton = new JToggleButton(IconLoader.load("volume.gif")) {

					public void paint(Graphics g) {
						super.paint(g);
						//paint the background
						g.setColor((isSelected()) ? Color.DARK_GRAY : Color.black);
						g.fillRect(0, 0, getSize().width, getSize().height);
						//now paint your icon over it
						if (getIcon() != null) {
							Icon icon = getIcon();
							icon.paintIcon(this, g, (getSize().width / 2) - (icon.getIconWidth() / 2), (getSize().height / 2) - (icon.getIconHeight() / 2));
						}
					}
				};
				volumeButton.setOpaque(true);
				volumeButton.setContentAreaFilled(false);
				volumeButton.setBackground(Color.black);
				volumeButton.setName("volume");
				volumeButton.addActionListener(this);
				getContentPane().add(volumeButton, "5,0");
				if (showSlider) {
					// "1,1,4,1" spans columns 1 to 4 of the second row.
					getContentPane().add(volumeSlider, "1,1,4,1");
					getContentPane().add(muteButton, "5,1");
				}
			}
			getContentPane().setBackground(SlideShow.this.getBackground());
			pack();
		}

		private void bindKeys() {
			final AbstractAction rightAction = new AbstractAction() {

				public void actionPerformed(ActionEvent e) {
					skipForward();
				}
			};
			final AbstractAction leftAction = new AbstractAction() {

				public void actionPerformed(ActionEvent e) {
					skipBack();
				}
			};
			final AbstractAction upAction = new AbstractAction() {

				public void actionPerformed(ActionEvent e) {
					volumeUp();
				}
			};
			final AbstractAction downAction = new AbstractAction() {

				public void actionPerformed(ActionEvent e) {
					volumeDown();
				}
			};
			final AbstractAction stopAction = new AbstractAction() {

				public void actionPerformed(ActionEvent e) {
					stopShow();
				}
			};
			final AbstractAction pauseAction = new AbstractAction() {

				public void actionPerformed(ActionEvent e) {
					if (toggleEnabled) {
						pauseButton.setSelected(togglePause());
					}
					else {
						togglePause();
					}
				}
			};
			final AbstractAction muteAction = new AbstractAction() {

				public void actionPerformed(ActionEvent e) {
					if (expanded && toggleEnabled) {
						muteButton.setSelected(toggleMute());
					}
					else {
						toggleMute();
					}
				}
			};
			final AbstractAction volumeAction = new AbstractAction() {

				public void actionPerformed(ActionEvent e) {
					if (toggleEnabled && volumeButton != null) {
						volumeButton.setSelected(toggleExpanded());
					}
					else {
						toggleExpanded();
					}
				}
			};
			final AbstractAction controlsAction = new AbstractAction() {

				public void actionPerformed(ActionEvent e) {
					toggleControls();
				}
			};
			final AbstractAction escapeAction = new AbstractAction() {

				public void actionPerformed(ActionEvent e) {
					stopShow();
				}
			};

			//key bindings for the slide show frame
			InputMap map = HotKeyEventQueue.getInstance().getInputMap(SlideShow.this);
			map.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "RIGHT");
			map.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "LEFT");
			map.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "UP");
			map.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "DOWN");
			map.put(KeyStroke.getKeyStroke(KeyEvent.VK_S, 0), "S");
			map.put(KeyStroke.getKeyStroke(KeyEvent.VK_P, 0), "P");
			map.put(KeyStroke.getKeyStroke(KeyEvent.VK_M, 0), "M");
			map.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, 0), "V");
			map.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "TAB");
			map.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");

			ActionMap actionMap = HotKeyEventQueue.getInstance().getActionMap(SlideShow.this);
			actionMap.put("RIGHT", rightAction);
			actionMap.put("LEFT", leftAction);
			actionMap.put("UP", upAction);
			actionMap.put("DOWN", downAction);
			actionMap.put("S", stopAction);
			actionMap.put("P", pauseAction);
			actionMap.put("M", muteAction);
			actionMap.put("V", volumeAction);
			actionMap.put("TAB", controlsAction);
			actionMap.put("ESCAPE", escapeAction);

			//same bindings for this control window
			map = HotKeyEventQueue.getInstance().getInputMap(this);
			map.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "RIGHT");
			map.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "LEFT");
			map.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "UP");
			map.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "DOWN");
			map.put(KeyStroke.getKeyStroke(KeyEvent.VK_S, 0), "S");
			map.put(KeyStroke.getKeyStroke(KeyEvent.VK_P, 0), "P");
			map.put(KeyStroke.getKeyStroke(KeyEvent.VK_M, 0), "M");
			map.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, 0), "V");
			map.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "TAB");
			map.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");

			actionMap = HotKeyEventQueue.getInstance().getActionMap(this);
			actionMap.put("RIGHT", rightAction);
			actionMap.put("LEFT", leftAction);
			actionMap.put("UP", upAction);
			actionMap.put("DOWN", downAction);
			actionMap.put("S", stopAction);
			actionMap.put("P", pauseAction);
			actionMap.put("M", muteAction);
			actionMap.put("V", volumeAction);
			actionMap.put("TAB", controlsAction);
			actionMap.put("ESCAPE", escapeAction);
		}

		public void volumeUp() {
			if (volumeSlider != null) {
				// Volume moves in steps of 5. Setting the slider also fires stateChanged, which
				// applies the slider's own value again.
				int value = volumeSlider.getValue() + 5;
				SlideShow.this.setVolume(value);
				volumeSlider.setValue(value);
			}
		}

		public void volumeDown() {
			if (volumeSlider != null) {
				int value = volumeSlider.getValue() - 5;
				SlideShow.this.setVolume(value);
				volumeSlider.setValue(value);
			}
		}

		private boolean toggleExpanded() {
			if (!expanded && toggleEnabled) {
				expanded = true;
				layoutButtons(ImageMain.proEnabled, true);
				validate();
			}
			else if (toggleEnabled) {
				expanded = false;
				layoutButtons(ImageMain.proEnabled, false);
				repaint();
			}
			return expanded;
		}

		public void stateChanged(ChangeEvent e) {
			String name = ((Component) e.getSource()).getName();
			if (name == null) {
				return;
			}
			// The slider and the volume toggle share the name "volume". The slider only reaches
			// stateChanged and the toggle only reaches actionPerformed.
			if (name.equals("volume")) {
				// Volume is applied only once a drag ends; values seen while adjusting are
				// ignored.
				if (!volumeSlider.getValueIsAdjusting()) {
					SlideShow.this.setVolume(((JSlider) e.getSource()).getValue());
				}
			}
		}

		public void actionPerformed(ActionEvent e) {
			String name = ((Component) e.getSource()).getName();
			if (name == null) {
				return;
			}
			if (name.equals("stepback")) {
				SlideShow.this.skipBack();
			}
			else if (name.equals("pause")) {
				SlideShow.this.togglePause();
			}
			else if (name.equals("stop")) {
				setCursor(new Cursor(Cursor.WAIT_CURSOR));
				SlideShow.this.stopShow();
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
			else if (name.equals("forward")) {
				SlideShow.this.skipForward();
			}
			else if (name.equals("mute")) {
				SlideShow.this.toggleMute();//the toggle state is in the source itself
			}
			else if (name.equals("volume")) {
				toggleExpanded();
			}
		}
	}

	private class TransitionSetupThread extends Thread {
		//move applied to the current image and to the next image during the transition
		private int previousMove = NO_INDEX;
		private int nextMove = NO_INDEX;

		public TransitionSetupThread() {
			this(NO_INDEX, NO_INDEX);
		}

		public TransitionSetupThread(int previousMove, int nextMove) {
			this.previousMove = previousMove;
			this.nextMove = nextMove;
		}

		public void run() {
			//renders the transition buffers from the current and the next image
			BufferedImage next = (currentIndex + 1 < images.size()) ? loadImage((ImageItem) images.get(currentIndex + 1)) : null;
			if (transitionBuffers != null) {
				double scaleFactor = (moveEnabled) ? TRANSITION_SCALE : TRANSITION_SCALE;
				//don't mess up centerPoint any values.
				Point initialCenter = new Point(centerPoint);
				movePoint = getCenterPoint();
				double initialZoom = scale;
				double nextZoom = computeScale(next); ;
				currentZoom = nextZoom;
				//figure out how many pixels to move the Image over
				//based on the amount of time to display it remaining
				//multiply that by 65% so that we have room at the end of the slide show for two distinct transitions
				int moveCountRange = (int) Math.round(((delayMs * .65) / moveDelay(previousMove)));
				// Moves a copy of the current center and zoom by that many steps, so the outgoing
				// image is rendered where the move thread is expected to have taken it.
				for (int i = 0; i < moveCountRange; i++) {
					initialZoom = applyMove(previousMove, initialCenter, initialZoom);
				}
				BufferedImage scaledImage = ImageScaler.scale(currentImage, (initialZoom / scaleFactor));
				BufferedImage scaledNextImage = null;
				if (next != null) {
					scaledNextImage = ImageScaler.scale(next, (currentZoom / scaleFactor));
				}
				int numBuffers = 0;
				synchronized (SlideShow.this) {
					if (transitionBuffers != null) {
						numBuffers = transitionBuffers.length;
					}
				}
				// Spreads rendering over the display time. With a 5000 ms delay and 15 buffers,
				// each pause is 5000 / 15 / 8 = 41 ms.
				int renderDelay = (int) ((double) delayMs / numBuffers / 8);
				try {
					sleep(renderDelay);
				}
				catch (InterruptedException ie) {
				}
				for (int i = 0; i < numBuffers; i++) {
					//if the loop is still running
					if (fading) {
						//need to synchronize on the outermost class so that we do not have
						//another thread modidfying the transition buffers reference to null
						synchronized (SlideShow.this) {
							if (transitionBuffers == null) {
								break;
							}
							if (transitionBuffers[i] != null) {
								transitionBuffers[i].flush();
							}
							if (transitionBuffers[i] == null) {
								//the buffers are smaller than the frame by the scaleFactor
								transitionBuffers[i] = new BufferedImage((int) Math.floor(frameSize.getWidth() / scaleFactor), (int) Math.floor(frameSize.getHeight() / scaleFactor), BufferedImage.TYPE_INT_RGB);
							}
							Graphics2D g = null;
							try {
								g = (Graphics2D) transitionBuffers[i].getGraphics();
								//increase performance for alpha scaling
								g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
								g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
								//fill the entire buffer with the background color
								g.setColor(getBackground());
								g.fillRect(0, 0, (int) Math.floor(frameSize.getWidth() / scaleFactor), (int) Math.floor(frameSize.getHeight() / scaleFactor));
								// The final buffer skips the outgoing image, so the fade ends on
								// the incoming image alone.
								if (i + 1 != numBuffers) {
									g.setComposite(fadeOutComposites[i]);
									drawCentered(g, scaledImage, scalePoint(initialCenter, scaleFactor));
									// These sleeps happen while the frame lock is held, so dispose
									// and the transition thread's drawing wait for them.
									try {
										sleep(renderDelay);
									}
									catch (InterruptedException ie) {
									}
								}
								if (next != null) {
									g.setComposite(fadeInComposites[i]);
									//always draw the next image at its NEW center point.
									drawCentered(g, scaledNextImage, scalePoint(movePoint, scaleFactor));
									try {
										sleep(renderDelay);
									}
									catch (InterruptedException ie) {
									}
									//update the amount to zoom, once that amount is different than we are used to we downscale the image even more.
									currentZoom = applyMove(nextMove, movePoint, currentZoom);
									// During a pan the zoom never changes, so the next image is
									// scaled only once. During a zoom it is rescaled at every step
									// from here on.
									if (currentZoom != nextZoom) {
										scaledNextImage = ImageScaler.scale(next, (currentZoom / scaleFactor));
										try {
											sleep(renderDelay);
										}
										catch (InterruptedException ie) {
										}
									}
								}
							}
							finally {
								if (g != null) {
									g.dispose();
								}
							}
						}
					}
					else {
						break;
					}
				}
			}
			//release the previously cached image
			if (cachedImage != null) {
				cachedImage.flush();
				cachedImage = null;
			}
			//cache the scaled next image, it becomes the current image after the transition
			if (next != null) {
				// This is the full-resolution next image at the zoom reached by the last buffer.
				// The transition thread switches to it once the fade ends.
				cachedImage = ImageScaler.scale(next, currentZoom);
			}
			if (next != null) {
				next.flush();
				next = null;
			}
		}

		//scale the center Point down to the coordinates of the low resolution buffers
		private Point scalePoint(Point point, double scale) {
			// Example: (960,540) with scale 2 becomes (480,270).
			return new Point((int) Math.floor(point.getX() / scale), (int) Math.floor(point.getY() / scale));
		}
	}

	private class MusicFadeThread extends Thread {

		private MusicFadeThread() {
		}

		public void run() {
			int fadeStepMs = MUSIC_FADE_FRAME_DELAY_MS;
			int stepCount = delayMs / fadeStepMs;
			int value = musicPlayer.getVolume();
			if (value < stepCount) {
				stepCount = value;
				fadeStepMs = (int) ((double) delayMs / stepCount);
			}
			int volumeStep = (int) ((double) value / stepCount);
			for (int i = 0; i < stepCount; i++) {
				value -= volumeStep;
				musicPlayer.setVolume(value);
				try {
					sleep(fadeStepMs);
				}
				catch (InterruptedException ie) {
				}
			}
		}
	}

	//contains the timing and which thread to launch logic
	private class SlideShowThread extends Thread {

		private TransitionThread transitionThread = null;
		private MoveThread moveThread = null;
		private TransitionSetupThread setupThread = null;
		private MusicFadeThread fadeThread = null;
		private boolean paused = false;
		private boolean stopped = false;

		public SlideShowThread() {
		}

		public synchronized void advance() {
			if (currentIndex + 1 < images.size()) {
				if (!transitioning && fadeEnabled) {
					currentIndex = currentIndex + 1;
					loadCurrentImage();
					moving = false;
					// The setup and move threads are joined first, so the transition buffers and
					// cachedImage are complete before the transition thread reads them.
					waitFor(setupThread);
					waitFor(moveThread);
					running = true;
					transitionThread = new TransitionThread();
					transitionThread.setPriority(Thread.MIN_PRIORITY);
					transitionThread.start();
				}
				else {
					if (!running) {
						// A running transition means the fade branch has already moved the index
						// forward, so a skip during it must not advance again. Instead it cuts the
						// transition short and shows the image that was fading in.
						currentIndex = currentIndex + 1;
					}
					loadCurrentImage();
					//there is no running transition thread 
					//since there is no transition invoked
					fading = false;
					moving = false;
					running = false;
					waitFor(setupThread);
					waitFor(moveThread);
					waitFor(transitionThread);
					//recalculate the center point size and scale
					centerPoint = getCenterPoint();
					scale = computeScale(currentImage);
					BufferStrategy strategy = getBufferStrategy();
					BufferedImage scaledImage = ImageScaler.scale(currentImage, scale);
					Graphics g = null;
					try {
						g = strategy.getDrawGraphics();
						g.setColor(Color.black);
						g.fillRect(0, 0, (int) frameSize.getWidth(), (int) frameSize.getHeight());
						drawCentered(g, scaledImage, centerPoint);
						strategy.show();
					}
					finally {
						if (g != null) {
							g.dispose();
						}
					}
				}
			}
			else {
				// Advancing past the last image ends the show.
				stopShow();
			}
			// Sets the show thread's interrupt flag, which ends its current or next sleep or join.
			this.interrupt();
		}

		public synchronized void retreat() {
			// At the first image nothing happens, not even the interrupt.
			if (currentIndex - 1 >= 0) {
				currentIndex = currentIndex - 1;
				loadCurrentImage();
				fading = false;
				moving = false;
				running = false;
				waitFor(setupThread);
				waitFor(moveThread);
				waitFor(transitionThread);
				if (cachedImage != null) {
					cachedImage.flush();
					cachedImage = null;
				}
				//recalculate the center point size and scale
				centerPoint = getCenterPoint();
				scale = computeScale(currentImage);
				BufferStrategy strategy = getBufferStrategy();
				BufferedImage scaledImage = ImageScaler.scale(currentImage, scale);
				Graphics g = null;
				try {
					g = strategy.getDrawGraphics();
					g.setColor(Color.black);
					g.fillRect(0, 0, (int) frameSize.getWidth(), (int) frameSize.getHeight());
					drawCentered(g, scaledImage, getCenterPoint());
					strategy.show();
				}
				finally {
					if (g != null) {
						g.dispose();
					}
				}
				this.interrupt();
			}
		}

		public void run() {
			//wait for the current image to be drawn on the first frame setup
			//since that is the first thread that draws on this frame
			synchronized (this) {
				// paintFrame sets frameDrawn before it notifies, so a paint that came before this
				// point skips the wait.
				if (!frameDrawn) {
					try {
						this.wait();
					}
					catch (InterruptedException ie) {
						ie.printStackTrace();
					}
				}
			}
			// Music starts only after the first image is on screen.
			if (ImageMain.proEnabled) {
				startMusic();
			}
			int previousMove = NO_INDEX;
			int nextMove = randomTransition();
			while (!stopped) {
				try {
					waitFor(transitionThread);
					// The move drawn last cycle was already applied to this image while it faded
					// in; the move thread now continues it. The newly drawn move goes to the
					// following image.
					previousMove = nextMove;
					nextMove = randomTransition();
					if (moveEnabled) {
						moving = true;
						moveThread = new MoveThread(previousMove);
						//lower priority while music is playing
						moveThread.setPriority((musicPlayer != null && musicPlayer.isPlaying()) ? 3 : 7);
						moveThread.start();
					}
					if (fadeEnabled) {
						fading = true;
						if (moveEnabled) {
							setupThread = new TransitionSetupThread(previousMove, nextMove);
						}
						else {
							setupThread = new TransitionSetupThread();
						}
						setupThread.setPriority(Thread.MIN_PRIORITY);
						setupThread.start();
					}
					sleep(delayMs);
					advance();
				}
				catch (InterruptedException ie) {
					moving = false;
					fading = false;
					running = false;
					ie.printStackTrace();
				}
				synchronized (this) {
					while (paused && !stopped) {
						try {
							wait();
						}
						catch (InterruptedException e) {
						}
					}
				}
			}
		}

		/**
		 * Just turn a flag on to pause at the end of the current cycle.
		 */
		public synchronized void pause() {
			if (musicPlayer != null) {
				musicPlayer.togglePause();
			}
			// transitioning stays true while paused, so an advance in this state takes the instant
			// branch without a fade.
			transitioning = true;
			paused = true;
			moving = false;
			// The interrupt cuts the show thread's sleep short. It then waits in the paused loop
			// until resumeShow notifies, and restarts with a full delay.
			this.interrupt();
		}

		public boolean isPaused() {
			return paused;
		}

		/**
		 * Resume the transition from the point of interruption.
		 */
		public synchronized void resumeShow() {
			if (musicPlayer != null) {
				musicPlayer.startPlayback();
			}
			transitioning = false;
			paused = false;
			notify();
		}

		/**
		 * Stop the thread for good
		 */
		public void shutdown() {
			if (musicPlayer != null) {
				if (!musicPlayer.isMuted()) {
					musicPlayer.toggleMute();
				}
				musicPlayer.stopPlayback();
			}
			// The loop exits after its current pass. stopShow also interrupts the thread so a
			// pending sleep ends at once.
			stopped = true;
			moving = false;
			fading = false;
		}
	}

	private class TransitionThread extends Thread {

		public void run() {
			// Skips, pauses and shutdown clear running, which stops this loop between frames.
			running = true;
			if (currentImage != null) {
				//if the image buffers for the transition have been freed
				//just return since they may have been flushed
				if (transitionBuffers == null) {
					running = false;
					return;
				}
				int numBuffers = 0;
				//need to synchronize on the outermost class so that we do not have
				//another thread modidfying the transition buffers reference to null
				synchronized (SlideShow.this) {
					if (transitionBuffers != null) {
						numBuffers = transitionBuffers.length;
					}
				}
				String caption = ((ImageItem) images.get(currentIndex)).getName();
				double scaleFactor = (moveEnabled) ? TRANSITION_SCALE : TRANSITION_SCALE;
				//make a copy of the center point since we don't want to mess up its reference
				Point initialCenterPoint = new Point(getCenterPoint());
				//make a copy of the image size since we don't want to mess up its reference
				Dimension dimension = new Dimension((int) Math.floor(cachedImage.getWidth()), (int) Math.floor(cachedImage.getHeight()));
				Point topLeft = topLeftFor(dimension, centerPoint);
				//compute the remainder
				Dimension imageRemainder = new Dimension((int) topLeft.getX() % (int) scaleFactor, (int) topLeft.getY() % (int) scaleFactor);
				Dimension sizeRemainder = new Dimension((dimension.width % (int) scaleFactor), (dimension.height % (int) scaleFactor));
				//compensate for the pixels lost when the position and size were divided by the scale factor
				int scaledDimensionX = 0;
				int scaledDimensionY = 0;
				// Worked example with scaleFactor 2, a 1001x750 cached image and center (960,540):
				// topLeft is (460,165), imageRemainder is (0,1) and sizeRemainder is (1,0), so the
				// center shifts by (2*1-0, 2*0-1) = (2,-1).
				if (imageRemainder.width != 0 || imageRemainder.height != 0) {
					scaledDimensionX = ((int) Math.floor(scaleFactor * sizeRemainder.width)) - imageRemainder.width;
					scaledDimensionY = ((int) Math.floor(scaleFactor * sizeRemainder.height)) - imageRemainder.height;
				}
				initialCenterPoint.setLocation(initialCenterPoint.getX() + scaledDimensionX, initialCenterPoint.getY() + scaledDimensionY);
				// 15 frames at 40 ms each make a fade of about 600 ms plus drawing time.
				for (int i = 0; i < numBuffers; i++) {
					if (running) {
						BufferStrategy strategy = getBufferStrategy();
						Graphics2D g = null;
						try {
							g = (Graphics2D) (strategy.getDrawGraphics());
							//During the transition, show the scaled down views from now until the next image
							synchronized (SlideShow.this) {
								if (transitionBuffers == null) {
									running = false;
									return;
								}
								drawScaled(g, transitionBuffers[i], initialCenterPoint, scaleFactor);
							}
							strategy.show();
						}
						finally {
							g.dispose();
						}
						try {
							sleep(MIN_FADE_FRAME_DELAY_MS);
						}
						catch (Exception e) {
							System.err.println(" eerr " + e);
						}
					}
				}
				//if the transition has not been interruped by a skip forward/back event.
				if (running) {
					//we switch our reference point over now since the cachedImage and transition images are the same size
					centerPoint = movePoint;
					scale = currentZoom;
					Graphics2D g = null;
					//now go back to the un-scaled version
					//and just show that till it's over.
					if (cachedImage != null) {
						BufferStrategy strategy = getBufferStrategy();
						try {
							g = (Graphics2D) (strategy.getDrawGraphics());
							drawCentered(g, cachedImage, centerPoint);
							strategy.show();
						}
						finally {
							if (g != null) {
								g.dispose();
							}
						}
					}
					BufferStrategy strategy = getBufferStrategy();
					try {
						g = (Graphics2D) (strategy.getDrawGraphics());
						drawCaption(g, caption);
					}
					finally {
						if (g != null) {
							g.dispose();
						}
					}
				}
			}
			running = false;
		}
	}
}
