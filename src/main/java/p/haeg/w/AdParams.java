/*
 * Collects one ad impression's details as mutable fields and turns them into the JSON body that
 * requests send. The adId stays fixed across copies, while the metadata object carries a random id
 * that marks the impression. The one-argument copy constructor draws a new id, and the
 * two-argument one shares the object it is given. reset clears the page-read fields so they can be
 * fetched again, and toJson writes only the fields that are set.
 */
package p.haeg.w;

import com.appharbr.sdk.engine.AdSdk;
import com.appharbr.sdk.engine.adformat.AdFormat;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/** What the session knows of one ad impression, and the body that requests send. */
public class AdParams {

    /**
     * Copied unchanged by both copy constructors, so every copy maps to the same
     * SampleAdDataHandler entry.
     */
    private final String adId;
    /**
     * The reference is final but the JSONObject is mutable and is shared, not copied, by the
     * two-argument constructor; StatRequest and TimeoutRequest pass the source's metadata so their
     * bodies keep its impression id.
     */
    private final JSONObject metadata;
    private String url;
    private JSONObject webViewInfo;
    private String adUnitId;
    private String mediationInfo;
    private SessionConfig sessionConfig;
    private AdFormat adFormat;
    private AdFormat requestedAdFormat;
    private AdSdk adSdk;
    private JSONObject adExtras;
    private JSONObject adData;
    private String consumedValue;
    /**
     * Boxed so that an unset value is null and toJson leaves the key out; setCr boxes the
     * primitive it is given.
     */
    private Double cr;
    private JSONObject performanceTiming;
    private String html;
    private String tag;
    private String ltag;
    private AdRequestItem adRequestItem;
    private String eventName;
    /**
     * Set only by markAsTiming and not cleared by reset.
     */
    private boolean timing;

    public AdParams(String adId, JSONObject adData) {
        this.adId = adId;
        this.adData = adData;
        this.metadata = newMetadata();
    }

    /** A copy for a new impression: new metadata. */
    public AdParams(AdParams other) {
        // Each call draws a fresh UUID, so the copy gets an impression id of its own.
        this(other, newMetadata());
    }

    /** A copy that keeps the given metadata. */
    public AdParams(AdParams other, JSONObject metadata) {
        // A shallow copy: JSON objects, config and request item are shared references, so changing
        // adData or adExtras in place shows through in both objects.
        this.adId = other.adId;
        this.metadata = metadata;
        this.url = other.url;
        this.webViewInfo = other.webViewInfo;
        this.adUnitId = other.adUnitId;
        this.mediationInfo = other.mediationInfo;
        this.sessionConfig = other.sessionConfig;
        this.adFormat = other.adFormat;
        this.requestedAdFormat = other.requestedAdFormat;
        this.adSdk = other.adSdk;
        this.adExtras = other.adExtras;
        this.adData = other.adData;
        this.consumedValue = other.consumedValue;
        this.cr = other.cr;
        this.performanceTiming = other.performanceTiming;
        this.html = other.html;
        this.tag = other.tag;
        this.ltag = other.ltag;
        this.adRequestItem = other.adRequestItem;
        this.eventName = other.eventName;
        this.timing = other.timing;
    }

    private static JSONObject newMetadata() {
        try {
            return new JSONObject().put("id", UUID.randomUUID().toString());
        } catch (JSONException e) {
            // put throws JSONException only for a null key or a non-finite number, neither of
            // which occurs here, so it becomes an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /** Clears what was read from the page, so that the next request fetches it again. */
    public void reset() {
        // adId, metadata, ad data, formats, the request item, eventName and the timing flag are
        // kept; only these page-read values return to null.
        url = null;
        html = null;
        tag = null;
        ltag = null;
        cr = null;
        performanceTiming = null;
    }

    public void markAsTiming() {
        timing = true;
    }

    /** Every value that is set, under the names of its setters. */
    public JSONObject toJson() throws JSONException {
        // putOpt skips a null value, so unset fields are absent from the body rather than sent as
        // JSON null; enums go out by name, config and request item as their own JSON. A cr of NaN
        // or infinity makes it throw JSONException.
        JSONObject json = new JSONObject()
                .putOpt("adId", adId)
                .putOpt("metadata", metadata)
                .putOpt("url", url)
                .putOpt("webViewInfo", webViewInfo)
                .putOpt("adUnitId", adUnitId)
                .putOpt("mediationInfo", mediationInfo)
                .putOpt("sessionConfig", sessionConfig != null ? sessionConfig.toJson() : null)
                .putOpt("adFormat", adFormat != null ? adFormat.name() : null)
                .putOpt("requestedAdFormat", requestedAdFormat != null ? requestedAdFormat.name() : null)
                .putOpt("adSdk", adSdk != null ? adSdk.name() : null)
                .putOpt("adExtras", adExtras)
                .putOpt("adData", adData)
                .putOpt("consumedValue", consumedValue)
                .putOpt("cr", cr)
                .putOpt("performanceTiming", performanceTiming)
                .putOpt("html", html)
                .putOpt("tag", tag)
                .putOpt("ltag", ltag)
                .putOpt("adRequestItem", adRequestItem != null ? adRequestItem.toJson() : null)
                .putOpt("eventName", eventName);
        // put returns the same object, so the key is added to json in place; when timing is false
        // the key is absent rather than false.
        return timing ? json.put("timing", true) : json;
    }

    public String getAdId() {
        return adId;
    }

    /**
     * Returns the live object, not a copy; the request classes hand it to the two-argument
     * constructor to keep the impression id.
     */
    public JSONObject getMetadata() {
        return metadata;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setWebViewInfo(JSONObject webViewInfo) {
        this.webViewInfo = webViewInfo;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setMediationInfo(String mediationInfo) {
        this.mediationInfo = mediationInfo;
    }

    public void setSessionConfig(SessionConfig sessionConfig) {
        this.sessionConfig = sessionConfig;
    }

    public void setAdFormat(AdFormat adFormat) {
        this.adFormat = adFormat;
    }

    public void setRequestedAdFormat(AdFormat requestedAdFormat) {
        this.requestedAdFormat = requestedAdFormat;
    }

    public void setAdSdk(AdSdk adSdk) {
        this.adSdk = adSdk;
    }

    public void setAdExtras(JSONObject adExtras) {
        this.adExtras = adExtras;
    }

    public JSONObject getAdData() {
        return adData;
    }

    public void setAdData(JSONObject adData) {
        this.adData = adData;
    }

    public void setConsumedValue(String consumedValue) {
        this.consumedValue = consumedValue;
    }

    public void setCr(double cr) {
        this.cr = cr;
    }

    public void setPerformanceTiming(JSONObject performanceTiming) {
        this.performanceTiming = performanceTiming;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getLtag() {
        return ltag;
    }

    public void setLtag(String ltag) {
        this.ltag = ltag;
    }

    public void setAdRequestItem(AdRequestItem adRequestItem) {
        this.adRequestItem = adRequestItem;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }
}
