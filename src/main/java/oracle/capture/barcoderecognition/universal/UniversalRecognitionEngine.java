/*
 * Decodes barcodes in an image file for a remote caller, using ZXing restricted to the formats
 * chosen in the configuration. processFile reads the image and decodes it as is. It may then run a
 * timed scale-then-rotate search for Data Matrix and Code 128, and finally decodes rotated copies
 * at angles derived from the configured barcode size. Every pass goes through recognizeImage,
 * which drops short results, turns configured values into patch codes, and collects barcodes in a
 * map keyed by text. Each call registers with IPServerMonitor so the process is not killed
 * mid-job.
 */
package oracle.capture.barcoderecognition.universal;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import oracle.capture.barcoderecognition.IPServerMonitor;
import oracle.capture.barcoderecognition.RSBarcode;
import oracle.capture.barcoderecognition.RSConfig;
import oracle.capture.barcoderecognition.RecognitionService;
import oracle.capture.barcoderecognition.ResourceManager;
import oracle.capture.ipservice.LocalOnlyRMIServerSocketFactory;

/**
 * Opens an image file and tries to find barcodes on the image in common
 * orientations.
 */
public class UniversalRecognitionEngine extends UnicastRemoteObject implements
        RecognitionService, Serializable {

    private static final String ENGINE_NAME = "Universal decoder";
    private static final Logger LOGGER = Logger.getLogger(UniversalRecognitionEngine.class.getName());

    /**
     * Patch codes share this single key, so at most one patch code is returned per file.
     */
    private static final String PATCH_KEY = "PATCH"; // we use this key to store the patch code in the HashMap
    private RSConfig config;
    /**
     * imageFile and patchFound hold per-call state: processFile resets them, and recognizeImage
     * reads them for each result.
     */
    private File imageFile;
    private boolean patchFound;
    private ResourceManager resManager;

    public UniversalRecognitionEngine(int port) throws RemoteException {

        // Exports the object on the given port, passing null as the client socket factory and
        // LocalOnlyRMIServerSocketFactory as the server socket factory.
        super(port, null, new LocalOnlyRMIServerSocketFactory());

    }

    @Override
    public void initialize(RSConfig config) throws RemoteException {

        // processFile and the helpers it calls read config and resManager, so initialize must run
        // before them.
        this.config = config;

        if (config.getClientLocale() != null)
            resManager = new ResourceManager(config.getClientLocale());
        else
            resManager = new ResourceManager();
        LOGGER.log(Level.FINE, resManager.getString("UNIV_INIT"));

    }
    @Override
    public List<RSBarcode> processFile(File file) throws RemoteException {

        try {

            // Paired with remove in the finally block, so the job count falls again even when
            // decoding throws. While the count is above zero, the monitor will not kill the
            // process.
            IPServerMonitor.getInstance().add();

            LOGGER.fine(resManager.getFormattedString("UNIV_BEGIN_DECODE", new Object[] { file.getName() }));
            imageFile = file;
            BufferedImageLuminanceSource source = null;
            // Keyed by barcode text, so a value found by several passes is stored once.
            Map<String, RSBarcode> barcodes = new HashMap<String, RSBarcode>();
            patchFound = false;

            BufferedImage image = null;

            try {
                image = ImageIO.read(file);
                source = new BufferedImageLuminanceSource(image);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, null, ex);
                // Any failure to read or wrap the image reaches the caller as a RemoteException.
                throw new RemoteException(resManager.getString("UNIV_FAILED_READIMAGE"), ex);
            }

            // Unknown symbology ids are dropped, so a configuration holding only unsupported ids
            // ends here with an error.
            List<BarcodeFormat> formats = getPossibleFormats(config.getSymbologies());

            if (formats.isEmpty()) {
                LOGGER.log(Level.SEVERE, null, resManager.getString("UNIV_NO_SYMBOLOGY"));
                throw new RemoteException(resManager.getString("UNIV_NO_SYMBOLOGY"));
            }
            Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);

            OracleMultipleBarcodeReader barcodeReader = new OracleMultipleBarcodeReader(new MultiFormatReader(),
                    config.getMaxBarcodes());
            try {
                LOGGER.fine(resManager.getString("UNIV_DECODE_ORIGINAL"));
                recognizeImage(source, barcodeReader, hints, barcodes);

                // The timed search runs only when the plain pass found nothing and Data Matrix or
                // Code 128 is enabled.
                if ((barcodes.isEmpty()) && (formats.contains(BarcodeFormat.DATA_MATRIX) || 
                    formats.contains(BarcodeFormat.CODE_128))) {

                    // Holds comma-separated ids, which are then cut down to formats already
                    // enabled. For example, ids for Code 128 and QR with only Code 128 enabled
                    // leave just Code 128.
                    String strAdvancedRecognitionSymbologies = System.getenv("ADVANCED_RECOGNITION_SYMBOLOGIES");
                    List<Integer> intSymbologiesList = getAdvancedRecognitionFormatIds(strAdvancedRecognitionSymbologies);
                    List<BarcodeFormat> advancedRecognitionFormats = getPossibleFormats(intSymbologiesList);
                    advancedRecognitionFormats.retainAll(formats);

                    if (!advancedRecognitionFormats.isEmpty())
                        doAdvancedRecognition(image, barcodeReader, barcodes, advancedRecognitionFormats);
                }

                // Rotation passes run even when earlier passes already found barcodes; only the
                // maximum count below stops them early.
                if (source.isRotateSupported()) {

                    // find the angles to rotate the image
                    // rotation angles are represented in radians

                    TreeSet<Double> rotAngles = new TreeSet<Double>();
                    determineRotationAngles(formats, rotAngles);

                    Iterator<Double> it = rotAngles.iterator();
                    while (it.hasNext()) {

                        // check how many barcodes found
                        if ((barcodes.size() >= config.getMaxBarcodes()) && (config.getMaxBarcodes() > 0)) {
                            LOGGER.fine(resManager.getString("UNIV_MAX_REACHED"));
                            break;
                        }

                        // rotate and decode image
                        int rotAngle = (int) Math.round(Math.toDegrees(it.next().doubleValue()));
                        LOGGER.log(Level.INFO,
                                resManager.getFormattedString("UNIV_ROTATE_IMAGE", new Object[] { rotAngle }));
                        LuminanceSource rotSource = source.rotateClockwise(rotAngle);

                        recognizeImage(rotSource, barcodeReader, hints, barcodes);
                    }
                }

            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, null, ex);
                // Any other failure is reported as a RemoteException, including a missing or
                // non-numeric ADVANCED_RECOGNITION_TIMEOUT, which makes parseInt throw.
                throw new RemoteException(resManager.getString("UNIV_FAILED_DECODE"), ex);
            }
            return convert2List(barcodes); // convert a HashMap into an ArrayList which is easier to access

        } finally {
            IPServerMonitor.getInstance().remove();
        }
    }


    private void doAdvancedRecognition(BufferedImage image, OracleMultipleBarcodeReader barcodeReader, Map<String, RSBarcode> barcodes, List<BarcodeFormat> advancedRecognitionFormats) throws Exception {

        // A separate hint map limits these passes to the advanced formats rather than to all
        // enabled ones.
        Map<DecodeHintType, Object> advancedRecognitionHints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        advancedRecognitionHints.put(DecodeHintType.POSSIBLE_FORMATS, advancedRecognitionFormats);
        advancedRecognitionHints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

        // Created at the source size and passed to both searches as the output canvas.
        BufferedImage dest = new BufferedImage(image.getWidth(), image.getHeight(),  BufferedImage.TYPE_INT_ARGB);
        // The limit is in seconds and covers the whole scale-and-rotate search, not each pass.
        int perImagetimeLimitInSeconds = Integer.parseInt(System.getenv("ADVANCED_RECOGNITION_TIMEOUT"));
        LOGGER.log(Level.FINE, "perImagetimeLimitInSeconds: "+perImagetimeLimitInSeconds);

        // The timer thread sets timeOver after the limit. The loops test it only between passes,
        // so a pass already running always finishes.
        Timer timer = new Timer(false, perImagetimeLimitInSeconds*1000);
        timer.start();
        // Try scaling first, from 30% up to the original size.
        tryScale(image, barcodeReader, advancedRecognitionHints, barcodes, dest, timer);
        // Only try rotation if scaling found no barcode.
        if (barcodes.isEmpty()) {
            tryRotate(image, barcodeReader, advancedRecognitionHints, barcodes, dest, timer);
        }
        // Cuts the timer's sleep short when the search ends early; the timer then sets timeOver
        // and exits.
        timer.interrupt(); //in the normal case interrupts the thread and stops
    }




    private void tryScale(BufferedImage image, OracleMultipleBarcodeReader barcodeReader, Map<DecodeHintType, Object> hints, Map<String, RSBarcode> barcodes, BufferedImage dest, Timer timer) throws Exception {
        // Tries 71 scale steps of one percent, from 30% to 100%; e.g. i = 45 gives a factor of
        // 0.45.
        int startScale = 30;
        int endScale = 100;

        for (int i = startScale; !timer.timeOver && i <= endScale; i++) {
            AffineTransform transform = new AffineTransform();
            double scale = (double)i / endScale;
            transform.scale(scale, scale);
            AffineTransformOp op = new AffineTransformOp(transform, AffineTransformOp.TYPE_BILINEAR);
            // Scaling is about the origin into a full-size canvas, so smaller scales leave the
            // image anchored at the top-left.
            dest = op.filter(image, dest);
            recognizeImage(new BufferedImageLuminanceSource(dest), barcodeReader, hints, barcodes);
            // If barcode is found by scaling then exit the method.
            if (!barcodes.isEmpty()) {
                LOGGER.log(Level.FINE, "Read barcode successfully with scale value:" + i);
                return;
            }
        }
    }





    private void tryRotate(BufferedImage image, OracleMultipleBarcodeReader barcodeReader, Map<DecodeHintType, Object> hints, Map<String, RSBarcode> barcodes, BufferedImage dest, Timer timer) throws Exception {
        // Try rotating the image from 0 to 360 degree.
        for (int degree = 0; !timer.timeOver && degree <= 360; degree++) {
            AffineTransform transform = new AffineTransform();
            // Rotates about the image centre, and the result is clipped to dest's size. The loop
            // takes 361 steps, from 0 to 360 degrees inclusive.
            transform.rotate(Math.toRadians(degree), image.getWidth() / 2, image.getHeight() / 2);
            AffineTransformOp op = new AffineTransformOp(transform, AffineTransformOp.TYPE_BILINEAR);
            dest = op.filter(image, dest);
            recognizeImage(new BufferedImageLuminanceSource(dest), barcodeReader, hints, barcodes);
            // If barcode is found by rotation then exit the method.
            if (!barcodes.isEmpty()) {
                LOGGER.log(Level.FINE, "rotation detected barcode with degree: " + degree);
                return;
            }
        }
    }



    @Override
    public String getServiceName() throws RemoteException {
        return ENGINE_NAME;
    }

    @Override
    public void setLogLevel(Level level) throws RemoteException {
        // Sets the level on the class-wide logger, so it affects every instance in this JVM.
        LOGGER.setLevel(level);
    }

    @Override
    public void cleanup() throws RemoteException {
        // nothing to do
    }
    
    /**
     * Turns "3, 5" into [3, 5]. Null gives an empty list, and a non-numeric entry throws
     * NumberFormatException.
     */
    private List<Integer> getAdvancedRecognitionFormatIds(String advancedSymbologies) {
        List<Integer> intSymbologies = new ArrayList<Integer>();
        if (advancedSymbologies != null) {
            String[] strSymbologies = advancedSymbologies.split(",");
            for (int i = 0; i < strSymbologies.length; i++)
                intSymbologies.add(Integer.parseInt(strSymbologies[i].trim()));
        }
        return intSymbologies;
    }

    /**
     * converts the enabled barcodes from Capture to List of ZXing barcode
     * formats
     */
    private List<BarcodeFormat> getPossibleFormats(List<Integer> symbologies) {
        // Keeps the order of the input list and silently skips ids matching none of the five
        // supported types.
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        Iterator<Integer> it = symbologies.iterator();
        while (it.hasNext()) {
            int symbology = it.next().intValue();
            if (symbology == RSBarcode.BARCODE_CODE128.intValue()) {
                formats.add(BarcodeFormat.CODE_128);
                LOGGER.fine(resManager.getString("UNIV_CODE128"));
            } else if (symbology == RSBarcode.BARCODE_CODE39.intValue()) {
                formats.add(BarcodeFormat.CODE_39);
                LOGGER.fine(resManager.getString("UNIV_CODE39"));
            } else if (symbology == RSBarcode.BARCODE_PDF417.intValue()) {
                formats.add(BarcodeFormat.PDF_417);
                LOGGER.fine(resManager.getString("UNIV_PDF417"));
            } else if (symbology == RSBarcode.BARCODE_QRCODE.intValue()) {
                formats.add(BarcodeFormat.QR_CODE);
                LOGGER.fine(resManager.getString("UNIV_QR"));
            } else if (symbology == RSBarcode.BARCODE_DATAMATRIX.intValue()) {
                formats.add(BarcodeFormat.DATA_MATRIX);
                LOGGER.fine(resManager.getString("UNIV_DATAMATRIX"));
            }
        }
        return formats;
    }

    /**
     * determines the angles required for rotation detection of the barcode
     */
    private void determineRotationAngles(List<BarcodeFormat> formats, TreeSet<Double> rotAngles) {

        // barcodes that need orientation detection
        if ((formats.contains(BarcodeFormat.CODE_128) || formats.contains(BarcodeFormat.CODE_39))) {
            // for 1D barcodes the minimum detectable angle is
            // determined by the ratio of height and width of the
            // barcode

            double minHeight, maxWidth;
            // Only the ratio of height to width is used below, so the centimetre conversion leaves
            // the angles unchanged.
            int unit = config.getUnitMeasure();
            if (unit == 0) { // inches
                minHeight = config.getMinHeight(); // in inches
                maxWidth = config.getMaxWidth(); // in inches
            } else { // cms == 1
                minHeight = config.getMinHeight() / 2.54; // inches
                maxWidth = config.getMaxWidth() / 2.54; // inches
            }

            // minimum detectable angle (critical angle)
            double minCriticalAngle = 2 * Math.atan(minHeight / maxWidth);

            // overlap in rotation (in degrees)
            double minOverlapDeg = 2.0; // in degrees
            double minOverlapRad = Math.toRadians(minOverlapDeg); // in radians

            double halfPi = Math.PI / 2;
            // Example: a minimum height of 0.5 and a maximum width of 4 give a critical angle of
            // 2*atan(0.125) ≈ 0.2487 rad. With the 0.0349 rad overlap, the ratio is 1.3570/0.2138
            // ≈ 6.35, so there are 7 rotations.
            int numRotations = (int) Math.ceil((halfPi - minCriticalAngle + minOverlapRad)
                    / (minCriticalAngle - minOverlapRad));

            // Spreads the angles evenly inside the quarter turn, excluding both ends. For 7
            // rotations the step is 90/8 = 11.25 degrees, giving 11.25 up to 78.75 degrees.
            double rotStep = halfPi / (numRotations + 1);
            for (int i = 1; i <= numRotations; i++)
                rotAngles.add(Double.valueOf(i * rotStep));
        }

        // specialized QR code orientation detection
        if (formats.contains(BarcodeFormat.QR_CODE)) {
            // A 20-degree angle is added only when no stored angle passes the distance test. When
            // no 1D format filled the set, the loop has nothing to test, so 20 degrees is always
            // added.
            Iterator<Double> it = rotAngles.iterator();
            boolean isAnglePresent = false;
            while (it.hasNext()) {
                double angle = it.next().doubleValue();
                if (Math.abs(angle - Math.toRadians(45.0)) >= Math.toRadians(5.0)) {
                    isAnglePresent = true;
                    break;
                }
            }

            if (!isAnglePresent)
                rotAngles.add(Double.valueOf(Math.toRadians(20)));
        }

        // rotation by 90 degrees to detect rotated PDF417
        if (formats.contains(BarcodeFormat.PDF_417))
            rotAngles.add(Double.valueOf(Math.toRadians(90)));

    }

    /**
     * method that actually decodes a given image and adds any found barcode
     * to foundItems
     */

    private void recognizeImage(LuminanceSource source, OracleMultipleBarcodeReader barcodeReader,
            Map<DecodeHintType, Object> hints, Map<String, RSBarcode> foundItems) {

        try {
            // HybridBinarizer turns luminance into black and white before decoding.
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

            // When nothing is found, the reader throws NotFoundException, caught below, so an
            // empty pass adds nothing and processing moves on.
            Result[] results = barcodeReader.decodeMultiple(bitmap, hints);

            for (Result result : results) {

                // Null for formats outside the five supported ones; such results are skipped.
                Integer type = zxingTypeToRSType(result.getBarcodeFormat());

                LOGGER.fine(resManager.getFormattedString("UNIV_BARCODEFOUND", new Object[] { result.getText(),
                        result.getBarcodeFormat() }));

                // make sure we did not find less than config.getMinChars()
                // characters
                if ((type != null) && (result.getText().length() >= config.getMinChars())) {
                    RSBarcode rsbc = new RSBarcode();
                    rsbc.setFile(imageFile);
                    String patch = null;

                    // Once a patch code is stored for this file, later results skip the patch test
                    // and are kept as ordinary barcodes.
                    if (!patchFound) {
                        patch = isPatchCode(result.getText());
                    }

                    if (patch == null) {
                        rsbc.setType(zxingTypeToRSType(result.getBarcodeFormat()));
                        rsbc.setText(result.getText());
                        // The first barcode with a given text is kept; later duplicates are
                        // ignored.
                        if (!foundItems.containsKey(rsbc.getText())) {
                            foundItems.put(rsbc.getText(), rsbc);
                        }
                    } else {
                        rsbc.setType(RSBarcode.BARCODE_PATCHCODE); // patch codes are returned as patch
                        rsbc.setText(patch);
                        foundItems.put(PATCH_KEY, rsbc);
                        LOGGER.fine(resManager.getFormattedString("UNIV_TOPATCH", new Object[] { patch }));
                        patchFound = true; // set this true so that we do not re-check
                    }
                }
            }

        } catch (NotFoundException ex) {
            // not found
            if (ex.getMessage() != null)
                LOGGER.log(Level.WARNING, ex.getMessage());
        }
    }

    private String isPatchCode(final String barcode) {
        // Position i of the mapping holds the barcode text for patch type i. A null mapping or one
        // shorter than six entries turns patch detection off.
        String[] mapping = config.getPatchCodeMapping();
        int patch = -1;

        if (barcode != null) {
            if (mapping == null || mapping.length < 6)
                return null;

            // let's see if the barcode matches any of the mappings
            for (int i = 0; i < 6; i++) {
                // The first matching position wins, e.g. a barcode equal to mapping[2] returns
                // "III".
                if (barcode.equals(mapping[i])) {
                    patch = i;
                    break;
                }
            }

            switch (patch) {
            case 0:
                return "I";
            case 1:
                return "II";
            case 2:
                return "III";
            case 3:
                return "IV";
            case 4:
                return "VI";
            case 5:
                return "T";
            default:
                return null;
            }
        }

        // if barcode is null
        return null;

    }

    /**
     * convert a zxing barcode format type to Recognition Service barcode type
     *
     * @param result
     *            barcode format expected
     * @return Recognition Service barcode type or null if there is no match
     */
    private Integer zxingTypeToRSType(BarcodeFormat result) {
        if (result.equals(BarcodeFormat.CODE_128))
            return RSBarcode.BARCODE_CODE128;
        else if (result.equals(BarcodeFormat.CODE_39))
            return RSBarcode.BARCODE_CODE39;
        else if (result.equals(BarcodeFormat.PDF_417))
            return RSBarcode.BARCODE_PDF417;
        else if (result.equals(BarcodeFormat.QR_CODE))
            return RSBarcode.BARCODE_QRCODE;
        else if (result.equals(BarcodeFormat.DATA_MATRIX))
            return RSBarcode.BARCODE_DATAMATRIX;
        else
            return null;
    }

    /**
     * converts a HashMap to a List of barcodes makes it easier to access
     */
    private List<RSBarcode> convert2List(Map<String, RSBarcode> original) {
        // Follows HashMap iteration order, not discovery order; the patch code, if any, appears
        // among the barcodes.
        List<RSBarcode> barcodes = new ArrayList<RSBarcode>();
        Iterator<RSBarcode> it = original.values().iterator();
        while (it.hasNext()) {
            RSBarcode b = it.next();
            barcodes.add(b);
        }
        return barcodes;
    }

    /**
     * Counts down once: run sleeps for the limit, then sets timeOver whether the sleep ended
     * normally or by interrupt.
     */
    class Timer extends Thread {
        volatile Boolean timeOver;
        long timeInMiliSeconds;

        Timer (Boolean timeOver, long timeInMiliSeconds) {
            this.timeOver = timeOver;
            this.timeInMiliSeconds = timeInMiliSeconds;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(timeInMiliSeconds);
            } catch (InterruptedException e) {
            }
            timeOver = true;
        }
    }

}
