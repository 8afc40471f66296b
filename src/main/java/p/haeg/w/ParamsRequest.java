package p.haeg.w;

import org.json.JSONException;
import org.json.JSONObject;

/** The ad start's params; the body is taken from the params when made. */
public class ParamsRequest extends SendCallback {

    private final JSONObject body;

    public <T> ParamsRequest(AdParams adParams, Class<T> responseClass, ResponseListener<T> listener) throws JSONException {
        super("params", adParams, responseClass, listener);
        this.body = adParams.toJson();
    }

    @Override
    public JSONObject getBody() {
        return body;
    }
}
