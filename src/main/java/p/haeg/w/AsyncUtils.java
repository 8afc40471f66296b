package p.haeg.w;

import android.os.Looper;

import com.appharbr.sdk.engine.adformat.AdFormat;

public final class AsyncUtils {

    private AsyncUtils() {
    }

    /** Runs now when called on the main thread, else posts to it. */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MainHandler.getInstance().post(runnable);
        }
    }

    /** True with probability rate: never at 0, always at 1. */
    public static boolean shouldSample(double rate) {
        return Math.random() < rate;
    }

    /** The WebView formats that get samples. */
    public static boolean isSampleFormat(AdFormat adFormat) {
        return adFormat == AdFormat.BANNER || adFormat == AdFormat.INTERSTITIAL;
    }
}
