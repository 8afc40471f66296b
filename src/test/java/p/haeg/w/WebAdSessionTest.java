/*
 * Checks WebAdSession mostly through what reaches a local StandInServer. Each test gets a fresh
 * server and page and resets the shared singletons. It starts sessions through start, which
 * records host events and listener stops and keeps each session for release in tearDown, and reads
 * results through sent. sent flushes the main looper and then waits for a marker request to come
 * back. Because RequestDispatcher sends in order on one thread, the marker's arrival shows every
 * earlier dispatch has landed, which is what makes checks for requests that were not sent
 * meaningful.
 */
package p.haeg.w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static p.haeg.w.WebAdSessionExample.json;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.appharbr.sdk.engine.AdSdk;
import com.appharbr.sdk.engine.adformat.AdFormat;
import com.appharbr.sdk.engine.features.samplead.SampleAdDataHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class WebAdSessionTest {

    /**
     * A fresh id per test instance, because SampleAdDataHandler is a process-wide singleton that
     * would otherwise remember a sample saved by an earlier test.
     */
    private final String adId = UUID.randomUUID().toString();
    private final List<SessionEvent> hostEvents = new ArrayList<>();
    private final List<WebAdSession> sessions = new ArrayList<>();
    /**
     * Counts holder.stop calls apart from AdViewListener.onStop calls, so a test can tell a direct
     * stop from one deferred to the send path.
     */
    private final AtomicInteger stops = new AtomicInteger();
    private final AtomicInteger listenerStops = new AtomicInteger();
    private StandInServer server;
    private WebAdSessionExample.AdPage page;
    private WeakReference<WebView> pageRef;
    /**
     * Mutable so a test can turn the holder into an excluded GAM unit before starting a session;
     * the holder reads both on each call.
     */
    private AdSdk adSdk = AdSdk.ADMOB;
    private String adUnitId = "unit-1";

    private final AdHolder holder = new AdHolder() {
        public JSONObject getAdData() { return json("{\"creativeId\":\"c-1\"}"); }
        public AdSdk getAdSdk() { return adSdk; }
        public JSONObject getWebViewInfo(WebView webView) { return new JSONObject(); }
        public String getAdUnitId() { return adUnitId; }
        public String getMediationInfo() { return "none"; }
        public JSONObject getAdExtras() { return new JSONObject(); }
        public void stop() { stops.incrementAndGet(); }
        // Returns the current test's page, so visibility and loaded data can be checked on it.
        public View getAdView() { return page; }
        public String getAdTag() { return ""; }
    };

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(0);
        RequestDispatcher.getInstance().setServerUrl(server.url());
        // Shared singletons are reset each time (no settings, banner not held, one excluded unit),
        // so one test's choices do not leak into the next.
        RemoteConfigs.INSTANCE.setSettings(new JSONObject());
        AdEngine.INSTANCE.setBannerHeld(false);
        AdEngine.INSTANCE.setConfig(new EngineConfig(List.of("excluded-unit")));
        page = new WebAdSessionExample.AdPage(RuntimeEnvironment.getApplication());
        pageRef = new WeakReference<>(page);
    }

    @After
    public void tearDown() throws Exception {
        // Releasing each started session unregisters its consumers from the shared bus, so a later
        // post does not reach a session from an earlier test.
        sessions.forEach(WebAdSession::releaseResources);
        sent(); // nothing left on its way to the next test's server
        server.stop();
    }

    private WebAdSession start(AdFormat format, boolean preload, ParamsInterceptor interceptor) {
        // The host lambda records each event in order, letting tests assert exactly which events
        // fired.
        WebAdSession session = new WebAdSession(format, (event, params) -> hostEvents.add(event), preload, false, true);
        session.setAdViewListener(listenerStops::incrementAndGet);
        session.startSession(adId, holder, null, interceptor);
        sessions.add(session);
        return session;
    }

    /** Idles the main looper and returns what reached the server, once all dispatched so far has. */
    private List<StandInServer.Received> sent() throws Exception {
        // Idles first so that work the session posted to the main looper, such as script answers
        // and the sends they trigger, is dispatched before the marker.
        shadowOf(Looper.getMainLooper()).idle();
        String marker = "marker-" + UUID.randomUUID();
        // The marker goes through the same single-thread dispatcher, so it is sent after every
        // request already queued; adData is null and is left out of its body.
        RequestDispatcher.getInstance().dispatch(new StatRequest(new AdParams(marker, null)));
        // Asks for one more request each round, ending once the last request in the returned list
        // is this marker.
        for (int count = 1; ; count++) {
            List<StandInServer.Received> received = server.await(count, 5000);
            // A list shorter than asked for means the wait ran out, which fails the test instead
            // of looping forever.
            assertTrue("server got no marker", received.size() >= count);
            if (marker.equals(received.get(received.size() - 1).body.optString("adId"))) {
                // Drops every marker, including those from earlier calls in the same test, since
                // the server's list keeps growing across calls.
                received.removeIf(request -> request.body.optString("adId").startsWith("marker-"));
                return received;
            }
        }
    }

    /**
     * Joins paths in arrival order, such as params,sample, so one string compare checks both which
     * requests went out and their order.
     */
    private static String paths(List<StandInServer.Received> received) {
        List<String> paths = new ArrayList<>();
        for (StandInServer.Received request : received) paths.add(request.path);
        return String.join(",", paths);
    }

    /**
     * Numbered from 1, so a body's adRequestItem.item tells which item it carries.
     */
    private static List<AdRequestItem> items(int count) {
        List<AdRequestItem> items = new ArrayList<>();
        for (int i = 1; i <= count; i++) items.add(new AdRequestItem(json("{\"item\":" + i + "}")));
        return items;
    }

    @Test
    public void startSessionSeedsParamsRegistersConsumerAndHidesHeldBanner() {
        // Set before starting, so the session finds the banner held and hides the page at once.
        AdEngine.INSTANCE.setBannerHeld(true);
        WebAdSession session = start(AdFormat.BANNER, false, null);
        assertEquals("c-1", session.adParams.getAdData().optString("creativeId"));
        assertEquals(View.INVISIBLE, page.getVisibility());
        // Posting on the shared bus without calling any session method shows that startSession
        // registered the consumer.
        AdEngine.INSTANCE.getEventBus().post(SessionEvent.ON_USER_CONSUMED, "done");
        assertTrue(session.consumed.get());
    }

    @Test
    public void pageLoadStartsAdAndSendsParams() throws Exception {
        int starts = AdEngine.INSTANCE.getAdStarts();
        WebAdSession session = start(AdFormat.NATIVE, false, null);
        session.onPageLoaded(pageRef, "https://page.example/");
        // The second load must change nothing: starts rise by one, only one params request goes
        // out, and it keeps the first url.
        session.onPageLoaded(pageRef, "https://page.example/again");
        List<StandInServer.Received> received = sent();
        assertEquals(starts + 1, AdEngine.INSTANCE.getAdStarts());
        assertEquals(List.of(SessionEvent.ON_PARAMS_READY), hostEvents);
        assertEquals("params", paths(received));
        JSONObject body = received.get(0).body;
        assertEquals("unit-1", body.getString("adUnitId"));
        assertEquals("c-1", body.getJSONObject("adData").getString("creativeId"));
        // The url passed to the first load is sent instead of the page's own href.
        assertEquals("https://page.example/", body.getString("url"));
    }

    @Test
    public void preloadStartsAdOnlyOnceTagIsResolved() throws Exception {
        int starts = AdEngine.INSTANCE.getAdStarts();
        // With preload, loading alone starts nothing; the start waits for the tag answer, which
        // arrives only when sent idles the looper.
        start(AdFormat.NATIVE, true, null).onPageLoaded(pageRef, null);
        assertEquals(starts, AdEngine.INSTANCE.getAdStarts());
        List<StandInServer.Received> received = sent();
        assertEquals(starts + 1, AdEngine.INSTANCE.getAdStarts());
        assertEquals("params", paths(received));
        assertEquals("tag-1", received.get(0).body.getString("tag"));
    }

    @Test
    public void sampleIsHeldUntilResultsThenSavedAndNotSentAgain() throws Exception {
        WebAdSession session = start(AdFormat.BANNER, false, null);
        session.onPageLoaded(pageRef, null);
        // A banner's load sends params but holds its sample until results are consumed.
        assertEquals("params", paths(sent()));
        session.onConsumed(new ConsumedValue<>("results"));
        List<StandInServer.Received> received = sent();
        assertEquals("params,sample", paths(received));
        JSONObject sample = received.get(1).body;
        assertTrue(sample.getBoolean("saveSample"));
        assertEquals("https://ads.example/creative", sample.getString("url"));
        assertEquals("tag-1", sample.getString("tag"));
        // The saved sample is keyed by adId, so the next session with the same id sends params
        // only.
        assertFalse(SampleAdDataHandler.getInstance().shouldSendSample(session.adParams));

        start(AdFormat.BANNER, false, null).onPageLoaded(pageRef, null);
        assertEquals("params,sample,params", paths(sent()));
    }

    @Test
    public void timingReachesServerWhenSampled() throws Exception {
        // statRate 1 makes sampling certain, since Math.random() is always below 1.
        RemoteConfigs.INSTANCE.setSettings(json("{\"statRate\":1}"));
        start(AdFormat.NATIVE, false, null).onPageLoaded(pageRef, null);
        List<StandInServer.Received> received = sent();
        assertEquals("params,timing", paths(received));
        JSONObject timing = received.get(1).body;
        assertTrue(timing.getBoolean("timing"));
        // cr and pt come from the page's getTiming answer, with pt sent as performanceTiming.
        assertEquals(0.75, timing.getDouble("cr"), 0);
        assertEquals(120, timing.getJSONObject("performanceTiming").getInt("load"));
    }

    @Test
    public void requestAdsSendsOneRequestPerItemThenBlanksAndRevealsBanner() throws Exception {
        // The interceptor runs after the tag is read, so each body's tag becomes intercepted-tag-1
        // while ltag stays as read.
        WebAdSession session = start(AdFormat.BANNER, false, (params, next) -> {
            params.setTag("intercepted-" + params.getTag());
            next.accept(params);
        });
        AtomicInteger ready = new AtomicInteger();
        session.requestAds(pageRef, items(2), true, false, new ReadyCallback(ready::incrementAndGet));
        // Hidden at once, before any page answer has arrived.
        assertEquals(View.INVISIBLE, page.getVisibility());
        List<StandInServer.Received> received = sent();
        // One sample per item, in item order, each with the same page-read fields.
        assertEquals("sample,sample", paths(received));
        for (int i = 0; i < 2; i++) {
            JSONObject body = received.get(i).body;
            assertEquals(i + 1, body.getJSONObject("adRequestItem").getInt("item"));
            assertEquals("https://ads.example/creative", body.getString("url"));
            assertEquals("intercepted-tag-1", body.getString("tag"));
            assertEquals("ltag-1", body.getString("ltag"));
            assertEquals("<div>ad</div>", body.getString("html"));
            assertTrue(body.getBoolean("showBanner"));
        }
        // ready runs once for the whole batch, not once per item.
        assertEquals(1, ready.get());
        // After the batch the page is blanked, shown again, and the listener hears one stop.
        assertEquals("about:blank", shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(1, listenerStops.get());
    }

    @Test
    public void ducHoldsSendsUntilResultsAndUserConsumptionInEitherOrder() throws Exception {
        // With duc on, sends wait for both results and a user-consumed event; the two halves give
        // them in opposite orders.
        RemoteConfigs.INSTANCE.setSettings(json("{\"duc\":true}"));
        WebAdSession first = start(AdFormat.NATIVE, false, null);
        first.onPageLoaded(pageRef, null);
        first.onConsumed(new ConsumedValue<>("results"));
        // Results alone send nothing, not even the params.
        assertEquals("", paths(sent()));
        AdEngine.INSTANCE.getEventBus().post(SessionEvent.ON_USER_CONSUMED, "user");
        assertEquals("params", paths(sent()));

        WebAdSession second = start(AdFormat.NATIVE, false, null);
        second.onPageLoaded(pageRef, null);
        // The list still holds only the first session's params; a user event posted before this
        // session started does not count for it.
        assertEquals("params", paths(sent()));
        AdEngine.INSTANCE.getEventBus().post(SessionEvent.ON_USER_CONSUMED, "user");
        // The user event alone still sends nothing for the second session.
        assertEquals("params", paths(sent()));
        second.onConsumed(new ConsumedValue<>("results"));
        // Results after the user event complete the pair and send the held params.
        assertEquals("params,params", paths(sent()));
    }

    @Test
    public void stopIsOneShotUntilResetAndLeftToSendPathAfterRequestAdsNoParams() throws Exception {
        WebAdSession session = start(AdFormat.NATIVE, false, null);
        session.stopAd(pageRef);
        // The repeated stop is ignored: holder and listener each see one stop.
        session.stopAd(pageRef);
        assertEquals(1, stops.get());
        assertEquals(1, listenerStops.get());

        // resetFlags makes stop work again.
        session.resetFlags();
        session.requestAdsNoParams(pageRef, items(1), null);
        session.stopAd(pageRef);
        // After requestAdsNoParams the stop waits for the sample send, which sent triggers by
        // idling; only then does holder.stop run.
        assertEquals(1, stops.get());
        assertEquals("sample", paths(sent()));
        assertEquals(2, stops.get());
    }

    @Test
    public void timeoutCarriesSessionParamsAndOnlyInterceptedAdData() throws Exception {
        start(AdFormat.NATIVE, false, null).sendTimeout(150);
        // The interceptor swaps in other params; the body keeps the session's adId and takes the
        // swapped adData, but not the swapped tag.
        start(AdFormat.NATIVE, false, (params, next) -> {
            AdParams other = new AdParams("other", json("{\"creativeId\":\"c-2\"}"));
            other.setTag("other-tag");
            next.accept(other);
        }).sendTimeout(300);
        List<StandInServer.Received> received = sent();
        assertEquals("timeout,timeout", paths(received));
        assertEquals(150, received.get(0).body.getLong("delay"));
        JSONObject intercepted = received.get(1).body;
        assertEquals(300, intercepted.getLong("delay"));
        assertEquals(adId, intercepted.getString("adId"));
        assertEquals("c-2", intercepted.getJSONObject("adData").getString("creativeId"));
        assertFalse(intercepted.has("tag"));
    }

    @Test
    public void statSendsEventName() throws Exception {
        start(AdFormat.NATIVE, false, null).reportStat("click");
        List<StandInServer.Received> received = sent();
        assertEquals("stat", paths(received));
        // The name given to reportStat arrives as eventName in the stat body.
        assertEquals("click", received.get(0).body.getString("eventName"));
    }

    @Test
    public void renewGivesNewImpressionAndDestroyMakesNextRequestFetchAgain() throws Exception {
        WebAdSession session = start(AdFormat.BANNER, false, null);
        String id = session.adParams.getMetadata().getString("id");
        // renewParams must replace the impression id held in metadata.
        session.renewParams();
        assertNotEquals(id, session.adParams.getMetadata().getString("id"));

        session.requestAds(pageRef, items(1), true, false, null);
        // The first request's answers are read and sent before destroyParams.
        sent();
        session.destroyParams();
        // New page answers are set after destroyParams; the second request carrying them shows
        // destroy dropped the stored tag, html and url.
        page.answers.put("window.getTag();", "{\"tag\":\"tag-2\",\"ltag\":\"ltag-2\"}");
        page.answers.put("window.getHtml();", "{\"html\":\"<p>new</p>\"}");
        page.answers.put("window.location.href", "\"https://ads.example/next\"");
        session.requestAds(pageRef, items(1), true, false, null);
        // Index 1 is the second request's sample; index 0 is the first.
        JSONObject body = sent().get(1).body;
        assertEquals("tag-2", body.getString("tag"));
        assertEquals("<p>new</p>", body.getString("html"));
        assertEquals("https://ads.example/next", body.getString("url"));
    }

    @Test
    public void releaseFlushesHeldSendsUnlessDucPendingAndUnregisters() throws Exception {
        WebAdSession session = start(AdFormat.BANNER, false, null);
        session.onPageLoaded(pageRef, null);
        assertEquals("params", paths(sent()));
        // Release sends the banner's held sample even though no results were consumed.
        session.releaseResources();
        assertEquals("params,sample", paths(sent()));
        AdEngine.INSTANCE.getEventBus().post(SessionEvent.ON_USER_CONSUMED, "user");
        // Release unregistered the consumer, so the event leaves consumed false.
        assertFalse(session.consumed.get());

        RemoteConfigs.INSTANCE.setSettings(json("{\"duc\":true}"));
        WebAdSession held = start(AdFormat.NATIVE, false, null);
        held.onPageLoaded(pageRef, null);
        held.releaseResources();
        AdEngine.INSTANCE.getEventBus().post(SessionEvent.ON_USER_CONSUMED, "user");
        // With duc on and no user consumption before release, the native session sends nothing:
        // the list gains no second params.
        assertEquals("params,sample", paths(sent()));
    }

    @Test
    public void excludedGamAdUnitSendsNothing() throws Exception {
        // GAM plus an excluded unit id matches the engine config, so neither the load nor
        // requestAds sends anything and ready is not run.
        adSdk = AdSdk.GAM;
        adUnitId = "excluded-unit";
        WebAdSession session = start(AdFormat.BANNER, false, null);
        session.onPageLoaded(pageRef, null);
        AtomicInteger ready = new AtomicInteger();
        session.requestAds(pageRef, items(1), true, false, new ReadyCallback(ready::incrementAndGet));
        assertEquals("", paths(sent()));
        assertEquals(0, ready.get());
    }

    @Test
    public void pageResultsAreDecodedAndNullTagsKeepTheOldTag() throws Exception {
        // The string null counts as no tag, so the key is absent; an empty ltag is kept and sent
        // as empty.
        page.answers.put("window.getTag();", "{\"tag\":\"null\",\"ltag\":\"\"}");
        // The html answer is a JSON string literal wrapping the object, decoded to its text before
        // the object inside is read.
        page.answers.put("window.getHtml();", "\"{\\\"html\\\":\\\"<b>quoted</b>\\\"}\"");
        start(AdFormat.BANNER, false, null).requestAds(pageRef, items(1), true, false, null);
        JSONObject body = sent().get(0).body;
        assertFalse(body.has("tag"));
        assertEquals("", body.getString("ltag"));
        assertEquals("<b>quoted</b>", body.getString("html"));
    }

    @Test
    public void pageJsonErrorIsLoggedAndQueuedCallbacksStillRun() throws Exception {
        // An answer that is not JSON makes the html parse fail.
        page.answers.put("window.getHtml();", "not json");
        WebAdSession session = start(AdFormat.BANNER, false, null);
        AtomicInteger ready = new AtomicInteger();
        session.fetchHtmlThenCallback(pageRef, new ReadyCallback(ready::incrementAndGet));
        // The second call comes while the first fetch still waits on the page; both callbacks must
        // still run once.
        session.fetchHtmlThenCallback(pageRef, new ReadyCallback(ready::incrementAndGet));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ready.get());
        assertFalse(ShadowLog.getLogsForTag("WebAdSession").isEmpty());
        // The fetching flag is cleared even after the parse error, so a later fetch is not
        // blocked.
        assertFalse(session.htmlFetching.get());
    }
}
