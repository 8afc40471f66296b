/*
 * Lets the ad handling drive a session through its life, from page load and consumption through ad
 * requests, stop and reports to release. Each WebView comes wrapped in a WeakReference, so holding
 * it does not keep the page from being collected.
 */
package p.haeg.w;

import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.List;

/** What the library's ad handling calls on the session that watches one ad's WebView. */
public interface SessionCallbacks {

    void releaseResources();

    void setAdViewListener(AdViewListener adViewListener);

    void onPageLoaded(WeakReference<WebView> webViewWeakReference, String url);

    void onConsumed(ConsumedValue<String> consumedValue);

    void resetFlags();

    void renewParams();

    void requestAdsNoParams(WeakReference<WebView> webViewWeakReference, List<AdRequestItem> adRequestItems, ReadyCallback readyCallback);

    void destroyParams();

    void requestAds(WeakReference<WebView> webViewWeakReference, List<AdRequestItem> adRequestItems, boolean showBanner, boolean saveSample, ReadyCallback readyCallback);

    void stopAd(WeakReference<WebView> webViewWeakReference);

    void sendTimeout(long delay);

    void reportStat(String eventName);
}
