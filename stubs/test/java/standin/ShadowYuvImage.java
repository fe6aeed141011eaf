/*
 * Encodes a YuvImage to JPEG through ImageIO for JVM tests.
 */
package standin;

import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Stand-in for the device's native JPEG encoder behind YuvImage.compressToJpeg, which Robolectric
 * does not have: turns the NV21 frame's rectangle into RGB and writes it as JPEG with the JDK's
 * ImageIO at the given quality. Tests name it in @Config(shadows = ...).
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage realObject;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        // Reads the bytes as NV21 whatever the format, and checks no argument, where Android also
        // takes YUY2 and throws IllegalArgumentException for a bad rectangle or quality.
        byte[] data = realObject.getYuvData();
        int width = realObject.getWidth();
        int frameSize = width * realObject.getHeight();
        BufferedImage image = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < rectangle.height(); y++) {
            for (int x = 0; x < rectangle.width(); x++) {
                int sx = rectangle.left + x;
                int sy = rectangle.top + y;
                int luma = data[sy * width + sx] & 0xff;
                int vu = frameSize + (sy >> 1) * width + (sx & ~1);
                int v = (data[vu] & 0xff) - 128;
                int u = (data[vu + 1] & 0xff) - 128;
                image.setRGB(x, y, clamp(luma + 1.402 * v) << 16 | clamp(luma - 0.344 * u - 0.714 * v) << 8 | clamp(luma + 1.772 * u));
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (ImageOutputStream output = ImageIO.createImageOutputStream(stream)) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality / 100f);
            writer.setOutput(output);
            writer.write(null, new IIOImage(image, null, null), param);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            writer.dispose();
        }
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, value));
    }
}
