package p.haeg.w;

import org.json.JSONObject;

/** The caller's session config, sent as it is inside the params. */
public class SessionConfig {

    private final JSONObject json;

    public SessionConfig(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJson() {
        return json;
    }
}
