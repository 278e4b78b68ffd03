// A stand-in for javaxt.io.Image (JavaXT, served by no Maven registry): loads an image file, turns it upright
// by its EXIF orientation, resizes it and saves it, with the members the mail editor's image resizing calls.
package javaxt.io;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class Image {

    private final File file;
    private BufferedImage image;

    public Image(File file) {
        this.file = file;
        try {
            image = ImageIO.read(file);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read image " + file, e);
        }
        if (image == null) {
            throw new IllegalArgumentException("Not an image: " + file);
        }
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    /** Turns the image upright according to the EXIF orientation of the file (JPEG), if it has one. */
    public void rotate() {
        int orientation = readExifOrientation(file);
        if (orientation < 2 || orientation > 8) {
            return;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        boolean swap = orientation >= 5;
        BufferedImage out = new BufferedImage(swap ? h : w, swap ? w : h, imageType());
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = image.getRGB(x, y);
                switch (orientation) {
                    case 2: out.setRGB(w - 1 - x, y, rgb); break;
                    case 3: out.setRGB(w - 1 - x, h - 1 - y, rgb); break;
                    case 4: out.setRGB(x, h - 1 - y, rgb); break;
                    case 5: out.setRGB(y, x, rgb); break;
                    case 6: out.setRGB(h - 1 - y, x, rgb); break;
                    case 7: out.setRGB(h - 1 - y, w - 1 - x, rgb); break;
                    default: out.setRGB(y, w - 1 - x, rgb); break;
                }
            }
        }
        image = out;
    }

    public void resize(int width, int height, boolean maintainRatio) {
        if (maintainRatio) {
            double ratio = Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
            width = (int) Math.round(image.getWidth() * ratio);
            height = (int) Math.round(image.getHeight() * ratio);
        }
        width = Math.max(1, width);
        height = Math.max(1, height);
        BufferedImage out = new BufferedImage(width, height, imageType());
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        image = out;
    }

    /** Writes the image in the format named by the file's extension (png if there is none). */
    public void saveAs(File output) {
        String name = output.getName();
        int dot = name.lastIndexOf('.');
        String format = dot < 0 ? "png" : name.substring(dot + 1).toLowerCase();
        if (format.equals("jpeg")) {
            format = "jpg";
        }
        BufferedImage toWrite = image;
        if (format.equals("jpg") && image.getColorModel().hasAlpha()) {
            toWrite = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = toWrite.createGraphics();
            g.drawImage(image, 0, 0, java.awt.Color.WHITE, null);
            g.dispose();
        }
        try {
            if (!ImageIO.write(toWrite, format, output)) {
                throw new IllegalArgumentException("No image writer for " + format);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write image " + output, e);
        }
    }

    private int imageType() {
        return image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
    }

    /** Reads the orientation tag (0x0112) of the EXIF block of a JPEG file; 1 (upright) if there is none. */
    private static int readExifOrientation(File file) {
        try (InputStream in = new FileInputStream(file); DataInputStream data = new DataInputStream(in)) {
            if (data.readUnsignedShort() != 0xFFD8) {
                return 1;
            }
            while (true) {
                int marker = data.readUnsignedShort();
                int length = data.readUnsignedShort();
                if ((marker & 0xFF00) != 0xFF00 || marker == 0xFFDA) {
                    return 1;
                }
                byte[] segment = new byte[length - 2];
                data.readFully(segment);
                if (marker == 0xFFE1 && segment.length > 14 && new String(segment, 0, 4, "ISO-8859-1").equals("Exif")) {
                    int tiff = 6;
                    boolean little = segment[tiff] == 'I';
                    int ifd = tiff + readInt(segment, tiff + 4, little);
                    int entries = readShort(segment, ifd, little);
                    for (int i = 0; i < entries; i++) {
                        int entry = ifd + 2 + i * 12;
                        if (readShort(segment, entry, little) == 0x0112) {
                            return readShort(segment, entry + 8, little);
                        }
                    }
                    return 1;
                }
            }
        } catch (IOException | RuntimeException e) {
            return 1;
        }
    }

    private static int readShort(byte[] b, int pos, boolean little) {
        int b0 = b[pos] & 0xFF, b1 = b[pos + 1] & 0xFF;
        return little ? (b1 << 8) | b0 : (b0 << 8) | b1;
    }

    private static int readInt(byte[] b, int pos, boolean little) {
        return little ? (readShort(b, pos + 2, true) << 16) | readShort(b, pos, true)
                : (readShort(b, pos, false) << 16) | readShort(b, pos + 2, false);
    }
}
