/*
 * Wraps the settings JSON handed in through RemoteConfigs and reads one key at a time; a value
 * that cannot be converted also yields the fallback.
 */
package p.haeg.w;

import org.json.JSONObject;

public class RemoteSettings {

    private final JSONObject json;

    public RemoteSettings(JSONObject json) {
        this.json = json;
    }

    /** False when absent. */
    public boolean getBoolean(String key) {
        return json.optBoolean(key, false);
    }

    /** 0 when absent. */
    public double getDouble(String key) {
        return json.optDouble(key, 0);
    }
}
