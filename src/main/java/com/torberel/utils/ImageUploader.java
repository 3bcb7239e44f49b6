/*
 * Uploads two sizes of one image, low resolution and then thumbnail, to the server's upload.php,
 * and returns the server's text replies joined together. uploadImage drives the order;
 * postImageVersion builds one POST per size, sending the metadata as parameters and the image
 * bytes as the body. If the first upload's reply is the image-limit marker, the thumbnail upload
 * is skipped.
 */
package com.torberel.utils;

import com.torberel.client.webalbum.WebAlbumConfig;
import com.torberel.utils.net.UrlConnector;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Uploads images to site
 */
public class ImageUploader {
   
   /**
    * Sent as the size_type parameter, so the server can tell the two uploads of the same image
    * apart.
    */
   public static String thumbSizeType = "thumb";
   public static String lowResSizeType = "low_res";
   public static String maxImagesReached = "MAX_IMAGES_REACHED";
  
   /**
    * Upload an image to the image site
    * @param image to upload
    * @return response from server
    */
   public static String uploadImage(ImageItem image, String event, String classification) throws IOException {
      
      // The low-res version goes first because its reply decides whether the thumbnail upload
      // happens at all.
      String response = postImageVersion(image, event, classification, image.getLowResImage(), lowResSizeType);
      
      // if error return
      if (maxImagesReached.equals(response)) {
         return response;
      }
      
      // A null reply would otherwise be concatenated as the text "null" in front of the thumbnail
      // reply.
      if (response == null) {
         response = "";
      }
      response = response + postImageVersion(image, event, classification, image.getThumbnail(), thumbSizeType);
      
      return response;  
   }
   
   private static String postImageVersion(ImageItem image, String event, String classification, BufferedImage bufferedImage, String imageType) throws IOException {
      
      // A missing version yields this marker text instead of a request, and it ends up in the
      // combined reply.
      if (bufferedImage == null) {
         return "IMAGE NULL";
      }
      
      String response = null;

      try {
         UrlConnector urlConnector = new UrlConnector();
         urlConnector.setUrl(AppSettings.serverUrl + "upload.php");
         urlConnector.setMethod("POST");
         urlConnector.addParameter("upload", "true");
         // Spaces are turned into '%' before encoding.
         urlConnector.addParameter("wedding", WebAlbumConfig.encodeParam(event.replace(' ', '%')));
         urlConnector.addParameter("classification", WebAlbumConfig.encodeParam(classification.replace(' ', '%')));
         urlConnector.addParameter("image_upload_name", WebAlbumConfig.encodeParam(image.getUploadName().replace(' ', '%')));
         // TODO: currently assume user id of 242
         urlConnector.addParameter("photographer_id", "242");
         urlConnector.addParameter("image_width", String.valueOf(bufferedImage.getWidth()));
         urlConnector.addParameter("image_height", String.valueOf(bufferedImage.getHeight()));
         urlConnector.addParameter("size_type", imageType);
         urlConnector.setContentType("application/octet-stream");
         urlConnector.setBody(ImageScaler.toByteArray(bufferedImage));
         urlConnector.execute();
         InputStream in = urlConnector.getInputStream();
         InputStreamReader inr = new InputStreamReader(in);
         BufferedReader buf = new BufferedReader(inr);
         try {
            String line = buf.readLine();
            while (line != null) {
               System.err.println(line);
               // The marker ends reading immediately and is returned alone, without the lines that
               // came before it.
               if (line.compareTo("MAX_IMAGES_REACHED") == 0) {
                  return line;
               }
               // Lines are joined with no separator, so two reply lines "a" and "b" become "ab".
               response = response == null ? line : response + line;
               line = buf.readLine();
            }
         } finally {
            buf.close();
         }
      } catch (IOException ioe) {
         ioe.printStackTrace();
         // The trace is printed here, and the exception is rethrown so the caller still sees the
         // failure.
         throw ioe;
      }
      return response;
   }
}
