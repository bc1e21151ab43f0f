/*
 * Formats play positions as minutes and zero-padded seconds, e.g. 65432 ms gives 1:05.
 */
package maher.albaqara.mp3;

public final class TimeFormat {
    private TimeFormat() {
    }

    // Milliseconds as m:ss
    public static String format(int millis) {
        int seconds = millis / 1000;
        return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
    }
}
