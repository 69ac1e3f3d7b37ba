package rennovel.desktop;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/** Image files to RGBA pixels through ImageIO. */
public final class ImageDecoder {

    /** Decoded pixels: a direct buffer, top row first, bytes R G B A. */
    public static final class Image {
        public final int width;
        public final int height;
        public final ByteBuffer rgba;

        Image(int width, int height, ByteBuffer rgba) {
            this.width = width;
            this.height = height;
            this.rgba = rgba;
        }
    }

    private ImageDecoder() {
    }

    /** Null when ImageIO cannot read the bytes. */
    public static Image decode(byte[] data) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            return image == null ? null : new Image(image.getWidth(), image.getHeight(), WindowIcon.rgba(image));
        } catch (IOException e) {
            return null;
        }
    }
}
