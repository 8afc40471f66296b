package p.haeg.w;

import org.json.JSONObject;

/** The settings that the caller receives from the server and hands in. */
public class RemoteConfigs {

    public static final RemoteConfigs INSTANCE = new RemoteConfigs();

    private volatile RemoteSettings settings = new RemoteSettings(new JSONObject());

    public RemoteSettings getSettings() {
        return settings;
    }

    public void setSettings(JSONObject json) {
        this.settings = new RemoteSettings(json);
    }
}
