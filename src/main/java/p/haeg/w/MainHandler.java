package p.haeg.w;

import android.os.Handler;
import android.os.Looper;

/** Posts work to the main looper. */
public class MainHandler {

    private static final MainHandler INSTANCE = new MainHandler();

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static MainHandler getInstance() {
        return INSTANCE;
    }

    /** A null callback is allowed and posts nothing. */
    public void post(Runnable callback) {
        if (callback != null) handler.post(callback);
    }
}
