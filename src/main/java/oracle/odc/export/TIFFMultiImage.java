/*
 * Writes every page of a captured document into one multi-page TIFF file using the Java Image I/O
 * TIFF plugin. exportDocument opens the destination as an image output stream and sets
 * little-endian byte order in the stream metadata. For each page, in order, it reads the page
 * image from the working directory, works out its resolution, adds TIFF tags and appends the page
 * to the write sequence. Bi-tonal pages use CCITT T.6 compression and all others use JPEG. The
 * driver keeps no configuration: its state is an empty array and incoming state is ignored.
 */
package oracle.odc.export;

import com.github.jaiimageio.plugins.tiff.BaselineTIFFTagSet;
import com.github.jaiimageio.plugins.tiff.TIFFDirectory;
import com.github.jaiimageio.plugins.tiff.TIFFField;
import com.github.jaiimageio.plugins.tiff.TIFFImageWriteParam;
import com.github.jaiimageio.plugins.tiff.TIFFTag;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.imageio.IIOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import oracle.odc.commit.CommitEventObject;
import oracle.odc.docconverter.Job;
import oracle.odc.entity.BatchItemEntity;
import oracle.odc.entity.DocumentPageEntity;
import oracle.odc.exception.CommitException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class TIFFMultiImage implements ExportDriver, Serializable
{
   private static final long             serialVersionUID     = 1L;

   private static final ResourceBundle   resources            =
                                                                  ResourceBundle.getBundle("oracle.odc.export.ExportDriverBundle");

   private static final String           DRIVER_NAME          =
                                                                  resources.getString("DRIVER_NAME_TIFF_MULTI");

   /**
    * File extension reported in the driver information, without a dot.
    */
   private static final String           DRIVER_EXTENSION     =
                                                                  "tif";

   /**
    * Written as the Artist tag of every page.
    */
   private static final String           ARTIST_VALUE         =
                                                                  "Oracle WebCenter Enterprise Capture";

   /**
    * Each instance has its own information object, filled by the constructor.
    */
   private ExportDriverInformation       driverInfo           =
                                                                  new ExportDriverInformation();

   public TIFFMultiImage()
   {
      driverInfo.setDriverName(DRIVER_NAME);
      driverInfo.setDriverVersion("12.2.1.4.0");
      driverInfo.setDocumentFileExtension(DRIVER_EXTENSION);
      driverInfo.setMultiPageDocumentSupport(Boolean.TRUE);
   }

   @Override
   public ExportDriverInformation getDriverInformation()
   {
      return driverInfo;
   }

   @Override
   public byte[] getDriverState()
   {
      // Returns an empty array, not null, because there is no configuration to save.
      return new byte[0];
   }

   @Override
   public void initDriverState(byte[] state)
   {
   }

   @Override
   public void validateDriverConfig(byte[] driverConfig)
   {
   }

   @Override
   public void preDocumentExport(CommitEventObject event)
   {
   }

   @Override
   public void exportDocument(CommitEventObject event)
      throws CommitException
   {
      // Takes the jai-imageio TIFF writer, whose stream metadata format and write parameters this
      // driver uses: the JDK has a TIFF writer of its own since Java 9, and the registry's order
      // is not fixed. next() throws NoSuchElementException if no TIFF writer is registered.
      Iterator i =
         ImageIO.getImageWritersByFormatName("tiff");

      ImageWriter myWriter =
         (ImageWriter) i.next();
      while (!myWriter.getClass().getName().startsWith("com.github.jaiimageio.") && i.hasNext())
         myWriter = (ImageWriter) i.next();

      File destFile =
         new File(event.getDocumentFileName());

      // One write-param object is shared by all pages, and its compression type is set again for
      // each page before that page is written.
      TIFFImageWriteParam tiffWriteParam =
         new TIFFImageWriteParam(Locale.US);
      // setCompressionType and setCompressionQuality throw IllegalStateException unless the mode
      // is MODE_EXPLICIT.
      tiffWriteParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);

      List<DocumentPageEntity> pages =
         event.getDocument().getDocumentPages();

      ImageOutputStream ios =
         null;

      try
      {
         ios =
            ImageIO.createImageOutputStream(destFile);
         myWriter.setOutput(ios);

         IIOMetadata streamMeta =
            myWriter.getDefaultStreamMetadata(myWriter.getDefaultWriteParam());

         // The byte order has to be merged into the stream metadata before prepareWriteSequence,
         // which begins the output with that metadata.
         setTIFFStreamByteOrder(streamMeta, ByteOrder.LITTLE_ENDIAN);
         myWriter.prepareWriteSequence(streamMeta);

         // Pages are written in list order, so page order in the TIFF matches the document; an
         // empty list writes no pages.
         for (DocumentPageEntity page : pages)
         {
            ImageInputStream iis =
               null;
            ImageReader imageReader =
               null;

            try
            {
               BatchItemEntity item =
                  page.getBatchItemEntity();

               // Each page image is read from the working directory under its item ID, e.g.
               // /work/batch1/item7.
               String fileName =
                  event.getWorkingDirectory().getCanonicalPath() + File.separator + item.getItemID();

               File source =
                  new File(fileName);

               iis =
                  ImageIO.createImageInputStream(source);

               Iterator<ImageReader> itr =
                  ImageIO.getImageReaders(iis);
               // The first reader that accepts the stream is used; an unrecognized file makes
               // next() throw, which becomes CommitException 1001.
               imageReader =
                  itr.next();
               imageReader.setInput(iis);

               // Only the first image in each source file is read; any further images in that
               // source are not written.
               BufferedImage bi =
                  imageReader.read(0);

               // we want to fall back to a DPI of 96 if the given image doesn't contain its
               // DPI value in the metadata
               float xDPI =
                  0;
               // Zero marks a resolution not yet found in the metadata.
               float yDPI =
                  0;

               Node attr =
                  null;
               Node dim =
                  null;
               try
               {
                  IIOMetadata metadata =
                     imageReader.getImageMetadata(0);
                  // The standard metadata tree holds resolution under a Dimension node; the scan
                  // starts at the tree's first child.
                  dim =
                     metadata.getAsTree("javax_imageio_1.0");
                  dim =
                     dim.getFirstChild();
               }
               catch (IIOException e)
               {
                  System.err.println("Exception occurred " + "while reading image metadata, " + "ignoring and moving forward.");
                  e.printStackTrace();
                  // When metadata cannot be read, dim stays null, the scan below is skipped and
                  // both resolutions become 96.
                  yDPI =
                     96;
                  xDPI =
                     96;
               }

               while (dim != null)
               {

                  // Pixel sizes in the standard format are millimetres per pixel, so DPI is 25.4
                  // divided by the size, rounded. Example: 0.0847 mm gives 25.4 / 0.0847 ≈ 299.9,
                  // rounded to 300.
                  if (dim.getNodeName().equals("Dimension"))
                  {
                     for (Node n =
                        dim.getFirstChild(); n != null; n =
                        n.getNextSibling())
                     {
                        if (n.getNodeName().equals("HorizontalPixelSize"))
                        {

                           NamedNodeMap attribs =
                              n.getAttributes();
                           // The size is read from the first attribute of the node.
                           attr =
                              attribs.item(0);
                           float hps =
                              Float.parseFloat(attr.getNodeValue());
                           xDPI =
                              Math.round(25.4f / hps);
                        }
                        if (n.getNodeName().equals("VerticalPixelSize"))
                        {
                           NamedNodeMap attribs =
                              n.getAttributes();
                           attr =
                              attribs.item(0);
                           float vps =
                              Float.parseFloat(attr.getNodeValue());
                           yDPI =
                              Math.round(25.4f / vps);
                        }
                     }
                     // Leaving at the first Dimension node skips the fallback below, so values
                     // found there are kept as they are.
                     break;
                  }
                  dim =
                     dim.getNextSibling();

                  // A resolution still at zero becomes 96 only on a pass that moves past a node
                  // other than Dimension.
                  if (xDPI == 0)
                  {
                     xDPI =
                        96;
                  }
                  if (yDPI == 0)
                  {
                     yDPI =
                        96;
                  }
               }
               // metadata, not ifd, is what gets attached to the page image below, so the tags
               // added to ifd only reach the file through this object.
               IIOMetadata metadata =
                  myWriter.getDefaultImageMetadata(new ImageTypeSpecifier(bi), myWriter.getDefaultWriteParam());

               TIFFDirectory ifd =
                  TIFFDirectory.createFromMetadata(metadata);

               // Setup Artist value
               TIFFTag artist =
                  BaselineTIFFTagSet.getInstance().getTag(BaselineTIFFTagSet.TAG_ARTIST);

               String[] value =
                  {ARTIST_VALUE};
               TIFFField artistField =
                  new TIFFField(artist, TIFFTag.TIFF_ASCII, 1, value);
               // Adds the Artist tag as one ASCII string.
               ifd.addTIFFField(artistField);

               // Setup PhotoMetricInterpretation value
               TIFFTag tiffTag =
                  BaselineTIFFTagSet.getInstance().getTag(BaselineTIFFTagSet.TAG_PHOTOMETRIC_INTERPRETATION);
               // PhotometricInterpretation is written as the SHORT value 0 on every page, whatever
               // the image's color model.
               TIFFField piField =
                  new TIFFField(tiffTag, TIFFTag.TIFF_SHORT, 1, new char[]
                  {
                     (char)
                        0
                  });

               ifd.addTIFFField(piField);

               // Setup XResolution value
               TIFFTag xResTag =
                  BaselineTIFFTagSet.getInstance().getTag(BaselineTIFFTagSet.TAG_X_RESOLUTION);
               // Resolution is stored as a rational with denominator 1, so 300 DPI becomes 300/1;
               // the cast drops any fraction, but the value is already rounded or 96.
               TIFFField xResField =
                  new TIFFField(xResTag, TIFFTag.TIFF_RATIONAL, 1, new long[][]
                  {
                     {
                        (long)
                           xDPI, 1
                     }
                  });

               ifd.addTIFFField(xResField);

               // Setup YResolution value
               TIFFTag yResTag =
                  BaselineTIFFTagSet.getInstance().getTag(BaselineTIFFTagSet.TAG_Y_RESOLUTION);
               TIFFField yResField =
                  new TIFFField(yResTag, TIFFTag.TIFF_RATIONAL, 1, new long[][]
                  {
                     {
                        (long)
                           yDPI, 1
                     }
                  });

               ifd.addTIFFField(yResField);

               // Setup ResolutionUnit value
               TIFFTag resUnitTag =
                  BaselineTIFFTagSet.getInstance().getTag(BaselineTIFFTagSet.TAG_RESOLUTION_UNIT);
               // ResolutionUnit 2 means inches in the TIFF standard, which matches the DPI values
               // above.
               TIFFField resUnitField =
                  new TIFFField(resUnitTag, TIFFTag.TIFF_SHORT, 1, new char[]
                  {
                     (char)
                        2
                  });
               ifd.addTIFFField(resUnitField);

               // No thumbnails are attached; metadata carries the tags added above.
               IIOImage iioImage =
                  new IIOImage(bi, null, metadata);

               // CCITT T.6 supported only for bi-tonal images
               // use JPEG compression for Grayscale & color

               if (bi.getColorModel().getPixelSize() == 1)
               {
                  // A pixel size of 1 bit marks a bi-tonal image.
                  tiffWriteParam.setCompressionType("CCITT T.6");
               }
               else
               {
                  tiffWriteParam.setCompressionType("JPEG");
                  // JPEG quality on Image I/O's scale of 0.0 to 1.0.
                  tiffWriteParam.setCompressionQuality(0.85f);
               }

               myWriter.writeToSequence(iioImage, tiffWriteParam);

               // Releases resources held by the decoded page image once it has been written.
               bi.flush();
            }
            catch (Exception ex)
            {
               // A failure on any page aborts the whole export with code 1001 and keeps the
               // original cause; the finally blocks still end the write sequence and close the
               // streams.
               throw new CommitException(Integer.valueOf(1001), ex.getMessage(), ex);

            }
            finally
            {
               if (imageReader != null)
               {
                  imageReader.dispose();
               }
               if (iis != null)
               {
                  try
                  {
                     // Each page's input stream is closed before the next page is read.
                     iis.close();
                  }
                  catch (IOException e)
                  {
                     // ignore exceptions during cleanup
                  }
               }
            }
         }

      }
      catch (IOException ex)
      {
         // Failures opening the output or preparing the sequence also map to code 1001, without a
         // cause attached.
         throw new CommitException(Integer.valueOf(1001), ex.getMessage());
      }
      finally
      {
         if (myWriter != null)
         {
            try
            {
               // The sequence is ended first, then the writer is disposed and only after that the
               // output stream is closed; this order lets the writer finish the file before its
               // stream goes away.
               myWriter.endWriteSequence();
            }
            catch (IOException | IllegalStateException e)
            {
               // ignore exceptions during cleanup
            }
            myWriter.dispose();
         }

         if (ios != null)
         {
            try
            {
               ios.close();
            }
            catch (IOException e)
            {
               // ignore exceptions during cleanup
            }
         }
      }
   }

   @Override
   public void postDocumentExport(CommitEventObject event)
   {
   }

   @Override
   public String getFeatureName()
   {
      // This driver reports no feature name and returns null.
      return null;
   }
   
   /**
    * Merges a ByteOrder node into the TIFF plugin's native stream metadata, using
    * byteOrder.toString(), which gives BIG_ENDIAN or LITTLE_ENDIAN.
    */
   protected void setTIFFStreamByteOrder(IIOMetadata streamMeta, ByteOrder byteOrder)
      throws IIOInvalidTreeException
   {
      String metadataFormatName =
         "com_sun_media_imageio_plugins_tiff_stream_1.0";

      Node root =
         new IIOMetadataNode(metadataFormatName);

      IIOMetadataNode byteOrderNode =
         new IIOMetadataNode("ByteOrder");
      root.appendChild(byteOrderNode);

      byteOrderNode.setAttribute("value", byteOrder.toString());

      // mergeTree throws IIOInvalidTreeException if the tree does not fit the named format.
      streamMeta.mergeTree(metadataFormatName, root);
   }

/**
 * The Job-based entry points have empty bodies in this driver.
 */
@Override
public void exportDocument(Job job) throws Exception {
}

@Override
public void cleanup(Job job) {
}
}
