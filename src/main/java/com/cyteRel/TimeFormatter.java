/*
 * Formats millisecond playback times as minutes and two-digit seconds, dropping leftover
 * milliseconds (83999 also gives "1:23").
 */
package com.cyteRel;

final class TimeFormatter {

    /**
     * Milliseconds as "m:ss", for example 83000 as "1:23".
     */
    static String format(int millis) {
        int seconds = millis / 1000;
        return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
    }
}
