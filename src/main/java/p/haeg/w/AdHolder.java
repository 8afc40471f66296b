package p.haeg.w;

import android.view.View;
import android.webkit.WebView;

import com.appharbr.sdk.engine.AdSdk;

import org.json.JSONObject;

/** Handed in by the library's caller: the ad that the session watches. */
public interface AdHolder {

    JSONObject getAdData();

    AdSdk getAdSdk();

    JSONObject getWebViewInfo(WebView webView);

    String getAdUnitId();

    String getMediationInfo();

    JSONObject getAdExtras();

    void stop();

    View getAdView();

    String getAdTag();
}
