package app.music.classic;

/**
 * Formats a position or duration in milliseconds as m:ss, or h:mm:ss from one hour on.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(int millis) {
        int seconds = millis < 0 ? 0 : millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return hours + ":" + twoDigits(minutes) + ":" + twoDigits(seconds % 60);
        }
        return minutes + ":" + twoDigits(seconds % 60);
    }

    private static String twoDigits(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }
}
