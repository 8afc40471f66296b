package p.haeg.w;

import org.json.JSONException;
import org.json.JSONObject;

/** A sample of the ad, or one ad request item; the body is taken from the params when made. */
public class SampleRequest extends SendCallback {

    private final JSONObject body;

    public <T> SampleRequest(boolean showBanner, boolean saveSample, boolean fromWebView, AdParams adParams, Class<T> responseClass, ResponseListener<T> listener) throws JSONException {
        super("sample", adParams, responseClass, listener);
        this.body = adParams.toJson()
                .put("showBanner", showBanner)
                .put("saveSample", saveSample)
                .put("fromWebView", fromWebView);
    }

    @Override
    public JSONObject getBody() {
        return body;
    }
}
