/*
 * Finds several barcodes on one image with a single-barcode ZXing reader: it decodes the whole
 * image, then decodes the parts left of, above, right of and below each barcode found, down to a
 * fixed depth. Barcodes with a text already found are not added again. The search stops once the
 * maximum number of barcodes is reached, when that maximum is above 0.
 */
package oracle.capture.barcoderecognition.universal;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OracleMultipleBarcodeReader {

    /**
     * Parts of the image narrower or lower than this, in pixels, are not searched.
     */
    private static final int MIN_DIMENSION_TO_RECUR = 100;

    /**
     * How many times a part of a part is searched again.
     */
    private static final int MAX_DEPTH = 4;

    private final Reader delegate;
    private final int maxBarcodes;

    /**
     * @param delegate reader that decodes one barcode
     * @param maxBarcodes most barcodes to return; 0 or less means no limit
     */
    public OracleMultipleBarcodeReader(Reader delegate, int maxBarcodes) {
        this.delegate = delegate;
        this.maxBarcodes = maxBarcodes;
    }

    /**
     * @return the barcodes found, in the order found
     * @throws NotFoundException if no barcode is found
     */
    public Result[] decodeMultiple(BinaryBitmap image, Map<DecodeHintType, ?> hints) throws NotFoundException {
        List<Result> results = new ArrayList<Result>();
        decodePart(image, hints, results, 0);
        if (results.isEmpty()) {
            throw NotFoundException.getNotFoundInstance();
        }
        return results.toArray(new Result[results.size()]);
    }

    private boolean maxReached(List<Result> results) {
        return maxBarcodes > 0 && results.size() >= maxBarcodes;
    }

    private void decodePart(BinaryBitmap image, Map<DecodeHintType, ?> hints, List<Result> results,
            int depth) {
        if (depth > MAX_DEPTH || maxReached(results)) {
            return;
        }

        Result result;
        try {
            result = delegate.decode(image, hints);
        } catch (ReaderException ex) {
            return;
        }

        boolean known = false;
        for (Result found : results) {
            if (found.getText().equals(result.getText())) {
                known = true;
                break;
            }
        }
        if (!known) {
            results.add(result);
        }

        ResultPoint[] points = result.getResultPoints();
        if (points == null || points.length == 0) {
            return;
        }

        // Bounding box of the barcode in this part's coordinates.
        int width = image.getWidth();
        int height = image.getHeight();
        float minX = width;
        float minY = height;
        float maxX = 0.0f;
        float maxY = 0.0f;
        for (ResultPoint point : points) {
            if (point == null) {
                continue;
            }
            minX = Math.min(minX, point.getX());
            minY = Math.min(minY, point.getY());
            maxX = Math.max(maxX, point.getX());
            maxY = Math.max(maxY, point.getY());
        }

        // left
        if (minX > MIN_DIMENSION_TO_RECUR) {
            decodePart(image.crop(0, 0, (int) minX, height), hints, results, depth + 1);
        }
        // above
        if (minY > MIN_DIMENSION_TO_RECUR) {
            decodePart(image.crop(0, 0, width, (int) minY), hints, results, depth + 1);
        }
        // right
        if (maxX < width - MIN_DIMENSION_TO_RECUR) {
            decodePart(image.crop((int) maxX, 0, width - (int) maxX, height), hints, results, depth + 1);
        }
        // below
        if (maxY < height - MIN_DIMENSION_TO_RECUR) {
            decodePart(image.crop(0, (int) maxY, width, height - (int) maxY), hints, results, depth + 1);
        }
    }
}
