// Part of the stand-in host: stands in for Minecraft NativeImage: an image in memory (ARGB pixels), read from PNG bytes.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public class class_1011 implements AutoCloseable {
    private final class_1012 format;
    private final int width;
    private final int height;
    /**
     * Pixels are kept in a plain Java int array and useStb is ignored, whereas the game's
     * NativeImage allocates native memory for them.
     */
    private final int[] pixels;

    public class_1011(class_1012 format, int width, int height, boolean useStb) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static class_1011 method_49277(byte[] bytes) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null) throw new IOException("Not a PNG image");
        class_1011 result = new class_1011(class_1012.field_4997, image.getWidth(), image.getHeight(), true);
        image.getRGB(0, 0, result.width, result.height, result.pixels, 0, result.width);
        return result;
    }

    public static class_1011 method_4309(java.io.InputStream stream) throws IOException { return method_49277(stream.readAllBytes()); }

    public class_1012 method_4318() { return format; }
    public int method_4307() { return width; }
    public int method_4323() { return height; }

    public int method_61940(int x, int y) { return pixels[index(x, y)]; }
    public void method_61941(int x, int y, int argb) { pixels[index(x, y)] = argb; }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
        return y * width + x;
    }

    /**
     * Closing frees nothing in this stub, unlike the game's NativeImage, which releases its native
     * pixel memory.
     */
    @Override public void close() { }

    /** Format: the pixel layout. */
    public enum class_1012 { field_4997 }
}
