package ads.media;

/**
 * One MediaFile of a VAST ad: its url and its size in pixels.
 */
public class MediaFile {
    public String url;
    /**
     * Both are 0 when the attribute is not a whole number.
     */
    public int width;
    public int height;
}
