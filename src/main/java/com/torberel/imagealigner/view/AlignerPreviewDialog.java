package com.torberel.imagealigner.view;

import com.torberel.ui.ImagePreview;
import com.torberel.ui.ImageViewer;
import com.torberel.utils.ImageScaler;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.border.Border;

/**
 * Class to create and manage all the GUI components of the preview dialog.
 */
public class AlignerPreviewDialog extends JDialog
{
	JButton saveButton=null;
	JButton discardButton=null; 
	JButton cancelButton=null;
	JButton continueButton=null;
	
	static final String actualPixelsLabel = "Actual Pixels  ";
	static final String fitToScreenLabel = "Fit to Screen  ";
	JToggleButton fitToggle = new JToggleButton(fitToScreenLabel,false);
	JComboBox fileCombo = null;
	AlignerPanel controller = null; 

	JPanel includedFilesPanel = null; 
	JPanel statusPanel=null; 
	JPanel previewPanel=null;
	JPanel buttonPanel=null;
	
	public int labelHeight = -1; 
	
	/** 
	 * A path to the file containing the result.
	 */
	String resultPath;

	/**
	 * String representing the status of the window after it is closed.
	 */
	String status = "Saved";
	
	/**
	 * Boolean flag to tell whether the dialog is showing multiple image previews (TRUE); or
	 * the result of the image aligning process (FALSE).
	 */
	boolean multiMode=false; 
	
	
	boolean fitToScreen = true;			// flag to indicate if preview pictures should fit the window or not
	
	BufferedImage singleImage; 			// original image to be displayed as the result of the image alignment 
	BufferedImage scaledSingleImage; 	// image to be displayed as the result of the image alignment
	
	BufferedImage[] originalImages = new BufferedImage[4];  // original images to render the preview panels
	BufferedImage[] scaledImages = new BufferedImage[4]; // images to render the preview panels
	
	JScrollPane[] scrollPanes = new JScrollPane[4];

	
	boolean contentReady = false;
	
	
	
	public AlignerPreviewDialog(AlignerPanel controller)
	{
		super(JOptionPane.getFrameForComponent(controller)); 
		
		this.controller=controller;
		createComponents();
		initLayout();
		addListeners(); 
		
		// The window's close button does nothing, so the dialog only closes through its buttons,
		// each of which sets status before dispose() reports it.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    	
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        
        // Three quarters of the screen in each direction, e.g. 1920x1080 gives a 1440x810 dialog.
        setSize((3*screenSize.width)/4, (3*screenSize.height)/4);
        
        // center the window on the screen
        setLocationRelativeTo(null);
	}
	
	/**
	 * Override the method so it informs what the window's status was when it was closed.
	 */
	public void dispose()
	{
		// Reports status to the controller after closing, so every button must set status before
		// calling dispose(). The second flag is true only when the dialog showed a result.
		super.dispose(); 

		controller.setStatusMessage(status); 
		controller.resetRunState(true, !multiMode); 
	}

	private void initLayout()
	{
		// table layout sizes: -1.0 fills the remaining space, -2.0 takes the preferred size
		double[][] statusSize = {{-1.0}, {-1.0}}; 
		TableLayout statusLayout = new TableLayout(statusSize); 
		
		// Sizes of 10 are the outer margins, which getAvailableSize subtracts as 20. Status and
		// buttons span both inner columns. The included files column takes its preferred width and
		// the preview fills the rest.
		double[][] dlgSize = {
				{ 10,  -2.0,    -1.0, 10},  //Columns
				{ 10,  -2.0,    -1.0, -2.0, 10}}; //Rows
		
		statusPanel.setLayout(new FlowLayout()); 
		includedFilesPanel.setLayout(statusLayout);
		
		TableLayout dialogLayout = new TableLayout(dlgSize); 
		JPanel dialogPanel = new JPanel(); 
		dialogPanel.setLayout(dialogLayout);
		setContentPane(dialogPanel); 
		
		
		dialogPanel.add(statusPanel, "1,1,2,1");
		dialogPanel.add(includedFilesPanel, "1,2");
		dialogPanel.add(previewPanel, "2,2");
		dialogPanel.add(buttonPanel, "1,3,2,3");
	}

