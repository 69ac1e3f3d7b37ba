/*
 * Turns asset paths into GlImage objects for the renderer: bytes are read and decoded to RGBA at
 * load time, and the pixels go to the currently bound texture only when the renderer calls upload.
 */
package rennovel.desktop.host;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;

import rennovel.android.GlImage;
import rennovel.android.GlImageLoader;
import rennovel.core.Assets;
import rennovel.desktop.ImageDecoder;

/** Lataa assettien kuvat ImageDecoderilla ja lähettää ne GL-tekstuureiksi. */
final class ImageIoLoader implements GlImageLoader {

    private final Assets assets;

    ImageIoLoader(Assets assets) {
        this.assets = assets;
    }

    @Override
    public GlImage load(String path) {
        byte[] data = assets.readBytes(path);
        if (data == null) return null;
        final ImageDecoder.Image img = ImageDecoder.decode(data);
        if (img == null) return null;
        return new GlImage() {
            // Held in a field so recycle can drop the pixel data while the width and height stay
            // readable.
            private ByteBuffer pixels = img.rgba;

            @Override public int getWidth() { return img.width; }
            @Override public int getHeight() { return img.height; }

            @Override
            public void upload() {
                GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);   // rivit tiiviisti, ei rivipaddingia
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, img.width, img.height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
            }

            @Override
            public void recycle() {
                pixels = null;
            }
        };
    }
}
