package p.haeg.w;

import org.json.JSONObject;

/** One item of an ad request, sent as it is inside the params. */
public class AdRequestItem {

    private final JSONObject json;

    public AdRequestItem(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJson() {
        return json;
    }
}
