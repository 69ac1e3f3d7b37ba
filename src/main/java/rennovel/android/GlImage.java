package rennovel.android;

/** A decoded image that can be uploaded as a GL 2D texture. */
public interface GlImage {
	int getWidth();

	int getHeight();

	void upload();

	void recycle();
}
