package com.torberel.core.manage.order;

import com.torberel.client.ImageProject;
import com.torberel.client.webalbum.MaskLoader;
import com.torberel.client.webalbum.OrderErrors;
import com.torberel.client.webalbum.WebAlbumOrder;
import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.studio.StudioApplication;
import com.torberel.core.studio.StudioProject;
import com.torberel.utils.AppSettings;
import com.torberel.utils.CropMask;
import com.torberel.utils.CropSettings;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageItem;
import com.torberel.utils.ImageUtils;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

/**
 * StorefrontOrderPrint manages the resources used to process a print that is
 * tracked as an order item.
 */
public class StorefrontOrderPrint extends OrderPrint
{


    /** =========================================================================
     * StorefrontOrderPrint instance members
     */
    private String cropTemplate = "";
    private BufferedImage thumbnailImage = null;
    private int cropType = 0;
    private String cropMaskName = "";
    protected ImageItem project;

    public StorefrontOrderPrint(StudioApplication app, StudioProject project, String iden)
    {
        super(app, project, iden);
    }

    /** =========================================================================
     * Setup logic
     */
    public void setCropTemplate(String value)
    {
        // Stored URL-decoded, so getCropTemplate returns the decoded text.
        cropTemplate = MetadataReader.urlDecode(value);
    }

    public String getCropTemplate()
    {
        return cropTemplate;
    }

    public void setCropType(int type)
    {
        cropType = type;
    }

    public boolean hasCustomCrop()
    {
        // A custom crop needs both crop type 1 and a non-empty mask name. Either one alone gives
        // false.
        if ((cropType == 1)
                && !"".equals(getCropMaskName())) {
            return true;
        }
        return false;
    }

    public void setCropMaskName(String value)
    {
        cropMaskName = value;
    }

    public String getCropMaskName()
    {
        return cropMaskName;
    }

    public BufferedImage getThumbnail()
    {
        return thumbnailImage;
    }

    /** =========================================================================
     * Apply crop on new or existing crop mask
     */
    private CropMask applyCropMask(String product, ImageItem page, File maskDir, Map alerts)
   throws OrderErrors.OrderIncomplete
    {
        CropMask cropMask = null;

        // Any exception here, including a null mask, adds the missing-mask alert. The method then
        // returns whatever cropMask holds: null, or the loaded mask possibly unadjusted.
        try {

            // Parse the crop detail and load the mask for the page
            CropSettings set = CropMask.parseTemplate(getCropTemplate());
            // Type rule: a type 3 mask with a scale other than 1.0 becomes type 1 when the fill
            // ratio is within one millionth of 1.0, otherwise type 2. Any mask at scale exactly
            // 1.0 becomes type 3.
            cropMask = MaskLoader.loadMask(product, page, maskDir);


            // If customer cropped, ensure that the render details represent the custom crop
            if (cropMask.getCropType() == 3 && set.getScale() != 1.0) {
                if (page.getAspectRatio() >= 0.999999) {
                    cropMask.setCropType(1);
                } else {
                    cropMask.setCropType(2);
                }
            } else if (set.getScale() == 1.0) {
                cropMask.setCropType(3);
            }


            // Read the crop rect of the order
            Rectangle2D orderRect = WebAlbumOrder.parseCropRect(cropMaskName);

            int idx = 0;
            Dimension dim = page.getRotatedSize();
            double pageSize[] = { dim.getWidth(), dim.getHeight() };


            // Apply the rectangle of the crop to a newly rendered mask
            if (orderRect != null) {

                // Reached only when cropMaskName parses to a rect. Otherwise the loaded mask is
                // returned with only its type adjusted.
                CropMask cropped = cropMask.copy();

                // Map a full unit rect through the mask rect onto the order rect
                Rectangle2D percent = new Rectangle2D.Double(0.0, 0.0, 1.0, 1.0);
                // The full unit rect is mapped through the loaded mask's rect onto the order rect.
                // The result and the loaded rotation replace those of the new render.
                Rectangle2D clipped = WebAlbumOrder.mapCropRect(percent, cropMask.getBounds(), orderRect);
                cropped.setCropRect(clipped);


                cropMask = cropped;

            }


        } catch (Exception ex) {

            addToMultiMap(packageLabel, "Your Project is Missing Crop Masks", alerts);
            ex.printStackTrace();
        }

        return cropMask;

    }

    /** =========================================================================
     * Scale the image to obtain a thumbnail
     */
    BufferedImage scaleThumbnail(BufferedImage image)
    {

        // Leave thumbnail blank if image is null
        BufferedImage thumb = null;

        // The longer side is scaled to 100 pixels, keeping the aspect. A 400x300 image gives ratio
        // 0.25 and a 100x75 thumb. A null image returns null.
        if (image != null) {

            // Create the thumbnail
            int thumbWidth = 100;

            double ratio = (double)thumbWidth/Math.max(image.getWidth(), image.getHeight());
            int width = Math.round((float) (image.getWidth()*ratio));
            int height = Math.round((float) (image.getHeight()*ratio));
            Image tempImage = image.getScaledInstance( width, height, Image.SCALE_SMOOTH );
            // The thumb keeps the source image type, or ARGB when the source type is custom.
            thumb = new BufferedImage( width, height, image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType() );
            Graphics2D g = thumb.createGraphics();
            g.drawImage( tempImage, 0, 0, null );
            g.dispose();

            // Release resources
            tempImage.flush();
            tempImage = null;
            // The caller's image is flushed here as well as the temporary one.
            image.flush();
            image = null;

        }

        return thumb;

    }

