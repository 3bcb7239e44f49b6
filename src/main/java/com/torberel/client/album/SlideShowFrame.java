/*
 * Runs a full-screen album slide show that shows two pages side by side. The constructor groups
 * the page list into left and right pairs in slidePairs, sizes one page to fit half the screen,
 * registers hotkeys, renders the first pair, starts SlideShowThread and opens a small CtrlWindow
 * of buttons. The thread sleeps for delayMillis and then advances. Hotkeys and buttons go through
 * nextSlide, previousSlide, togglePause and stopShow, which act on the thread object. Each move
 * calls renderSlide, which paints the current pair into a fresh image that the canvas panel
 * centres on screen.
 */
package com.torberel.client.album;

import com.torberel.utils.AppSettings;
import com.torberel.utils.HotKeyEventQueue;
import com.torberel.utils.IconLoader;
import com.torberel.utils.ImageItem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JToggleButton;
import javax.swing.JWindow;
import javax.swing.KeyStroke;

public class SlideShowFrame extends JFrame {
    /**
     * The full page list; what is shown is driven by slidePairs, not by this list.
     */
    private ArrayList slideList = null;
    /**
     * An index into slidePairs, not into the page list.
     */
    private int currentIndex = 0;
    private ImageItem pageRenderer = null;
    private JPanel canvasPanel = null;
    /**
     * The latest rendered pair. The canvas paints only this image and paints nothing while it is
     * null.
     */
    public BufferedImage slideImage = null;
    public BufferedImage spareImage = null;
    public Dimension slideSize = null;
    /**
     * Each entry is an AlbumItem[2] holding the left and right page of one slide.
     */
    public List slidePairs = null;
    /**
     * SlideShowThread reads this before each sleep, so a hotkey change takes effect on the next
     * wait.
     */
    private int delayMillis = 5000;
    private Color leftBackground = Color.black;
    private Color rightBackground = Color.black;
    private SlideShowThread slideThread = new SlideShowThread();

    public ArrayList getSlideList() {
        return slideList;
    }

