package p.haeg.w;

/** The page's timing, carried by params marked as timing. */
public class TimingRequest extends SendCallback {

    public <T> TimingRequest(AdParams adParams, Class<T> responseClass, ResponseListener<T> listener) {
        super("timing", adParams, responseClass, listener);
    }
}
