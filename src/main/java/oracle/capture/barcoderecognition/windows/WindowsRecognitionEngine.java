/*
 * Exposes a barcode decoder as an RMI service that listens only on the local host, turning an
 * image file into a list of RSBarcode results. Callers must run initialize first. It stores the
 * RSConfig, builds the ResourceManager used for every message, and opens the shared CiServer and
 * its reusable ICiImage. Each processFile call converts the input to a temporary BMP through
 * ImageIO, opens that BMP into the shared ICiImage, and runs the 1D, DataMatrix, PDF417 and QR
 * recognizers in that order. Each recognizer is created lazily and then reused. The engine's types
 * are mapped back to RSBarcode codes, and cleanup closes the shared image.
 */
package oracle.capture.barcoderecognition.windows;

import ClearImageJNI.CiException;
import ClearImageJNI.CiServer;
import ClearImageJNI.EBarcodeEncoding;
import ClearImageJNI.EBarcodeType;
import ClearImageJNI.EBoolean;
import ClearImageJNI.FBarcodeType;
import ClearImageJNI.ICiBarcode;
import ClearImageJNI.ICiBarcodePro;
import ClearImageJNI.ICiDataMatrix;
import ClearImageJNI.ICiImage;
import ClearImageJNI.ICiPdf417;
import ClearImageJNI.ICiQR;
import ClearImageJNI.ICiServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import oracle.capture.barcoderecognition.IPServerMonitor;
import oracle.capture.barcoderecognition.RSBarcode;
import oracle.capture.barcoderecognition.RSConfig;
import oracle.capture.barcoderecognition.RecognitionService;
import oracle.capture.barcoderecognition.ResourceManager;
import oracle.capture.ipservice.LocalOnlyRMIServerSocketFactory;

import org.w3c.dom.Node;

/**
 * Recognizer handles, the shared image and the advanced-symbology list are instance state reused
 * across calls, so processFile calls on one instance are serialized.
 */
