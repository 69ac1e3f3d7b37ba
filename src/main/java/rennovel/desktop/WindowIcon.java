package rennovel.desktop;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The one icon the windows and the operating system's taskbar know: scaled from the art carried
 * in the jar. The image is scaled whole to square sizes; large steps go by successive halvings,
 * and only the last step goes to the exact size.
 */
public final class WindowIcon {

    /** The icon's art in the jar. */
    public static final String RESOURCE = "/rennovel/desktop/icon.png";
    /** The sizes produced, largest first. */
    public static final int[] SIZES = {256, 64, 32, 16};

    private WindowIcon() {
    }

    /** The icon at every size, or empty when the art is missing or broken. */
    public static List<BufferedImage> load() {
        byte[] bytes = readResource();
        // Every call reads and scales afresh and returns its own list.
        return bytes == null ? new ArrayList<BufferedImage>() : scaled(bytes);
    }

    /** Scales the PNG passed in to every standard size. Errors give an empty list. */
    public static List<BufferedImage> scaled(byte[] png) {
        List<BufferedImage> icons = new ArrayList<BufferedImage>();
        try {
            BufferedImage source = ImageIO.read(new ByteArrayInputStream(png));
            // ImageIO.read gives null, not an exception, for a format no reader recognises.
            if (source == null) {
                return icons;
            }
            for (int size : SIZES) {
                icons.add(scale(source, size));
            }
        } catch (IOException e) {
            icons.clear();
        } catch (RuntimeException e) {
            icons.clear();
        }
        return icons;
    }

    /**
     * The image in the RGBA stream GLFW takes (top to bottom, red first), with all pixels fetched
     * in a single call.
     */
    public static ByteBuffer rgba(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        // getRGB returns packed default ARGB whatever the image's own type.
        int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
        ByteBuffer buffer = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
        for (int argb : pixels) {
            // R, G, B, A are written as single bytes, so the buffer's byte order has no effect on
            // them.
            buffer.put((byte) (argb >> 16))
                    .put((byte) (argb >> 8))
                    .put((byte) argb)
                    .put((byte) (argb >>> 24));
        }
        // Only the position is rewound; the limit stays at w * h * 4, the whole image.
        buffer.position(0);
        return buffer;
    }

    /** Stamps the icon on a window; the window keeps its own icon when there is no art at all. */
    public static void apply(Window window) {
        List<BufferedImage> icons = load();
        if (!icons.isEmpty()) {
            window.setIconImages(new ArrayList<BufferedImage>(icons));
        }
    }

    /**
     * Stamps the icon on the operating system's taskbar or Dock through java.awt.Taskbar, looked up
     * by reflection. Without art, without that class, or without a taskbar, nothing changes.
     */
    public static void applyTaskbar() {
        try {
            List<BufferedImage> icons = load();
            if (icons.isEmpty()) {
                return;
            }
            // Reflection keeps this class loadable on runtimes that lack java.awt.Taskbar.
            // getTaskbar throws where no taskbar is supported, and the catch below absorbs it.
            Class<?> taskbarClass = Class.forName("java.awt.Taskbar");
            Object taskbar = taskbarClass.getMethod("getTaskbar").invoke(null);
            taskbarClass.getMethod("setIconImage", Image.class).invoke(taskbar, icons.get(0));
        } catch (Throwable ignore) {
            // expected where java.awt.Taskbar or a taskbar is missing
        }
    }

    /** Downsamples in successive ×2 halvings (bilinear) and resamples the last step to the exact size. */
    private static BufferedImage scale(BufferedImage source, int size) {
        BufferedImage current = source;
        // Only the width steers the halvings. Example: 1000 to 256 goes 1000, 500, then bicubic to
        // 256. 1024 to 64 halves to exactly 64 and returns that image.
        while (current.getWidth() / 2 >= size) {
            current = resize(current, current.getWidth() / 2, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        }
        // Only the source itself can have another type; every resize produces TYPE_INT_ARGB.
        if (current.getWidth() == size && current.getHeight() == size
                && current.getType() == BufferedImage.TYPE_INT_ARGB) {
            return current; // already exactly the size asked for
        }
        return resize(current, size, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    }

    private static BufferedImage resize(BufferedImage source, int size, Object interpolation) {
        BufferedImage out = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            // The source is drawn into the full square, so a non-square image is stretched.
            g.drawImage(source, 0, 0, size, size, null);
        } finally {
            g.dispose();
        }
        return out;
    }

    /** The raw bytes of the jar resource; null when it is not there or cannot be read. */
    private static byte[] readResource() {
        InputStream in = WindowIcon.class.getResourceAsStream(RESOURCE);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException ignore) {
            }
        }
    }
}
