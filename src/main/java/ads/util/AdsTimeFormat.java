package ads.util;

import java.util.Locale;

/**
 * Whole seconds as "HH:MM:SS", the form of the ad offsets.
 */
public class AdsTimeFormat {

    /**
     * 3725 gives 01:02:05; hours do not wrap, so 360000 gives 100:00:00.
     */
    public static String format(int seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static String formatSeconds(int seconds) {
        return format(seconds);
    }
}
