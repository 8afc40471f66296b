/*
 * Runs one banner session through its whole life on Robolectric and prints what the server
 * recorded, so the request flow can be followed end to end. AdPage answers each script from a map,
 * posting the result to the main looper as a real WebView answers later, and idle runs those
 * posts. The run points the dispatcher at a local StandInServer and sets statRate to 1, under
 * which shouldSample always returns true. It then loads the page, consumes results, requests two
 * ad items, and sends a timeout and a stat before release.
 */
package p.haeg.w;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.appharbr.sdk.engine.AdSdk;
import com.appharbr.sdk.engine.adformat.AdFormat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Drives one banner session as the host and the caller would, against the stand-in server, and
 * prints what the server received. Run: mvn -q test -Dtest=WebAdSessionExample
 */
@RunWith(RobolectricTestRunner.class)
public class WebAdSessionExample {

    /** A WebView that answers the session's scripts as the ad page would, on the main looper. */
    static class AdPage extends WebView {
        /**
         * Keyed by the exact script text; tests replace entries to change what the page returns,
         * and a script not in the map gets null.
         */
        final Map<String, String> answers = new HashMap<>();

        AdPage(Context context) {
            super(context);
            answers.put("window.getTiming();", "{\"cr\":0.75,\"pt\":{\"load\":120}}");
            answers.put("window.getHtml();", "{\"html\":\"<div>ad</div>\"}");
            answers.put("window.getTag();", "{\"tag\":\"tag-1\",\"ltag\":\"ltag-1\"}");
            // Quoted as a JSON string literal, the form evaluateJavascript gives for a string
            // value; the bodies the tests check carry it unquoted.
            answers.put("window.location.href", "\"https://ads.example/creative\"");
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
            String answer = answers.get(script);
            // Posting instead of calling back at once means results arrive only when the main
            // looper is idled.
            new Handler(Looper.getMainLooper()).post(() -> resultCallback.onReceiveValue(answer));
        }
    }

    @Test
    public void run() throws Exception {
        // Port 0, with url() then giving the address the dispatcher posts to.
        StandInServer server = new StandInServer(0);
        RequestDispatcher.getInstance().setServerUrl(server.url());
        RemoteConfigs.INSTANCE.setSettings(new JSONObject().put("statRate", 1));
        // This holder is ADMOB on unit-1, so the excluded unit filters nothing in this run.
        AdEngine.INSTANCE.setConfig(new EngineConfig(List.of("excluded-unit")));

        WebView page = new AdPage(RuntimeEnvironment.getApplication());
        WeakReference<WebView> pageRef = new WeakReference<>(page);
        AdHolder holder = new AdHolder() {
            public JSONObject getAdData() { return json("{\"creativeId\":\"c-1\"}"); }
            public AdSdk getAdSdk() { return AdSdk.ADMOB; }
            public JSONObject getWebViewInfo(WebView webView) { return json("{\"width\":320,\"height\":50}"); }
            public String getAdUnitId() { return "unit-1"; }
            public String getMediationInfo() { return "none"; }
            public JSONObject getAdExtras() { return new JSONObject(); }
            public void stop() { System.out.println("holder: stop"); }
            public View getAdView() { return page; }
            public String getAdTag() { return ""; }
        };
        SessionHost host = (event, params) -> System.out.println("host: " + event);

        WebAdSession session = new WebAdSession(AdFormat.BANNER, host, false, true, true);
        session.setAdViewListener(() -> System.out.println("listener: onStop"));
        // Seeds the session's params from the holder and this session config, with no interceptor.
        session.startSession("ad-1", holder, new SessionConfig(json("{\"placement\":\"home\"}")), null);
        // With no url given, the sample later carries the href the page reports.
        session.onPageLoaded(pageRef, null);
        // Runs the posted script answers before the session is told the results were consumed.
        idle();
        session.onConsumed(new ConsumedValue<>("results"));
        List<AdRequestItem> items = List.of(new AdRequestItem(json("{\"item\":1}")), new AdRequestItem(json("{\"item\":2}")));
        session.requestAds(pageRef, items, true, false, new ReadyCallback(() -> System.out.println("request ads: done")));
        idle();
        // TimeoutRequest puts this value into its body under delay.
        session.sendTimeout(session.timeoutMillis);
        session.reportStat("impression");
        session.releaseResources();

        // Waits up to ten seconds for seven requests and prints whatever arrived.
        for (StandInServer.Received request : server.await(7, 10_000)) {
            System.out.println(request.path + ": " + request.body);
        }
        // requestAds ends by showing the banner again, as the requestAds test also checks.
        System.out.println("banner visible: " + (page.getVisibility() == View.VISIBLE));
        // requestAds leaves the page blanked, so the base url printed is about:blank.
        System.out.println("page left: " + shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
        server.stop();
    }

    private static void idle() {
        // Runs all tasks now due on the main looper, including the page's posted answers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Wraps the checked exception so the helper can be called inline in anonymous classes and
     * lambdas.
     */
    static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
