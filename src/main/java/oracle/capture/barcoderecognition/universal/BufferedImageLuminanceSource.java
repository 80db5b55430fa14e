/*
 * Luminance of a BufferedImage for ZXing, able to give a copy turned clockwise by any whole
 * number of degrees. Reading rows, the matrix, cropping and the turns ZXing's readers ask for
 * (90 and 45 degrees counter-clockwise) are left to ZXing's own BufferedImageLuminanceSource.
 */
package oracle.capture.barcoderecognition.universal;

import com.google.zxing.LuminanceSource;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

public class BufferedImageLuminanceSource extends LuminanceSource {

    private final BufferedImage image;
    private final com.google.zxing.client.j2se.BufferedImageLuminanceSource delegate;

    public BufferedImageLuminanceSource(BufferedImage image) {
        super(image.getWidth(), image.getHeight());
        this.image = image;
        this.delegate = new com.google.zxing.client.j2se.BufferedImageLuminanceSource(image);
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        return delegate.getRow(y, row);
    }

    @Override
    public byte[] getMatrix() {
        return delegate.getMatrix();
    }

    @Override
    public boolean isCropSupported() {
        return true;
    }

    @Override
    public LuminanceSource crop(int left, int top, int width, int height) {
        return delegate.crop(left, top, width, height);
    }

    @Override
    public boolean isRotateSupported() {
        return true;
    }

    @Override
    public LuminanceSource rotateCounterClockwise() {
        return delegate.rotateCounterClockwise();
    }

    @Override
    public LuminanceSource rotateCounterClockwise45() {
        return delegate.rotateCounterClockwise45();
    }

    /**
     * The image turned about its centre on a white square canvas as wide as its diagonal, so no
     * corner is cut off.
     */
    public LuminanceSource rotateClockwise(int degrees) {
        int width = image.getWidth();
        int height = image.getHeight();
        int side = (int) Math.ceil(Math.sqrt((double) width * width + (double) height * height));

        BufferedImage rotated = new BufferedImage(side, side, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = rotated.createGraphics();
        try {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, side, side);
            // With the y axis pointing down, a positive angle turns clockwise.
            AffineTransform transform = AffineTransform.getTranslateInstance(side / 2.0, side / 2.0);
            transform.rotate(Math.toRadians(degrees));
            transform.translate(-width / 2.0, -height / 2.0);
            g.drawImage(image, transform, null);
        } finally {
            g.dispose();
        }
        return new com.google.zxing.client.j2se.BufferedImageLuminanceSource(rotated);
    }
}
