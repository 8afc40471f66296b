package p.haeg.w;

/** Called once with the parsed answer, or the error, and the params that were sent. */
public interface ResponseListener<T> {

    void onResponse(T value, Throwable throwable, AdParams params);
}