    public SlideShowFrame(ArrayList pageList, Dimension childPixelsAtCurrentDPI) {
        this.delayMillis = AppSettings.getSlideShowSeconds()*1000;
        // Turns a zero-second setting into a 100 ms delay.
        this.delayMillis = this.delayMillis==0?100:this.delayMillis;
        slidePairs = new ArrayList();
        int startIndex = 0;
        AlbumItem slidePanel;
        
        for (int i = 0, size = pageList.size(); i < size; i++) {
            slidePanel = (AlbumItem) pageList.get(i);
            
            if (slidePanel instanceof AlbumMatPanel
                    && ((AlbumMatPanel) slidePanel).getContent() != null) {
                startIndex = i;
            }
        }

        // Pair up the pagelist
        AlbumItem[] pair;
        int index = 0;

        // Pairs the pages. Index 0 pairs the cover with page 1, and index 1 only records the
        // right-hand background. Each even index that has a following page is paired with it if
        // either page has content, and a final unmatched even page is paired with the cover. Seven
        // pages give (0,1), (2,3), (4,5) and (6,0), with empty spreads left out.
        for (Iterator iter = pageList.iterator(); iter.hasNext();) {
            pair = new AlbumItem[2];
            slidePanel = (AlbumItem) iter.next();

            if (index == 0) {                
                // handle the cover page specially - it's it's own bg.
                leftBackground = slidePanel.getBackground();
                pair[0] = slidePanel;
                // Assumes the list has at least two pages.
                pair[1] = (AlbumItem) pageList.get(index + 1);
                
                slidePairs.add(pair);
            } else if (index == 1) {
                // remember the background of the page after the cover
                rightBackground = slidePanel.getBackground();
            } else if (((index % 2) == 0) && (index + 1 < pageList.size())) {
            	// Pages from index 2 on must be AlbumMatPanels. A spread is dropped when neither
            	// of its pages has content.
            	if (((AlbumMatPanel) slidePanel).getContent() != null
            			|| ((AlbumMatPanel) pageList.get(index+1)).getContent() != null) {
	                pair[0] = slidePanel;
	                pair[1] = (AlbumItem) pageList.get((index + 1));
	                slidePairs.add(pair);
            	}
            } else {
                // only the back is leftover. pair it with the cover.
                if (((index % 2) == 0) && ((AlbumMatPanel) slidePanel).getContent() != null) {
	                pair[0] = slidePanel;
	                pair[1] = (AlbumItem) pageList.get(0);
	                slidePairs.add(pair);
                }
            }
            index++;
        }
        
        this.slideList = pageList;

        setSize(Toolkit.getDefaultToolkit().getScreenSize());

        // One page may use half the screen width and the full height, each less 10 pixels.
        int maxWidth = (int) (getSize().getWidth() / 2.0 - 10);
        int maxHeight = (int) (getSize().getHeight() - 10);

        // set the frame to the same proprtions as the album
        if ((childPixelsAtCurrentDPI.getWidth()
                / childPixelsAtCurrentDPI.getHeight()) > ((double) maxWidth / maxHeight)) {
            slideSize = new Dimension(maxWidth,
                    (int) (maxWidth
                    * (childPixelsAtCurrentDPI.getHeight() / childPixelsAtCurrentDPI
                    .getWidth())));
        } else {
            slideSize = new Dimension(
                    (int) (maxHeight
                    * (childPixelsAtCurrentDPI.getWidth() / childPixelsAtCurrentDPI
                    .getHeight())), maxHeight);
        }

        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                System.err.println(evt);
            }
        });


        // Fills an area the size of the screen with the panel background, then centres slideImage
        // by screen size rather than by panel size.
        canvasPanel = new JPanel() {
            public void paint(Graphics g) {
                if (slideImage != null) {
                    // center the slideImage on the panel
                    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                    g.setColor(getBackground());
                    g.fillRect(0, 0, screenSize.width, screenSize.height);
                    
                    int xLoc = (screenSize.width / 2) - (slideImage.getWidth() / 2);
                    int yLoc = (screenSize.height / 2) - (slideImage.getHeight() / 2);
                    g.drawImage(slideImage, xLoc, yLoc, slideImage.getWidth(),
                            slideImage.getHeight(), this);
                    g.dispose();
                    g = null;
                }
            }
        };

        // register some hotkeys for this frame
        InputMap slideMap = HotKeyEventQueue.getInstance().getInputMap(this);
        // The "+" entry maps to the action that shortens the delay, and "-" to the one that
        // lengthens it.
        slideMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),"ALBUM_SLIDE_STOPSHOW");
        slideMap.put(KeyStroke.getKeyStroke("+"),"ALBUM_SLIDE_INCREASE");
        slideMap.put(KeyStroke.getKeyStroke("-"),"ALBUM_SLIDE_DECREASE");
        slideMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0),"ALBUM_SLIDE_BACK");
        slideMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0),"ALBUM_SLIDE_FORWARD");
        ActionMap slideActionMap = HotKeyEventQueue.getInstance().getActionMap(this);

        // end the show
        slideActionMap.put("ALBUM_SLIDE_STOPSHOW", new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                stopShow();
            }
        });

        // shorten the delay between slides
        slideActionMap.put("ALBUM_SLIDE_INCREASE", new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                // Drops the delay by one second unless the result would be zero or less. At 1000
                // ms or below the key does nothing.
                int newDelay = delayMillis-1000;
                if (newDelay <= 0) {
                    return;
                }
                delayMillis = delayMillis-1000;
            }
        });

        // lengthen the delay between slides
        slideActionMap.put("ALBUM_SLIDE_DECREASE", new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                delayMillis = delayMillis+1000;
            }
        });

        // show the previous slide
        slideActionMap.put("ALBUM_SLIDE_BACK", new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                previousSlide();
            }
        });

        // increment the index, show the next slide
        slideActionMap.put("ALBUM_SLIDE_FORWARD", new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                nextSlide();
            }
        });

        GridBagConstraints gbc = null;
        getContentPane().setLayout(new GridBagLayout());

        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        getContentPane().add(canvasPanel, gbc);

        // Must be called before the frame is shown, since Swing rejects setUndecorated on a
        // displayable frame.
        setUndecorated(true);
        getRootPane().setWindowDecorationStyle(JRootPane.NONE);

        // open the window
        setVisible(true);
        this.toFront();
        // Renders the first pair before the thread starts, because the thread sleeps a full delay
        // before its first advance.
        renderSlide();
        slideThread.start();

        // Created last and brought to the front so it sits over the full-screen frame. It is owned
        // by this frame and is disposed along with it.
        CtrlWindow ctrls = new CtrlWindow();
        ctrls.toFront();
    }

    public void stopShow() {
        slideThread.finish();
    }

    public void nextSlide() {
        slideThread.advance();
    }

    public void previousSlide() {
        slideThread.back();
    }

    public void togglePause() {
        if (slideThread.isPaused()) {
            slideThread.unpause();
        } else {
            slideThread.pause();
        }
    }

    /**
     * Draws the current pair into a new RGB image. The image is two pages plus three 5 px margins
     * wide and one page plus two margins high, so 950 by 712 pages give 1915 by 722. The result
     * replaces slideImage and the canvas is repainted.
     */
    private void renderSlide() {

        int margin = 5;
        int xcoord = 5;
        int ycoord = 5;

        // get the size of both pages
        Rectangle fullRect = new Rectangle(0, 0, (slideSize.width * 2) + (margin*3), slideSize.height + (margin*2));
        Rectangle pageRect = new Rectangle(0, 0, slideSize.width, slideSize.height);

        BufferedImage sshotImage = new BufferedImage(fullRect.width, fullRect.height, BufferedImage.TYPE_INT_RGB);

        // paint the slide into the image
        Graphics2D slideSSG = (Graphics2D) sshotImage.getGraphics();

            // paint the background of the slideSSG first
			if ((rightBackground.getRGB() == leftBackground.getRGB())
					&& currentIndex != 0) {
                slideSSG.setColor(getBackground());
            } else {
                slideSSG.setColor(leftBackground);
            }
            slideSSG.fill(fullRect);

            // 5 pixel margins around the page
            slideSSG.translate(xcoord, ycoord);

            // paint the left (or only page)
            MatComponent compOne;
            MatComponent compTwo;
            AlbumItem[] currentPair = (AlbumItem[]) slidePairs.get(currentIndex);

            // if it's the first pair, the first image is not paired up but attached
            // to the cover with a different background color.
            if (currentIndex == 0) {
                // if the cover picture is a CoverPage, paint the coverpage to the left,
                // otherwise draw the page as a regular AlbumMatPanel
            	CoverPage cp = null;
            	if (currentPair[0] instanceof CoverPage) {
            		cp = (CoverPage) currentPair[0];
	            	cp = cp.copyWithSize(slideSize, 60);
	            	cp.paintCover(slideSSG);
            	} else {
            		MatComponent mc = ((AlbumMatPanel) currentPair[0])
                	.createSubPanel(slideSize, new Dimension(0, 0), false);
                	mc.draw(slideSSG);
            	}

                slideSSG.translate(margin + slideSize.width, 0);
                compTwo = ((AlbumMatPanel) currentPair[1]).createSubPanel(
                        slideSize, new Dimension(0, 0), false);
                slideSSG.setColor(compTwo.getBackground());
                slideSSG.fill(pageRect);

                compTwo.draw(slideSSG);
                // Released as soon as it has been drawn.
                compTwo.release();
                compTwo = null;
            } else {
                // now if it's the last page, the left is drawn and the right
                // is painted in a different background color.
                if (currentPair[1] instanceof CoverPage) {
                    compOne = ((AlbumMatPanel) currentPair[0]).createSubPanel(
                            slideSize, new Dimension(0, 0), false);
                    slideSSG.setColor(compOne.getBackground());
                    slideSSG.fill(pageRect);

                    compOne.draw(slideSSG);
                    slideSSG.translate(margin + slideSize.width, 0);
                    if (currentPair[1] instanceof CoverPage) {
	                    CoverPage cp = ((CoverPage) currentPair[1]).copyWithSize(slideSize, 60);
	                    cp.setText("End of show");
	                    cp.paintCover(slideSSG);
                    } else {
                    	slideSSG.setColor(compOne.getBackground());
                        slideSSG.fill(pageRect);
	                    ((AlbumMatPanel) currentPair[0]).createSubPanel(
	                            slideSize, new Dimension(0, 0), false).draw(slideSSG);
                    }
                    compOne.release();
                    compOne = null;
                } // else draw both pages.
                else {
                    compOne = ((AlbumMatPanel) currentPair[0]).createSubPanel(
                            slideSize, new Dimension(0, 0), false);
                    compTwo = ((AlbumMatPanel) currentPair[1]).createSubPanel(
                            slideSize, new Dimension(0, 0), false);

                    slideSSG.setColor(compOne.getBackground());
                    slideSSG.fill(pageRect);

                    compOne.draw(slideSSG);
                    compOne.release();
                    compOne = null;

                    slideSSG.translate(margin + slideSize.width, 0);
                    slideSSG.fill(pageRect);
                    slideSSG.setClip(null);
                    slideSSG.setColor(compTwo.getBackground());
                    slideSSG.fill(pageRect);

                    compTwo.draw(slideSSG);
                    compTwo.release();
                    compTwo = null;
                }
            }

            slideImage = sshotImage;

            slideSSG.dispose();
            slideSSG = null;

            compOne = null;
            compTwo = null;

        sshotImage = null;
        // Only requests a repaint; the canvas picks up the new slideImage when Swing next paints.
        canvasPanel.repaint();
    }

    /**
     * A small button bar, owned by the frame, for stepping back, pausing, stopping and stepping
     * forward. Each button calls the matching frame method.
     */
    private class CtrlWindow extends JWindow {

        private JButton stepBackButton = null;

        private JButton stopButton = null;

        private JButton stepForwardButton = null;

        private JButton pauseButton = null;

        final SlideShowFrame frame;

        /**
         * Creates a new instance of CtrlWindow
         */
        public CtrlWindow() {
            super(SlideShowFrame.this);
            frame = SlideShowFrame.this;

            // One row with as many columns as there are buttons, 3 pixels apart.
            getContentPane().setLayout(new GridLayout(1, 0, 3, 3));
            getContentPane()
                    .add(
                    stepBackButton = createControlButton(
                    "StepBack16.gif", new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                    getOwner(CtrlWindow.this).previousSlide();
                }
            }));

            // add a custom toggle button
            JToggleButton pauseButton = new JToggleButton(IconLoader.getIcon("Pause16.gif"));
            pauseButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                    getOwner(CtrlWindow.this).togglePause();
                }
            });
            getContentPane().add(pauseButton);


            getContentPane()
                    .add(
                    stepBackButton = createControlButton("Stop16.gif",
                    new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                    getOwner(CtrlWindow.this).stopShow();
                }
            }));

            getContentPane().add(
                    stepBackButton = createControlButton(
                    "StepForward16.gif", new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                    getOwner(CtrlWindow.this).nextSlide();
                }
            }));

            pack();
            setVisible(true);
        }

        // allows the JButton to be configured with a few calls
        private JButton createControlButton(String iconImagePath,
                ActionListener actionListener) {
            JButton createdButton = new JButton(IconLoader.getIcon(iconImagePath));
            createdButton.addActionListener(actionListener);
            return (createdButton);
        }
        
        static SlideShowFrame getOwner(CtrlWindow win) {
        	return win.frame;
        }
    }

    /**
     * Times the show and moves through the pairs. advance and back are synchronized on this thread
     * object, so a timer step and a key or button step never render at the same time.
     */
    private class SlideShowThread extends Thread {
    	
    	/**
         * Holds value of property paused.
         */
        private boolean paused = false;

        /**
         * Holds value of property stopped.
         */
        public volatile boolean stopped = false;
        
        // shows the next slide, or ends the show after the last one
        public void advance() {
        	boolean over;
        	synchronized (this) {
        	// Steps one pair forward. Stepping past the last pair ends the show instead of
        	// rendering.
        	int index = (getSlideIndex(SlideShowFrame.this) + 1);
        	setSlideIndex(SlideShowFrame.this, index);

            over = index >= slidePairs.size();
            if (!over) {
                redrawSlide(SlideShowFrame.this);
            }
        	}
            if (over) {
                // show is over
                finish();
            }
            // Interrupting cuts short the current sleep in run, so the next automatic step waits a
            // full delay after this one.
            interrupt();
        }

        /**
         * Does nothing on the first pair, since the index would go below zero.
         */
        public synchronized void back() {
        	int index = (getSlideIndex(SlideShowFrame.this) - 1);
            if (index >= 0) {
            	setSlideIndex(SlideShowFrame.this, index);
                redrawSlide(SlideShowFrame.this);
                interrupt();
            }
        }

        /**
         * Sleeps, then advances unless paused. An InterruptedException only restarts the wait, and
         * the delay is read again on each pass. The loop ends once finish sets stopped.
         */
        public void run() {
            ArrayList slideList = getSlideList();
            while (stopped == false) {
                try {
                    Thread.sleep(getDelayOf(SlideShowFrame.this));
                    if (paused == false) {
                        advance();
                    }
                } catch (InterruptedException ie) {
                }
            }
        }

        public void pause() {
            paused = true;
        }

        /**
         * Getter for property paused.
         * @return Value of property paused.
         */
        public boolean isPaused() {
            return this.paused;
        }

        public void unpause() {
            paused = false;
        }

        /**
         * Stops the loop, wakes the thread from its sleep and disposes the frame, which also
         * disposes the owned control window.
         */
        public void finish() {
            stopped = true;
            interrupt();
            SlideShowFrame.this.dispose();
        }
    }
    
    /**
     * Static accessors through which the inner classes read and change the frame's index and delay
     * and trigger a render.
     */
    static int getSlideIndex(SlideShowFrame frame) {
    	return frame.currentIndex;
    }
    
    static void setSlideIndex(SlideShowFrame frame, int index) {
    	frame.currentIndex = index;
    }
    
    static void redrawSlide(SlideShowFrame frame) {
    	frame.renderSlide();
    }
    
    static int getDelayOf(SlideShowFrame frame) {
    	return frame.delayMillis;
    }
    
    static void setDelayOf(SlideShowFrame frame, int delay) {
    	frame.delayMillis = delay;
    }
}