	private void addListeners()
	{
		
		continueButton.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						// Runs off the event thread so the alignment started by the controller
						// does not block the UI.
						new Thread(
							new Runnable() 
							{
								public void run()
								{
									// The index refers to the combo's alphabetically sorted names,
									// not to the order of the paths passed to showPreviews. It is
									// read before dispose() runs.
									int alignOption = fileCombo.getSelectedIndex(); 
									
									status = "Continuing..."; 

									dispose(); 
									
									controller.alignWithOption(alignOption);
								}
							}
						).start();
					}
				}
		);
		
		cancelButton.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						// Abort and garbage collection run on their own thread so the event thread
						// is not held up.
						new Thread(
							new Runnable() 
							{
								public void run()
								{
									status = "Cancelled";
									dispose(); 
									controller.abort(); 

									System.gc(); // free up some space in JVM
								}
							}
						).start();
					}
				}
		);
		
		discardButton.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						// Set first because dispose() reports it, before deleteFinalResult runs.
						status = "Deleted";
						dispose(); 
						System.gc(); // free up some space in JVM
						controller.deleteFinalResult(); 
					}
				}
		);
		
		// add the listener for the save button
		saveButton.addActionListener(
			new SaveAsListener(controller, this)
			);
		
		/*
		 * Add a listener for the button to toggle the preview mode of the dialog
		 */
		fitToggle.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// When fit is true, refreshPreviews shows the original images in scroll panes.
					// When it is false, it shows the scaled copies.
					if(fitToScreen)
					{
						fitToggle.setText(actualPixelsLabel);
						refreshPreviews(false); 
					}
					else
					{
						fitToggle.setText(fitToScreenLabel);
						refreshPreviews(true); 
					}
				}
				
			}
		); 
		
		/*
		 * Add a listener for the dialog that will resize the preview scrollPanes/Images
		 * when the dialog is resized.
		 */
		addComponentListener(
			new ComponentAdapter(){
				
				public void componentResized(ComponentEvent e)
				{
					// Resize events fired while the dialog is first shown are ignored until the
					// images and panels exist. After that, every resize scales the images again.
					if(contentReady)
					{
						Dimension dialogSize = getAvailableSize(); 
						
						scaleImages(dialogSize); 
						
						refreshPreviews(fitToScreen); 
					}
				}
				
			}
		);
	}
	
	
	private void createComponents()
	{
		saveButton=new JButton("Save & Add to Project");
		discardButton=new JButton("Discard");
		cancelButton=new JButton("Cancel"); 
		continueButton=new JButton("Continue"); 

		fileCombo = new JComboBox(); 
		
		includedFilesPanel=new JPanel();
		Border compBorder=BorderFactory.createLineBorder(Color.black);
		includedFilesPanel.setBorder(compBorder);
		
		statusPanel=new JPanel();
		statusPanel.setBorder(compBorder);

		previewPanel=new JPanel();
		previewPanel.setBorder(compBorder);

		buttonPanel=new JPanel();
		buttonPanel.setBorder(compBorder);
		
	}
	
	private void updateButtons(boolean previewMode)
	{
		buttonPanel.removeAll(); 
		
		buttonPanel.add(fitToggle);
		
		if(previewMode)
		{
			buttonPanel.add(fileCombo); 
			buttonPanel.add(continueButton); 
			buttonPanel.add(cancelButton); 
		}
		else
		{
			buttonPanel.add(discardButton); 
			buttonPanel.add(saveButton); 
		}

	}
	
	/**
	 * Shows a component in the preview dialog with all the given preview images,
	 * rendered in 4 different panels of a 2x2 grid.
	 * Each grid cell also includes a label at the bottom with the file name. 
	 */
	public void showPreviews(List imagePaths, List includedFiles, String statusMessage)
	{
		multiMode = true; 
		
		this.setTitle("LP Image Aligner Previews");
		
		// status label, replaced by the given status message once the images are loaded
		JLabel statusMsg = new JLabel("Reading image"); 
		statusPanel.add(statusMsg); 
		
    	// Columns and rows 1 and 2 each take half the space, giving the 2x2 cells "1,1" to "2,2".
    	double[][] previewSize = {{1.0,0.5,0.5,1.0}, //Columns
    							 {1.0,0.5,0.5,1.0}}; //Rows
    	TableLayout previewLayout = new TableLayout(previewSize); 
    	previewPanel.setLayout(previewLayout);
    	previewLayout.setVGap(5);previewLayout.setHGap(5);

    	JComponent cell; 
    	String imageName; 
    	String[] imageNames = new String[imagePaths.size()]; 

    	for(int i=0; i<imageNames.length; i++)
    	{
    		String imagePath = (String) imagePaths.get(i); 
    		File file = new File(imagePath);
    		
    		cell = createPreviewPanel(file, i); 
    		imageName = file.getName();

    		imageNames[i]=imageName;
    		
    		// the grid cells are filled from left to right, then from top to bottom
    		String cellLoc = gridLocation(i+1); 
    		previewPanel.add(cell,cellLoc); 
    	}
    	
        updateButtons(true); 
        
        // Sorted after the panels are built, so the grid follows the given order while the combo
        // lists names alphabetically.
        Arrays.sort(imageNames); 
        fileCombo.setModel(new DefaultComboBoxModel(imageNames)); 
        
		updateIncludedFiles(includedFiles); 

        statusMsg.setText(statusMessage);
        
        // make the scrollpanes synchronize
        syncScrollBars(scrollPanes); 
        
        setVisible(true);

        invalidate();       
        
        // Set last so resize events during setVisible skip scaling.
        contentReady = true; 
	}
	

	/**
	 * Calculates the location in the renderer panel
	 * for the image panel component  
	 * depending on the order in which the image was added.
	 * 
	 * The order goes from left to right, then from top to bottom
	 * ([1,1] -> [2,1] -> [1,2] -> [2,2]) in a statically defined 2x2 grid. 
	 */
	private String gridLocation(int order)
	{
		final int first=1, last=4; 
		
		String location = null;
		
		// only accepted images are from first to last image
		if(order < first || order > last)
		{
			throw new RuntimeException("The getLocation() method can only work for the range ["+first+","+last+"]");
		}
		
		switch(order)
		{
			case 1: location = "1,1"; break; 
			case 2: location = "2,1"; break; 
			case 3: location = "1,2"; break; 
			case 4: location = "2,2"; break; 
		}
		
		return location; 
	}
	

	
	/**
	 * Shows the result image of the alignment in the dialog.  
	 *    
	 * @param result - path of the result image file
	 * @param includedFiles - the files the result was made of
	 * @param statusMessage - message shown in the status panel
	 */
	public void showResult(String result, List includedFiles, String statusMessage)
	{
		setTitle("LP Image Aligner Result");
		resultPath=result;
		
		// status label, replaced by the given status message once the image is loaded
		JLabel statusMsg = new JLabel("Reading iamge"); 
		statusPanel.add(statusMsg); 
		
		previewPanel.removeAll(); 
		
		File file = new File(result); 
		JComponent renderPanel = createPreviewPanel(file, -1); 

		previewPanel.setLayout(new TableLayout(new double[][]{new double[]{-1.0},new double[]{-1.0}}));
		previewPanel.add(renderPanel,"0,0"); 
		
		updateIncludedFiles(includedFiles); 

		statusMsg.setText(statusMessage);

		updateButtons(false); 
		
		setVisible(true);
		invalidate(); 
		
        contentReady = true; 

	}

	private void updateIncludedFiles(List includedFiles)
	{
		includedFilesPanel.removeAll();
		
		StringBuffer sb = new StringBuffer("<html>Included Files:<br>");
    	File file = null; 
    	for (int i = 0; i < includedFiles.size(); i++) 
    	{
    		// toString() lets the list hold either File objects or path strings. Only the name is
    		// shown, and an empty list leaves just the header.
    		file = new File(includedFiles.get(i).toString()); 
    		sb.append(file.getName() + "<br>");
    	}
    	
    	JLabel label = new JLabel(sb.toString());
		includedFilesPanel.add(label,"0,0,c,t");
	}
	
	
	/**
	 * Appends a ".jpg" extension to the given name if it was not 
	 * containing one already.
	 * 
	 * @param name - the filename with or without extension.
	 * @return the given filename ensuring the .jpg extension. 
	 */
	public static String ensureJpgExtension(String name)
	{
		// ensuring jpg extension
		Set exts = new HashSet(); 
		exts.add(".jpg");
		exts.add(".JPG");
		exts.add(".jpeg");
		exts.add(".JPEG");
		
		// Matching is case-sensitive against these four endings only, e.g. "scan" gives
		// "scan.jpg", "scan.JPEG" stays as it is, and "scan.Jpg" gives "scan.Jpg.jpg".
		for(Iterator i=exts.iterator(); i.hasNext();)
		{
			String ext = i.next().toString(); 
			
			if(name.endsWith(ext))
			{
				return name; 
			}
		}
		
		return name + ".jpg"; 
	}
	
	
    /**
     * Creates a preview panel for the image pointed by the given file object.
     *
     * @param imageFile - the file representing the imageFile to render
     * @param imageRole - index of the preview cell, or -1 for the result image
     * @return - a JPanel with the image in it with a label at the bottom showing the file name.
     */
    private JComponent createPreviewPanel(File imageFile, int imageRole)
    {
    	// make the table layout 
    	JPanel previewPanel = new JPanel();
    	TableLayout layout = new TableLayout(new double[][]{new double[]{-1.0}, new double[]{-1.0,-2.0}}); 
    	previewPanel.setLayout(layout); 
    	layout.setVGap(5); 

    	//load the image: 
    	BufferedImage previewImage = null; 
    	boolean imageReady = false; 
    	try
    	{
			previewImage = ImageScaler.loadImage(imageFile);
			imageReady = true; 
    	}
    	catch(OutOfMemoryError e)
    	{
    		e.printStackTrace();
    	}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		catch(RuntimeException e)
		{
			e.printStackTrace();
		}
		
		if(!imageReady || previewImage == null)
		{
			throw new IllegalStateException("Image could not be read: " + imageFile.getPath());
		}
		
    	ImagePreview previewComponent = null;
    	JScrollPane scrollPane = null;
    	// -1 marks the single result image. Any other value is a slot index 0 to 3 in
    	// originalImages and scrollPanes.
    	if(imageRole==-1)
    	{
    		/*
    		 * This is the result for the image alignment process: its scroll pane
    		 * is not kept for synchronizing. 
    		 */
    		singleImage = previewImage; 
    		previewComponent = new ImagePreview(previewImage, imageRole);
    		scrollPane = new JScrollPane(previewComponent);
    		previewComponent.setSize(previewImage.getWidth(),previewImage.getHeight());
        	previewPanel.add(scrollPane, "0,0"); 
    	}
    	else
    	{
    		/*
    		 * This is a preview only
    		 */
    		originalImages[imageRole] = previewImage; 
    		previewComponent = new ImagePreview(previewImage, imageRole);
    		scrollPanes[imageRole] = new JScrollPane(previewComponent);
    		scrollPane = scrollPanes[imageRole];
    		previewComponent.setSize(previewImage.getWidth(),previewImage.getHeight());
        	previewPanel.add(scrollPane, "0,0"); 
    	}

    	
    	// set the label with the file name: 
    	JLabel fileName = new JLabel(imageFile.getName());
    	previewPanel.add(fileName, "0,1,c,c"); 
    	
    	if(labelHeight == -1)
    	{
        	// Recorded once from the first label and subtracted per cell in scaleImages.
        	labelHeight = fileName.getHeight(); 
    	}

        return previewPanel; 
    }
    
    private void refreshPreviews(boolean fit)
    {
		scaleImagesIfNeeded(getAvailableSize()); 
		
		// Scaled copies are made before the flag changes, and only if none exist yet.
		fitToScreen = fit;
		
		previewPanel.removeAll(); 
    	
    	JComponent cell = null; 
    	if(multiMode)
    	{
    		// rebuild the components of the 2x2 grid of preview panels
        	JScrollPane[] panes = new JScrollPane[4]; 
        	
    		for(int i=0; i < originalImages.length; i++)
    		{
    			cell = null;
    			
    			if(fit)
    			{
    				// create a preview with the ORIGINAL image used to composite the result
    	    		ImagePreview previewComponent = new ImagePreview(originalImages[i], 5);
    	    		scrollPanes[i] = new JScrollPane(previewComponent);
    	    		cell = scrollPanes[i];
    			}
    			else
    			{
    				// render the image in a new JComponent object: 
    				ImageViewer viewer = new ImageViewer(); 
    				viewer.setImage(scaledImages[i]); 

        			cell = viewer; 
    			}
    			
        		String cellLoc = gridLocation(i+1);
        		
        		previewPanel.add(cell, cellLoc);
        		
        		// make the scrollpanes synchronize
        		syncScrollBars(scrollPanes); 
    		}
    	}
    	else
    	{
    		cell = null; 
    		if(fit)
    		{
	    		ImagePreview previewComponent = new ImagePreview(singleImage, 5);
	    		cell = new JScrollPane(previewComponent);
    		}
    		else
    		{
    			ImageViewer viewer = new ImageViewer(); 
    			viewer.setImage(scaledSingleImage); 
    			cell = viewer; 
    		}

    		previewPanel.add(cell, "0,0");
    	}

        validate();
    }
     
   
    private Dimension getAvailableSize()
    {
		// content size minus the outer margins, the included files column and a small gap
		int width = getContentPane().getWidth() - 20 - includedFilesPanel.getWidth() - 5;
		// content size minus the outer margins, the button and status rows and a small gap
		int height = getContentPane().getHeight() - 20 - buttonPanel.getHeight() - statusPanel.getHeight() - 5;
    	
		return new Dimension(width, height); 
    }

    private void scaleImagesIfNeeded(Dimension maxSize)
    {
		// Only scales when no scaled copy exists. Resizing calls scaleImages directly to rebuild
		// them.
		if(scaledSingleImage==null && scaledImages[0]==null)
		{
			scaleImages(maxSize);
		}
    }
    
    /*
     * Scales the images so that the images fit in the given size.
     * 
     * @param previewArea - the dimension of the area that should contain all the scaled images.
     */
    private void scaleImages(Dimension previewArea)
    {
    	// first calculate the scale
    	double scale = 0; 
    	
    	if(multiMode)
    	{
    		/*
    		 * In this case the given dimension represents the available space to show the 4 preview images,
    		 * so I calculate the maxWidth and maxHeight as the half of the given dimension for each image. 
    		 */
    		int maxWidth = (int) previewArea.getWidth()/2 - 2;
    		int maxHeight =  (int) previewArea.getHeight()/2 - 2 - labelHeight;

    		Dimension maxImageDimension = new Dimension(maxWidth, maxHeight); 

    		/*
    		 *  I consider all images will have the same size...	 
    		 */
    		BufferedImage img = originalImages[0];
    		Dimension imgDimension = new Dimension(img.getWidth(null), img.getHeight(null)); 
    		
    		// The scale fits both sides, e.g. a 2000x1500 image in a 410 wide and tall enough cell
    		// gives 0.205, so 410x307.
    		scale = Math.min(maxImageDimension.getWidth() / imgDimension.getWidth(), maxImageDimension.getHeight() / imgDimension.getHeight()); 
    		
    		for(int i=0; i<originalImages.length; i++)
    		{
    			scaledImages[i] = ImageScaler.scale(originalImages[i], scale);
    		}
    	}
    	else
    	{
    		/*
    		 * In this case the given dimension represents the available space to show just 1 preview image.
    		 */
    		final BufferedImage img = singleImage; 
    		final Dimension imgDimension = new Dimension(img.getWidth(null), img.getHeight(null)); 
    		
    		scale = Math.min(previewArea.getWidth() / imgDimension.getWidth(), previewArea.getHeight() / imgDimension.getHeight()); 
    		
    		scaledSingleImage = ImageScaler.scale(singleImage, scale);
    	}
    }

    void syncScrollBars(JScrollPane[] scrollPanes) 
    {
	
		// All panes share the first pane's scrollbar models, so scrolling any one scrolls all
		// four. Every entry must be non-null.
		JScrollPane mainPane = scrollPanes[0];
		// now override the model of the scrollbar of all the other scrollpanes with the one of the first scrollpane.
		for (int i = 1; i < scrollPanes.length; i++) 
		{
			scrollPanes[i].getVerticalScrollBar().setModel(mainPane.getVerticalScrollBar().getModel());
			scrollPanes[i].getHorizontalScrollBar().setModel(mainPane.getHorizontalScrollBar().getModel());
		}
	}
    
}
