/*
 * Holds one public static, mutable threshold whose default is six.
 */
package ads.util;

public class AdsConstants {

	public static int startThreshold = 6;

}
