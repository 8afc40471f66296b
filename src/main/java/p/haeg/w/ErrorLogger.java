/*
 * Logs exceptions at error level under WebAdSession; a null message prints as null.
 */
package p.haeg.w;

import android.util.Log;

public final class ErrorLogger {

    private static final String TAG = "WebAdSession";

    private ErrorLogger() {
    }

    public static void log(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
