package p.haeg.w;

import org.json.JSONException;
import org.json.JSONObject;

/** The session params as they are when made, with the delay. */
public class TimeoutRequest extends SendCallback {

    private final long delay;

    public TimeoutRequest(long delay, AdParams adParams) {
        super("timeout", new AdParams(adParams, adParams.getMetadata()), null, null);
        this.delay = delay;
    }

    @Override
    public JSONObject getBody() throws JSONException {
        return super.getBody().put("delay", delay);
    }
}
