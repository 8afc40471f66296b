package p.haeg.w;

import android.webkit.ValueCallback;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Hands each result of evaluateJavascript on. A result that is a JSON string literal, as the page
 * gives for a string value, is decoded to its text first.
 */
public class JsResultCallback<T> implements ValueCallback<T> {

    private final ValueCallback<T> callback;

    public JsResultCallback(ValueCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onReceiveValue(T value) {
        if (value instanceof String && ((String) value).startsWith("\"")) {
            try {
                Object decoded = new JSONTokener((String) value).nextValue();
                if (decoded instanceof String) value = (T) decoded;
            } catch (JSONException e) {
                ErrorLogger.log(e);
            }
        }
        callback.onReceiveValue(value);
    }
}
