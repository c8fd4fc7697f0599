/*
 * Sorts marker offset strings lexicographically after rewriting "start" as "00:00:00", so "start"
 * comes before "00:00:30"; the constructor argument is ignored.
 */
package ads.core;

import java.util.Comparator;

public class MarkerTimeComparator implements Comparator {
    public MarkerTimeComparator(AdsPlayerView view) {
    }

    public int compare(Object o1, Object o2) {
        String str1 = (String) o1;
        String str2 = (String) o2;
        if (str1.equals("start")) {
            str1 = "00:00:00";
        }
        if (str2.equals("start")) {
            str2 = "00:00:00";
        }
        return str1.compareTo(str2);
    }
}
