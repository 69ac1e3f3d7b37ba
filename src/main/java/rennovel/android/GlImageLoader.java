package rennovel.android;

/** Loads images for GL textures. */
public interface GlImageLoader {
	/** Decodes the named image. */
	GlImage load(String filename);
}