    /** =========================================================================
     * Load thumb
     */
    public void loadThumbnail(ImageItem page, Map alerts)
    {
        // Runs at most once per print. An existing thumbnail or a null page returns at once, and
        // nothing happens without an image project.
        if (thumbnailImage != null || page == null)
            return;

        // Only run this task when project is valid
        ImageProject container = null;
        if ((studioContext != null) && (studioContext.getImageProject() != null)) {
            container = studioContext.getImageProject();
        }
        if (container != null) {

            CropMask cropMask = null;
            try {

                // Without a photographer product, crop type 0 or an empty mask name loads the
                // project mask directly. Any other case goes through applyCropMask with the studio
                // mask dir.
                if (!hasPhotographerProduct()) {

                    // Create the thumbnail
                    if ((cropType == 0)
                            || ("".equals(cropMaskName)))
                        cropMask = MaskLoader.loadMask(productName, page, container.getProjectDir());
                    else
                        cropMask = applyCropMask(productName, page, studioContext.getProjectDir(), alerts);


                    // A null mask from either path adds the missing-mask alert and leaves the
                    // thumbnail null.
                    if (cropMask != null) {
                        BufferedImage image = page.render(cropMask);
                        thumbnailImage = scaleThumbnail(image);

                        // Rotate the image per service requirements
                        if (thumbnailImage != null) {
                            // orderRef is checked first, so an order matching both gets rotation
                            // only.
                            if (containsStandardService(orderRef))
                                thumbnailImage = ImageUtils.applyRotation(thumbnailImage);
                            else if (containsStandardService(orderOwner))
                                thumbnailImage = ImageUtils.applyFlip(thumbnailImage);
                        }

                    } else {
                        addToMultiMap(packageLabel, "Your Project is Missing Crop Masks", alerts);
                    }

                } else {

                    // Photographer-cropped image item
                    thumbnailImage = scaleThumbnail(page.getLowResImage());

                    // Rotate the image per service requirements
                    if (containsStandardService(orderRef))
                        thumbnailImage = ImageUtils.applyRotation(thumbnailImage);
                    else if (containsStandardService(orderOwner))
                        thumbnailImage = ImageUtils.applyFlip(thumbnailImage);

                }


            } catch (Exception ex) {
                // Any failure here, not only a missing mask, is reported as a missing crop mask.
                addToMultiMap(packageLabel, "Your Project is Missing Crop Masks", alerts);
                System.err.println("~~~~>>> StorefrontOrderPrint.setImageView(): Exception found when creating cropped thumb: ");
                ex.printStackTrace();
            }


        }

        return;
    }


    /** =========================================================================
     * Project image access
     */
    private void setProject(ImageItem project)
    {
        this.project = project;
    }

    public ImageItem getProject()
    {
        return this.project;
    }


    /** =========================================================================
     * Flag project issues in the given map
     */
    protected void populateOrderMap(StudioProject container, Map issues)
    {
        if (container == null)
            return;

        // No page under packageLabel flags missing images. A local page flags only missing
        // high-res images and skips the checks below.
        ImageItem page = container.findPageByName(packageLabel);
        if (page != null) {

            setProject(page);

            // Flag missing high resolution images
            if (container.isLocalPage(page)) {
                addToMultiMap(packageLabel, "Missing High Resolution Images", issues);
            } else {

                if (container.needsResize(page))
                    addToMultiMap(packageLabel, "Original Image Size has Changed", issues);

                // Show a critical error if image project dir does not
                // exist or image file does not exist
                File sourceFile = null;
                File projectDir = AppSettings.getImageFolderFor(container.getProjectDir());
                if (projectDir.exists()) {
                    // The dir is resolved only if it exists, then checked again. sourceFile stays
                    // null when either check fails.
                    projectDir = FileUtils.resolveDirectory(projectDir);
                    if (projectDir.exists())
                        sourceFile = new File(projectDir, page.getLocalFile().getName());
                }
                if ((sourceFile == null) || !sourceFile.exists()) {
                    addToMultiMap(packageLabel, "Missing Project Images", issues);
                } else {
                    // Load thumb
                    if (getThumbnail() == null) {
                        // The thumbnail is loaded only once the source file is known to exist.
                        loadThumbnail(page, issues);
                    }
                }

                // If photographer item is in order, flag project
                if (hasPhotographerProduct()) {
                    addToMultiMap(packageLabel, "Custom Product(s) in Order", issues);
                }

                // If photographer-defined service is in order, flag project
                if (getAttributes().contains("prodattr-photographer-defined-service-present")) {
                    addToMultiMap(packageLabel, "Custom Service(s) in Order", issues);
                }

                // If custom crop in order, flag owner to review setting
                boolean pause_on_crop = Boolean.valueOf(OrderManagementPrefs.getGlobalPref("pause-customer-cropped-orders")).booleanValue();
                // The pref is read with Boolean.valueOf, so anything but "true" in any case leaves
                // customer crops unflagged.
                if (hasCustomCrop() && pause_on_crop) {
                    addToMultiMap(packageLabel, "There are Customer Defined Crops in Order", issues);
                }

            }

        } else {

            addToMultiMap(packageLabel, "Missing Project Images", issues);

        }

    }

    /** =========================================================================
     * Release thumb
     */
    protected void releaseResources()
    {
        if (thumbnailImage != null)
            thumbnailImage.flush();
        thumbnailImage = null;
        // The crop template goes back to empty. The crop type and mask name are kept.
        setCropTemplate("");
    }


}
