package p.haeg.w;

import org.json.JSONObject;

/** The server's answer to a request. */
public class ResponseType {

    public final JSONObject json;

    public ResponseType(JSONObject json) {
        this.json = json;
    }
}