public class WindowsRecognitionEngine extends UnicastRemoteObject implements
        RecognitionService, Serializable {

    private static final String ENGINE_NAME = "Windows decoder";
    private static final Logger LOGGER = Logger
            .getLogger(WindowsRecognitionEngine.class.getName());

    private RSConfig config;
    private ResourceManager resManager;

    private ICiServer ciServer = null;
    private ICiImage ciImage = null;
    private ICiBarcodePro bcPro;
    private ICiDataMatrix dm;
    private ICiPdf417 pdf417;
    private ICiQR qr;
    // Holds the list of advanced windows engine symbologies
    private List<Integer> advancedWindowsEngineSymbologies = null;

    /**
     * Passing null as the client socket factory keeps the default client sockets, while the server
     * socket factory limits who can connect.
     */
    public WindowsRecognitionEngine(int port) throws RemoteException {
        // Only expose the service on localhost
        super(port, null, new LocalOnlyRMIServerSocketFactory());
    }

    @Override
    public String getServiceName() throws RemoteException {
        return ENGINE_NAME;
    }

    @Override
    public void setLogLevel(Level level) throws RemoteException {
        LOGGER.setLevel(level);
    }

    @Override
    public void initialize(RSConfig config) throws RemoteException {
        this.config = config;
        if (config.getClientLocale() != null) {
            resManager = new ResourceManager(config.getClientLocale());
        } else {
            resManager = new ResourceManager();
        }

        try {
            initCiServer();
        } catch (CiException ex) {
            LOGGER.log(Level.WARNING, null, ex);
            throw new RemoteException(
                    resManager.getString("WIN_INIT_FAILED"),
                    ex);
        }
    }

    @Override
    public synchronized List<RSBarcode> processFile(File file) throws RemoteException {
        try {
            // The add and remove calls are paired through the outer finally, so the monitor's
            // count is balanced even when decoding throws.
            IPServerMonitor.getInstance().add();
            List<RSBarcode> values = new ArrayList<RSBarcode>();
            File bmp = null;
            try {
                bmp = preProcessImage(file);

                List<ICiBarcode> barcodes = processRecognition(bmp);

                for (ICiBarcode barcode : barcodes) {
                    RSBarcode rsbc = new RSBarcode();
                    rsbc.setFile(file);
                    rsbc.setType(inliteTypeToRSType(barcode.getType()));

                    // Patch codes are rewritten: "1" to "4" become "I" to "IV", "5" becomes "VI"
                    // and "T" stays "T". Any other patch text leaves the RSBarcode text unset.
                    if (barcode.getType().equals(EBarcodeType.cibPatch)) {
                        String patchValue = barcode.getText();
                        switch (patchValue) {
                            case "1":
                                rsbc.setText("I");
                                break;
                            case "2":
                                rsbc.setText("II");
                                break;
                            case "3":
                                rsbc.setText("III");
                                break;
                            case "4":
                                rsbc.setText("IV");
                                break;
                            case "5":
                                rsbc.setText("VI");
                                break;
                            case "T":
                                rsbc.setText("T");
                                break;
                        }
                    } else {
                        rsbc.setText(barcode.getText());
                    }
                    values.add(rsbc);
                }
                // The temporary BMP is removed once every result has been copied into RSBarcode
                // objects.
                bmp.delete();
            } catch (Exception ex) {
                Logger.getLogger(WindowsRecognitionEngine.class.getName()).log(Level.SEVERE, null, ex);
                if (bmp != null) {
                    bmp.delete();
                }
                throw new RemoteException(resManager.getString("WIN_DECODE_FAILED"), ex);
            }
            return values;
        } finally {
            IPServerMonitor.getInstance().remove();
        }
    }

    @Override
    public void cleanup() throws RemoteException {
        try {
            closeCiServer();
        } catch (CiException ex) {
            LOGGER.severe(ex.getMessage());
        }
    }

    /**
     * Preprocess image: Input file -> Load file -> Write as BMP
     *
     * @param inputFile
     * @return
     * @throws Exception
     */
    private File preProcessImage(File inputFile) throws Exception {
        File bmpFile = null;
        try {
            LOGGER.log(Level.FINEST, "preProcessImage start");
            LOGGER.log(Level.FINEST, "Temporary directory being used : " + System.getProperty("java.io.tmpdir"));
            bmpFile = File.createTempFile("rec", ".bmp", inputFile.getParentFile());
            LOGGER.log(Level.FINEST, "Created temp file : " + bmpFile.getAbsolutePath());
            ImageData imageData = readImage(inputFile);
            LOGGER.log(Level.FINEST, "readImage : " + inputFile.getAbsolutePath());
            writeImage(bmpFile, imageData.image, imageData.imageioMetadata);
            LOGGER.log(Level.FINEST, "writeImage : " + bmpFile.getAbsolutePath());
            LOGGER.fine(resManager.getString("WIN_IMAGE_OPENED"));
            LOGGER.log(Level.FINEST, "preProcessImage end");
            return bmpFile;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, resManager.getString("WIN_IMAGEOPEN_FAILED"), ex);
            if (bmpFile != null) {
                bmpFile.delete();
                bmpFile = null;
            }

            throw ex;
        }
    }

    /**
     * Read file and return buffered image.
     *
     * @param file
     * @return
     * @throws Exception INPUT ERROR
     */
    private ImageData readImage(File file) throws Exception {

        ImageInputStream stream = null;
        ImageData imageData = new ImageData();
        try {
            //read image from input file
            stream = ImageIO.createImageInputStream(file);
            Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
            // No reader means the file format is unsupported, which is reported with a localized
            // message instead of a null reader.
            if (!readers.hasNext()) {
                LOGGER.log(Level.WARNING, resManager.getString("WIN_NO_READER"));
                throw new Exception(resManager.getString("WIN_NO_READER"));
            }
            ImageReader reader = readers.next();
            reader.setInput(stream);

            IIOMetadata meta = reader.getImageMetadata(0);

            imageData.imageioMetadata = meta.getAsTree("javax_imageio_1.0");
            imageData.image = reader.read(0);
            reader.dispose();
        } finally {
            if (stream != null) {
                stream.close();
            }
        }

        return imageData;
    }

    /**
     * Write BufferedImage as BMP with imageioMetadata
     *
     * @param outputFile
     * @param image
     * @param newMetadata
     * @throws IOException INPUT ERROR
     */
    private void writeImage(File outputFile, BufferedImage image, Node newMetadata)
            throws IOException {
        String extension = "bmp";

        // The type specifier is derived from the image itself so the writer's default metadata
        // matches its color model and layout.
        ImageTypeSpecifier imageType = ImageTypeSpecifier.createFromRenderedImage(image);
        ImageOutputStream stream = null;
        try {

            //write image to file
            Iterator<ImageWriter> writers = ImageIO.getImageWritersBySuffix(extension);
            while (writers.hasNext()) {
                ImageWriter writer = writers.next();
                ImageWriteParam writeParam = writer.getDefaultWriteParam();
                IIOMetadata imageMetadata = writer.getDefaultImageMetadata(imageType, writeParam);
                // mergeTree needs writable metadata that understands the standard format, so
                // metadata is merged only when both checks pass.
                if (imageMetadata.isStandardMetadataFormatSupported() && !imageMetadata.isReadOnly()) {
                    if (newMetadata != null) {
                        imageMetadata.mergeTree("javax_imageio_1.0", newMetadata);
                    }
                }

                // Thumbnails are passed as null, so only the image and its merged metadata are
                // written.
                IIOImage imageWithMetadata = new IIOImage(image, null, imageMetadata);
                stream = ImageIO.createImageOutputStream(outputFile);
                writer.setOutput(stream);
                writer.write(null, imageWithMetadata, writeParam);
                writer.dispose();
                break;
            }
        } finally {
            if (stream != null) {
                stream.close();
            }

        }
    }

    /**
     * Init Inliteresearch recognition engine
     *
     * @throws CiException
     */
    private void initCiServer() throws CiException {
        CiServer objCi = new CiServer();
        ciServer = objCi.getICiServer();
        ciServer.OpenServerUser("YOUR_LICENSE_USER", "YOUR_LICENSE_KEY", "");
        ciImage = ciServer.CreateImage();
        LOGGER.log(Level.FINE, resManager.getString("WIN_INIT"),
                new Object[]{ciServer.getVerMajor(), ciServer.getVerMinor(), ciServer.getVerRelease()});
    }

    /**
     * Close CiServer
     *
     * @throws CiException
     */
    private void closeCiServer() throws CiException {
        if (ciImage != null && ciImage.getIsValid() == EBoolean.ciTrue) {
            ciImage.Close();
        }
    }

    /**
     * 1D barcode recognition
     *
     * @param found
     * @throws CiException
     */
    private void recognize1D(List<ICiBarcode> found) throws CiException {
        FBarcodeType[] types1D = get1DSymbologies(config.getSymbologies());
        FBarcodeType[] advancedTypes1D = null;
        if (advancedWindowsEngineSymbologies != null) {
            // advancedTypes1D stays null when no advanced list exists, and the null check is
            // evaluated before its length is read.
            advancedTypes1D = get1DSymbologies(advancedWindowsEngineSymbologies);
        }
        if (types1D.length > 0 || config.getAutoDetectBarcodes()) {
            // Auto-detect, type and checksum options are applied only when bcPro is first created,
            // so config values seen by the first call stay in force for later files.
            if (bcPro == null) {
                bcPro = ciServer.CreateBarcodePro();
                if (config.getAutoDetectBarcodes()) {
                    bcPro.setAutoDetect1D(EBoolean.ciTrue);
                } else {
                    bcPro.setAutoDetect1D(EBoolean.ciFalse);
                }

                if (types1D.length > 0) {
                    bcPro.setType(new FBarcodeType(types1D));
                }

                if (config.getValidateCheckSum()) {
                    bcPro.setValidateOptChecksum(EBoolean.ciTrue);
                }
            }

            // The recognizer is rebound to the shared image each time, because the image now holds
            // the newly opened BMP.
            bcPro.setImage(ciImage);

            // Advanced encodings are switched on only when the advanced list contains at least one
            // 1D symbology. For example, a list holding only the DataMatrix code yields an empty
            // advancedTypes1D and leaves 1D untouched.
            if (advancedWindowsEngineSymbologies != null && advancedTypes1D.length > 0) {
                LOGGER.log(Level.INFO, resManager.getFormattedString("WIN_ADVANCED_MODE_ENABLED", new Object[]{"1D barcode"}));
                bcPro.setEncodings(EBarcodeEncoding.fromInt(103));
            }

            // Find returns the barcode count, and the collection is read with indices 1 through n,
            // so a result of 0 adds nothing.
            int n = bcPro.Find(0);
            for (int i = 1; i <= n; i++) {
                ICiBarcode barcode = bcPro.getBarcodes().getItem(i);
                found.add(barcode);
                LOGGER.log(Level.INFO, resManager.getFormattedString("WIN_1DBAR",
                        new Object[]{barcode.getText(), barcode.getType()}));
            }
        }
    }

    /**
     * Datamatrix
     *
     * @param found
     * @throws CiException
     */
    private void recognizeDataMatrix(List<ICiBarcode> found) throws CiException {
        if (isSymbologySelected(config.getSymbologies(), RSBarcode.BARCODE_DATAMATRIX)) {
            if (dm == null) {
                dm = ciServer.CreateDataMatrix();
            }

            dm.setImage(ciImage);

            // Advanced encodings are enabled only if DataMatrix is listed in both the configured
            // and the advanced symbologies.
            if (advancedWindowsEngineSymbologies != null && isSymbologySelected(advancedWindowsEngineSymbologies, RSBarcode.BARCODE_DATAMATRIX)) {
                LOGGER.log(Level.INFO, resManager.getFormattedString("WIN_ADVANCED_MODE_ENABLED", new Object[]{"Data Matrix"}));
                dm.setEncodings(EBarcodeEncoding.fromInt(103));
            }

            int n = dm.Find(0);
            for (int i = 1; i <= n; i++) {
                ICiBarcode barcode = dm.getBarcodes().getItem(i);
                found.add(barcode);
                LOGGER.log(Level.FINE, resManager.getFormattedString("WIN_DATAMATRIX", new Object[]{barcode.getText()}));
            }
        }

    }

    /**
     * PDF417
     *
     * @param found
     * @throws CiException
     */
    private void recognizePDF417(List<ICiBarcode> found) throws CiException {
        if (isSymbologySelected(config.getSymbologies(), RSBarcode.BARCODE_PDF417)) {
            if (pdf417 == null) {
                pdf417 = ciServer.CreatePdf417();
            }
            pdf417.setImage(ciImage);

            // Advanced encodings apply only when PDF417 also appears in the environment-supplied
            // list.
            if (advancedWindowsEngineSymbologies != null && isSymbologySelected(advancedWindowsEngineSymbologies, RSBarcode.BARCODE_PDF417)) {
                LOGGER.log(Level.INFO, resManager.getFormattedString("WIN_ADVANCED_MODE_ENABLED", new Object[]{"PDF417"}));
                pdf417.setEncodings(EBarcodeEncoding.fromInt(103));
            }

            int n = pdf417.Find(0);
            for (int i = 1; i <= n; i++) {
                ICiBarcode barcode = pdf417.getBarcodes().getItem(i);
                found.add(barcode);
                LOGGER.log(Level.FINE, resManager.getFormattedString("WIN_PDF417", new Object[]{barcode.getText()}));
            }
        }

    }

    /**
     * QR
     *
     * @param found
     * @throws CiException
     */
    private void recognizeQR(List<ICiBarcode> found) throws CiException {
        if (isSymbologySelected(config.getSymbologies(), RSBarcode.BARCODE_QRCODE)) {
            if (qr == null) {
                qr = ciServer.CreateQR();
            }
            qr.setImage(ciImage);

            // Advanced encodings apply only when QR also appears in the environment-supplied list.
            if (advancedWindowsEngineSymbologies != null && isSymbologySelected(advancedWindowsEngineSymbologies, RSBarcode.BARCODE_QRCODE)) {
                LOGGER.log(Level.INFO, resManager.getFormattedString("WIN_ADVANCED_MODE_ENABLED", new Object[]{"QR Code"}));
                qr.setEncodings(EBarcodeEncoding.fromInt(103));
            }

            int n = qr.Find(0);
            for (int i = 1; i <= n; i++) {
                ICiBarcode barcode = qr.getBarcodes().getItem(i);
                found.add(barcode);
                LOGGER.log(Level.FINE, resManager.getFormattedString("WIN_QR", new Object[]{barcode.getText()}));
            }
        }
    }

    /**
     * Process image for recognition using CiServer
     *
     * @param bmpFile
     * @return barcodes found by the 1D, DataMatrix, PDF417 and QR recognizers
     * @throws Exception
     */
    private List<ICiBarcode> processRecognition(File bmpFile) throws Exception {

        List<ICiBarcode> found = new ArrayList<ICiBarcode>();

        LOGGER.log(Level.INFO, "OpenFromFileBMP :" + bmpFile.getAbsolutePath());
        // Open image
        if (!ciImage.OpenFromFileBMP(bmpFile.getAbsolutePath())) {
            LOGGER.log(Level.WARNING, resManager.getFormattedString("WIN_ERROR_OPEN_BITMAP", new Object[]{bmpFile.getAbsolutePath()}));
            throw new Exception(resManager.getFormattedString("WIN_ERROR_OPEN_BITMAP", new Object[]{bmpFile.getAbsolutePath()}));
        }

        // The variable is read on every call, so changing the process environment affects each
        // decode. A non-numeric entry throws NumberFormatException, which processFile turns into a
        // RemoteException.
        String strAdvancedWindowsEngineSymbologies = System.getenv("ADVANCED_WINDOWS_ENGINE_SYMBOLOGIES");

        advancedWindowsEngineSymbologies = getAdvancedWindowsEngineSymbologyIds(strAdvancedWindowsEngineSymbologies);
        if (advancedWindowsEngineSymbologies != null) {
            LOGGER.log(Level.INFO, "Advanced Windows Engine Symbologies :" + advancedWindowsEngineSymbologies);
        }

        // 1D
        recognize1D(found);

        // Data Matrix
        recognizeDataMatrix(found);

        // PDF417
        recognizePDF417(found);

        // QR
        recognizeQR(found);


        return found;
    }

    /**
     * s is an int, so the Integer argument is unboxed and compared by value: symbologies [3, 7]
     * with symbology 7 returns true. An empty list returns false.
     */
    private boolean isSymbologySelected(List<Integer> symbologies, Integer symbology) {
        Iterator<Integer> it = symbologies.iterator();
        boolean found = false;
        while (it.hasNext()) {
            int s = it.next();
            if (s == symbology) {
                found = true;
                break;
            }
        }
        return found;

    }

    /**
     * Convert Symbologies list to Inliteresearch 1D barcode types
     *
     * @param symbologies
     * @return
     */
    private FBarcodeType[] get1DSymbologies(List<Integer> symbologies) {
        Iterator<Integer> it = symbologies.iterator();
        List<FBarcodeType> types = new ArrayList<FBarcodeType>();

        while (it.hasNext()) {
            int symbology = it.next();
            if (symbology == RSBarcode.BARCODE_AIRLINE25) {
                types.add(FBarcodeType.cibfAirline2of5);
            } else if (symbology == RSBarcode.BARCODE_CODE128) {
                types.add(FBarcodeType.cibfCode128);
            } else if (symbology == RSBarcode.BARCODE_CODE32) {
                types.add(FBarcodeType.cibfCode32);
            } else if (symbology == RSBarcode.BARCODE_CODE39) {
                types.add(FBarcodeType.cibfCode39);
            } else if (symbology == RSBarcode.BARCODE_CODE93) {
                types.add(FBarcodeType.cibfCode93);
            } else if (symbology == RSBarcode.BARCODE_CODEABAR) {
                types.add(FBarcodeType.cibfCodabar);
            } else if (symbology == RSBarcode.BARCODE_DATALOGIC25) {
                types.add(FBarcodeType.cibfDatalogic2of5);
            } else if (symbology == RSBarcode.BARCODE_EAN13) {
                types.add(FBarcodeType.cibfEan13);
            } else if (symbology == RSBarcode.BARCODE_EAN8) {
                types.add(FBarcodeType.cibfEan8);
            } else if (symbology == RSBarcode.BARCODE_INDUSTRIAL25) {
                types.add(FBarcodeType.cibfIndustrial2of5);
            } else if (symbology == RSBarcode.BARCODE_INTERLEAVED25) {
                types.add(FBarcodeType.cibfInterleaved2of5);
            } else if (symbology == RSBarcode.BARCODE_ISBNADDON2) {
                types.add(FBarcodeType.cibfAddon2);
            } else if (symbology == RSBarcode.BARCODE_ISBNADDON5) {
                types.add(FBarcodeType.cibfAddon5);
            } else if (symbology == RSBarcode.BARCODE_MATRIX25) {
                types.add(FBarcodeType.cibfMatrix2of5);
            } else if (symbology == RSBarcode.BARCODE_PATCHCODE) {
                types.add(FBarcodeType.cibfPatch);
            } else if (symbology == RSBarcode.BARCODE_POSTNETPLANET) {
                types.add(FBarcodeType.cibfPostnet);
            } else if (symbology == RSBarcode.BARCODE_UCCEAN128) {
                types.add(FBarcodeType.cibfUcc128);
            } else if (symbology == RSBarcode.BARCODE_UPCA) {
                types.add(FBarcodeType.cibfUpca);
            } else if (symbology == RSBarcode.BARCODE_UPCE) {
                types.add(FBarcodeType.cibfUpce);
            }
        }
        return types.toArray(new FBarcodeType[]{});
    }

    /**
     * Returns -1 for any engine type not in this chain, and processFile stores that value as the
     * barcode type unchanged.
     */
    private int inliteTypeToRSType(EBarcodeType type) {
        int rsType;
        if (type.equals(EBarcodeType.cibAirline2of5)) {
            rsType = RSBarcode.BARCODE_AIRLINE25;
        } else if (type.equals(EBarcodeType.cibCode128)) {
            rsType = RSBarcode.BARCODE_CODE128;
        } else if (type.equals(EBarcodeType.cibCode32)) {
            rsType = RSBarcode.BARCODE_CODE32;
        } else if (type.equals(EBarcodeType.cibCode39)) {
            rsType = RSBarcode.BARCODE_CODE39;
        } else if (type.equals(EBarcodeType.cibCode93)) {
            rsType = RSBarcode.BARCODE_CODE93;
        } else if (type.equals(EBarcodeType.cibCodabar)) {
            rsType = RSBarcode.BARCODE_CODEABAR;
        } else if (type.equals(EBarcodeType.cibDatalogic2of5)) {
            rsType = RSBarcode.BARCODE_DATALOGIC25;
        } else if (type.equals(EBarcodeType.cibEan13)) {
            rsType = RSBarcode.BARCODE_EAN13;
        } else if (type.equals(EBarcodeType.cibEan8)) {
            rsType = RSBarcode.BARCODE_EAN8;
        } else if (type.equals(EBarcodeType.cibIndustrial2of5)) {
            rsType = RSBarcode.BARCODE_INDUSTRIAL25;
        } else if (type.equals(EBarcodeType.cibInterleaved2of5)) {
            rsType = RSBarcode.BARCODE_INTERLEAVED25;
        } else if (type.equals(EBarcodeType.cibAddon2)) {
            rsType = RSBarcode.BARCODE_ISBNADDON2;
        } else if (type.equals(EBarcodeType.cibAddon5)) {
            rsType = RSBarcode.BARCODE_ISBNADDON5;
        } else if (type.equals(EBarcodeType.cibMatrix2of5)) {
            rsType = RSBarcode.BARCODE_MATRIX25;
        } else if (type.equals(EBarcodeType.cibPatch)) {
            rsType = RSBarcode.BARCODE_PATCHCODE;
        } else if (type.equals(EBarcodeType.cibPostnet)) {
            rsType = RSBarcode.BARCODE_POSTNETPLANET;
        } else if (type.equals(EBarcodeType.cibUcc128)) {
            rsType = RSBarcode.BARCODE_UCCEAN128;
        } else if (type.equals(EBarcodeType.cibUpca)) {
            rsType = RSBarcode.BARCODE_UPCA;
        } else if (type.equals(EBarcodeType.cibUpce)) {
            rsType = RSBarcode.BARCODE_UPCE;
        } else {
            rsType = -1;
        }

        return rsType;
    }

    /**
     * Carries the decoded first page and its standard metadata tree from readImage to writeImage.
     */
    private class ImageData {

        Node imageioMetadata;
        BufferedImage image;

        public ImageData() {
        }

        public ImageData(Node metaData, BufferedImage image) {
            this.imageioMetadata = metaData;
            this.image = image;
        }
    }

    /**
     * Splits on commas and trims each entry, so " 3, 7" gives [3, 7]. Null or "" gives null, which
     * turns off every advanced branch. A trailing comma is dropped by split, so "3," gives [3]. An
     * empty middle entry, as in "3,,7", makes parseInt throw.
     */
    private List<Integer> getAdvancedWindowsEngineSymbologyIds(String advancedSymbologies) {

        List<Integer> intSymbologies = null;

        if (advancedSymbologies != null && !advancedSymbologies.isEmpty()) {
            intSymbologies = new ArrayList<Integer>();
            String[] strSymbologies = advancedSymbologies.split(",");
            for (int i = 0; i < strSymbologies.length; i++) {
                intSymbologies.add(Integer.parseInt(strSymbologies[i].trim()));
            }
        }
        return intSymbologies;

    }
}
