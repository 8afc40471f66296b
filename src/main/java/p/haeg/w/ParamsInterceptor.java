package p.haeg.w;

import java.util.function.Consumer;

/** Handed in by the library's caller: may change the params before they are sent. */
public interface ParamsInterceptor {

    void intercept(AdParams params, Consumer<AdParams> onIntercepted);
}
