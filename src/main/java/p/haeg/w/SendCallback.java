package p.haeg.w;

import org.json.JSONException;
import org.json.JSONObject;

/** A request that RequestDispatcher sends: a path, a JSON body, and a hook for the answer. */
public abstract class SendCallback {

    private final String path;
    private final AdParams params;
    private final Class<?> responseClass;
    private final ResponseListener<Object> listener;

    @SuppressWarnings("unchecked")
    protected <T> SendCallback(String path, AdParams params, Class<T> responseClass, ResponseListener<T> listener) {
        this.path = path;
        this.params = params;
        this.responseClass = responseClass;
        this.listener = (ResponseListener<Object>) listener;
    }

    public String getPath() {
        return path;
    }

    /** The params as they are at the send; a request that must keep them as made overrides it. */
    public JSONObject getBody() throws JSONException {
        return params.toJson();
    }

    /** Builds the response from the answer and hands it, or the error, to the listener. */
    public void onAnswer(JSONObject answer, Exception error) {
        if (listener == null) return;
        Object value = null;
        if (error == null) {
            try {
                value = responseClass.getConstructor(JSONObject.class).newInstance(answer);
            } catch (ReflectiveOperationException e) {
                error = e;
            }
        }
        listener.onResponse(value, error, params);
    }
}
