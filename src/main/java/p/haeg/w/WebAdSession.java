/*
 * Tracks one ad shown in a WebView. When the page loads it fills an AdParams from the ad holder
 * and from JavaScript run in the page (URL, HTML, tag, timing), then builds params, sample,
 * timing, stat and timeout requests and hands them to RequestDispatcher. JavaScript results come
 * back through callbacks, and most later steps are posted to MainHandler as ReadyCallback, so a
 * request runs as a chain: resolve the URL, resolve the tag, maybe fetch HTML, intercept the
 * params, send, and for banners stop and reveal the WebView. AtomicBoolean flags record progress
 * and block repeat page loads, duplicate script fetches and double stops, while pendingSends parks
 * requests until the consume events arrive. startSession has to run before page events, since
 * onPageLoaded uses adParams without a null check, and releaseResources clears that state again.
 */
package p.haeg.w;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.appharbr.sdk.engine.AdSdk;
import com.appharbr.sdk.engine.adformat.AdFormat;
import com.appharbr.sdk.engine.features.samplead.SampleAdDataHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

public class WebAdSession implements SessionCallbacks {

    public final AdFormat adFormat;
    public final boolean preloadEnabled;
    public final Boolean isTimingEnabled;
    public AdHolder adHolder;
    public AdViewListener adViewListener;
    public final long timeoutMillis = 150;
    /**
     * Set by the first onPageLoaded so later page loads are ignored. Only releaseResources clears
     * it.
     */
    public final AtomicBoolean pageLoaded = new AtomicBoolean(false);
    public final AtomicBoolean adStarted = new AtomicBoolean(false);
    /**
     * Set by requestAdsNoParams. While it is true, stopAd does nothing. Cleared by resetFlags and
     * releaseResources.
     */
    public final AtomicBoolean paramsFetched = new AtomicBoolean(false);
    /**
     * Lets stopWebView do its stop work once. resetFlags clears it so the next ad can be stopped.
     */
    public final AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * True while a window.getHtml() call is in flight. Other HTML requests made meanwhile queue
     * their callbacks in pendingHtmlCallbacks instead of running the script again.
     */
    public final AtomicBoolean htmlFetching = new AtomicBoolean(false);
    /**
     * Same role as htmlFetching, but for window.getTag() and pendingTagCallbacks.
     */
    public final AtomicBoolean tagFetching = new AtomicBoolean(false);
    /**
     * Replaced with a new instance on each refreshDucFlag. isDucPending reads it through the
     * field, so it sees the latest remote value.
     */
    public AtomicBoolean ducEnabled;
    public final AtomicBoolean initialVisible;
    /**
     * Set by onConsumed. Until then, sample requests for non-banner sends are queued rather than
     * dispatched.
     */
    public AtomicBoolean resultsReady;
    public ParamsInterceptor paramsInterceptor;
    public ConsumerCallback<Object> consumerCallback;
    public AdParams adParams;
    public SessionConfig sessionConfig;
    public CallbackQueue<ReadyCallback> pendingTagCallbacks = new CallbackQueue<>();
    public CallbackQueue<ReadyCallback> pendingHtmlCallbacks = new CallbackQueue<>();
    /**
     * Requests held back by the duc or resultsReady gates. flushPendingSends dispatches them, and
     * releaseResources drops any that are still held.
     */
    public CallbackQueue<SendCallback> pendingSends = new CallbackQueue<>();
    /**
     * Set by onUserConsumed when the ON_USER_CONSUMED event reaches this session.
     */
    public AtomicBoolean consumed = new AtomicBoolean(false);
    public SessionHost sessionHost;

    public WebAdSession(
            AdFormat adFormat,
            SessionHost sessionHost,
            boolean preloadEnabled,
            boolean initialVisible,
            boolean isTimingEnabled
    ) {
        this.adFormat = adFormat;
        this.sessionHost = sessionHost;
        this.preloadEnabled = preloadEnabled;
        this.initialVisible = new AtomicBoolean(initialVisible);
        this.resultsReady = new AtomicBoolean(false);
        this.isTimingEnabled = isTimingEnabled;
        // Must run before any send, since isDucPending dereferences ducEnabled.
        refreshDucFlag();
    }

    public void refreshDucFlag() {
        this.ducEnabled = new AtomicBoolean(RemoteConfigs.INSTANCE.getSettings().getBoolean("duc"));
    }

    /**
     * Rereads the remote "duc" setting so the send gate follows config changes between refreshes.
     */
    public void onRefresh() {
        refreshDucFlag();
    }

    /**
     * Dispatches queued requests in the order they were added, then empties the queue. For
     * example, a params request queued before two samples goes out first.
     */
    public void flushPendingSends() {
        for (int i = 0; i < pendingSends.size(); i++) {
            RequestDispatcher.getInstance().dispatch(pendingSends.get(i));
        }
        pendingSends.clear();
    }

    /**
     * Only acts for banners. If the engine is holding banners back, the view stays hidden.
     * Visibility changes run on the UI thread.
     */
    public void scheduleReveal() {
        if (adFormat != AdFormat.BANNER) return;
        if (!AdEngine.INSTANCE.isBannerHeld()) {
            AsyncUtils.runOnUiThread(this::revealBanner);
        }
    }

    @Override
    public void releaseResources() {
        // Held sends go out only if the duc gate is open. Otherwise the clear at the end of this
        // method discards them.
        if (pendingSends.size() > 0 && !isDucPending()) {
            flushPendingSends();
        }
        adViewListener = null;
        adHolder = null;
        adStarted.set(false);
        paramsFetched.set(false);
        this.adParams = null;
        paramsInterceptor = null;
        pageLoaded.set(false);
        // Unregistering before the field is nulled stops the event bus from calling onUserConsumed
        // on a released session.
        AdEngine.INSTANCE.getEventBus().unregister(consumerCallback);
        consumerCallback = null;
        sessionHost = null;
        pendingSends.clear();
    }

    public void setSessionConfig(SessionConfig sessionConfig) {
        this.sessionConfig = sessionConfig;
    }

    public void startSession(
            String adId,
            AdHolder adHolder,
            SessionConfig sessionConfig,
            ParamsInterceptor paramsInterceptor
    ) {
        setAdHolder(adHolder);
        // A fresh AdParams per session, seeded with the ad id and the holder's ad data.
        this.adParams = new AdParams(adId, adHolder.getAdData());
        this.sessionConfig = sessionConfig;
        this.paramsInterceptor = paramsInterceptor;
        // Connects the engine's ON_USER_CONSUMED event to onUserConsumed. releaseResources undoes
        // this.
        this.consumerCallback = new ConsumerCallback<>(SessionEvent.ON_USER_CONSUMED, this::onUserConsumed);
        AdEngine.INSTANCE.getEventBus().register(consumerCallback);
        // If banners are held at start, the banner is hidden now. This only takes effect when
        // isTimingEnabled is set.
        if (AdEngine.INSTANCE.isBannerHeld()) {
            hideBannerIfNeeded();
        }
    }

    // Sends are held back while "duc" is on and the user has not consumed the ad yet.
    public boolean isDucPending() {
        return ducEnabled.get() && !consumed.get();
    }

    @Override
    public void onPageLoaded(WeakReference<WebView> webViewWeakReference, String url) {
        // Only the first page load of a session is handled. The URL passed in is kept only when it
        // is non-empty.
        if (pageLoaded.get()) return;
        pageLoaded.set(true);
        if (!TextUtils.isEmpty(url)) adParams.setUrl(url);
        // With preload, HTML and tag are fetched together, and the ad start is sent only after the
        // tag fetch completes (onWebViewReady). Without preload, the ad start goes out at once,
        // and HTML and tag are prefetched with no-op callbacks only if the ad was visible at
        // creation.
        if (preloadEnabled) {
            fetchHtmlThenCallback(webViewWeakReference, new ReadyCallback(() -> {}));
            fetchTagThenCallback(webViewWeakReference, new ReadyCallback(() -> onWebViewReady(webViewWeakReference)));
        } else {
            sendAdStart(webViewWeakReference);
            if (initialVisible.get()) {
                fetchHtmlThenCallback(webViewWeakReference, new ReadyCallback(() -> {}));
                fetchTagThenCallback(webViewWeakReference, new ReadyCallback(() -> {}));
            }
        }
    }

    public final void sendAdStart(WeakReference<WebView> webViewWeakReference) {
        // Order matters: params are filled from the holder before the exclusion check, because the
        // check reads the ad unit id that fillAdParams sets.
        AdEngine.INSTANCE.markAdStart();
        fillAdParams(webViewWeakReference);
        if (!isExcludedGamAdUnit()) {
            sendReadyParams(webViewWeakReference);
            sendSampleIfNeeded(webViewWeakReference);
            maybeRequestStats(webViewWeakReference);
        }
    }

    public boolean isExcludedGamAdUnit() {
        // True only when every part holds: a holder is present, its SDK is GAM, engine config and
        // adParams exist, and the ad unit id is in the excluded set. Any null part yields false,
        // so the ad is not excluded.
        return adHolder != null && adHolder.getAdSdk() == AdSdk.GAM && AdEngine.INSTANCE.getConfig() != null && adParams != null && AdEngine.INSTANCE.getConfig().getExcludedAdUnits().contains(adParams.getAdUnitId());
    }

    /**
     * Copies holder data into the session params. Web view info is added only while the WebView is
     * still alive. adHolder must be non-null whenever adParams is.
     */
    public final void fillAdParams(WeakReference<WebView> webViewWeakReference) {
        if (adParams == null) return;
        if (webViewWeakReference != null && webViewWeakReference.get() != null)
            adParams.setWebViewInfo(adHolder.getWebViewInfo(webViewWeakReference.get()));
        adParams.setAdUnitId(adHolder.getAdUnitId());
        adParams.setMediationInfo(adHolder.getMediationInfo());
        adParams.setSessionConfig(sessionConfig);
        adParams.setAdFormat(adFormat);
        // The requested format and the actual format are both set to this session's format.
        adParams.setRequestedAdFormat(adFormat);
        adParams.setAdSdk(adHolder.getAdSdk());
        adParams.setAdExtras(adHolder.getAdExtras());
        adParams.setAdData(adHolder.getAdData());
    }

    public void setAdHolder(AdHolder adHolder) {
        this.adHolder = adHolder;
    }

    @Override
    public void setAdViewListener(AdViewListener adViewListener) {
        this.adViewListener = adViewListener;
    }

    /**
     * Posting defers the work. sendParamsReady checks the WebView and holder again at run time,
     * since the session may have been released in between.
     */
    public final void sendReadyParams(WeakReference<WebView> webViewWeakReference) {
        if (webViewWeakReference != null && webViewWeakReference.get() != null && adParams != null)
            MainHandler.getInstance().post(new ReadyCallback(() -> sendParamsReady(webViewWeakReference)));
    }

    private void sendParamsReady(WeakReference<WebView> webViewWeakReference) {
        if (webViewWeakReference != null && webViewWeakReference.get() != null && adHolder != null) {
            try {
                // The host hears ON_PARAMS_READY before the params request is built. A
                // JSONException from building it is logged and nothing is sent.
                sessionHost.dispatchEvent(SessionEvent.ON_PARAMS_READY, adParams);
                sendParamsRequest(this.adParams);
            } catch (JSONException e) {
                ErrorLogger.log(e);
            }
        }
    }

    @Override
    public void onConsumed(ConsumedValue<String> consumedValue) {
        // Two events must both arrive before gated sends flush. If the user-consumed event comes
        // first, nothing flushes there because resultsReady is false. This call then sets
        // resultsReady, finds the gate open, and flushes. In the reverse order, onUserConsumed
        // does the flush.
        if (adParams != null) adParams.setConsumedValue(consumedValue.getValue());
        resultsReady.set(true);
        if (isDucPending()) return;
        flushPendingSends();
    }

    @Override
    public void resetFlags() {
        // Clears only the per-ad progress flags. pageLoaded and the fetch flags keep their values.
        adStarted.set(false);
        paramsFetched.set(false);
        stopped.set(false);
    }

    private void onWebViewReady(WeakReference<WebView> webViewWeakReference) {
        sendAdStart(webViewWeakReference);
    }

    @Override
    public void renewParams() {
        // Builds a new AdParams from the current one. adParams must be non-null here.
        this.adParams = new AdParams(adParams);
    }

    public final void maybeRequestStats(WeakReference<WebView> webViewWeakReference) {
        if (webViewWeakReference != null && webViewWeakReference.get() != null && adParams != null) {
            // Sampled by the remote "statRate" value. When the sample says no, no timing is read
            // at all.
            if (!AsyncUtils.shouldSample(RemoteConfigs.INSTANCE.getSettings().getDouble("statRate"))) return;
            AsyncUtils.runOnUiThread(() -> requestTiming(webViewWeakReference));
        }
    }

    private void requestTiming(WeakReference<WebView> webViewWeakReference) {
        // WebView.evaluateJavascript must run on the UI thread, which is why the caller posts
        // this. The script result string is passed to onTimingResult.
        webViewWeakReference.get()
                .evaluateJavascript("window.getTiming();", new JsResultCallback<>(s -> onTimingResult(webViewWeakReference, s)));
    }

    private void onTimingResult(WeakReference<WebView> webViewWeakReference, String result) {
        try {
            // Expects a JSON object with "cr" (defaulting to 0) and an optional "pt" object. The
            // timing request is scheduled only after a successful parse. Malformed JSON is
            // ignored, and no request is sent.
            if (adParams != null && !TextHelper.isNullOrEmpty(result)) {
                JSONObject data = new JSONObject(result);
                adParams.setCr(data.optDouble("cr", 0));
                adParams.setPerformanceTiming(data.optJSONObject("pt"));
                scheduleTimingRequest(webViewWeakReference);
            }
        } catch (JSONException ignore) {
        }
    }

    public final void scheduleTimingRequest(WeakReference<WebView> webViewWeakReference) {
        MainHandler.getInstance().post(new ReadyCallback(() -> sendTimingRequest(webViewWeakReference)));
    }

    public final void sendSampleIfNeeded(WeakReference<WebView> webViewWeakReference) {
        // Sends a sample only for sample formats the sample handler accepts. The call uses an
        // empty item list, showBanner false, saveSample true and no callback.
        if (webViewWeakReference != null && webViewWeakReference.get() != null && adParams != null && AsyncUtils.isSampleFormat(adFormat) && SampleAdDataHandler.getInstance().shouldSendSample(adParams)) {
            requestAds(webViewWeakReference, new ArrayList<>(), false, true, null);
        }
    }

    @Override
    public void requestAdsNoParams(WeakReference<WebView> webViewWeakReference, List<AdRequestItem> adRequestItems, ReadyCallback readyCallback) {
        // Marking params as fetched makes a later stopAd a no-op. This path always passes
        // showBanner true.
        paramsFetched.set(true);
        requestAds(webViewWeakReference, adRequestItems, true, false, readyCallback);
    }

    @Override
    public void destroyParams() {
        // Resets the current params object in place, so every holder of this reference sees the
        // reset.
        adParams.reset();
    }

    private void loadLocationHref(WeakReference<WebView> webViewWeakReference, ReadyCallback readyCallback) {
        webViewWeakReference.get().evaluateJavascript("window.location.href", new JsResultCallback<>(s -> onLocationResult(readyCallback, webViewWeakReference, s)));
    }

    /**
     * The readyCallback is posted on every path, so the request chain continues even after
     * release. When the script returns an empty result, the WebView's own getUrl() is used
     * instead.
     */
    private void onLocationResult(ReadyCallback readyCallback, WeakReference<WebView> webViewWeakReference, String s) {
        if (adParams == null) {
            MainHandler.getInstance().post(readyCallback);
            return;
        }
        if (!TextUtils.isEmpty(s)) {
            adParams.setUrl(s);
        } else {
            adParams.setUrl(webViewWeakReference.get().getUrl());
        }
        MainHandler.getInstance().post(readyCallback);
    }

    public final void fetchLocationOrFinish(WeakReference<WebView> webViewWeakReference, ReadyCallback readyCallback) {
        // The page is queried only while the URL is still empty. Otherwise the chain moves on at
        // once. adParams must be non-null here.
        if (webViewWeakReference != null && webViewWeakReference.get() != null && TextUtils.isEmpty(adParams.getUrl())) {
            AsyncUtils.runOnUiThread(() -> loadLocationHref(webViewWeakReference, readyCallback));
        } else {
            MainHandler.getInstance().post(readyCallback);
        }
    }

    public void hideBannerIfNeeded() {
        if (adFormat != AdFormat.BANNER) return;
        // Only banners are hidden, and only when timing is enabled. isTimingEnabled is a Boolean
        // that is unboxed here.
        if (isTimingEnabled) {
            AsyncUtils.runOnUiThread(this::hideBanner);
        }
    }

    private void hideBanner() {
        if (adHolder != null && adHolder.getAdView() != null) adHolder.getAdView().setVisibility(View.INVISIBLE);
    }

    private void revealBanner() {
        // Only undoes the INVISIBLE state that hideBanner sets. A view in any other visibility
        // state is left alone.
        if (adHolder != null && adHolder.getAdView() != null && adHolder.getAdView().getVisibility() == View.INVISIBLE)
            adHolder.getAdView().setVisibility(View.VISIBLE);
    }

    @Override
    public void requestAds(WeakReference<WebView> webViewWeakReference, List<AdRequestItem> adRequestItems, boolean showBanner, boolean saveSample, ReadyCallback readyCallback) {
        // For an excluded GAM unit the readyCallback is not posted, so the caller's continuation
        // never runs.
        if (isExcludedGamAdUnit()) return;
        if (webViewWeakReference != null && webViewWeakReference.get() != null) {
            if (showBanner) {
                hideBannerIfNeeded();
            }
            // The chain runs: resolve URL, then resolve tag, then sendAdRequest. Each step hands
            // off through a posted ReadyCallback.
            fetchLocationOrFinish(webViewWeakReference, new ReadyCallback(() -> fetchTagThenSend(webViewWeakReference, adRequestItems, showBanner, saveSample, readyCallback)));
        } else {
            MainHandler.getInstance().post(readyCallback);
        }
    }

    public final void fetchHtmlThenCallback(WeakReference<WebView> webViewWeakReference, ReadyCallback readyCallback) {
        // A fetch starts only when HTML is still empty and the WebView and holder exist. In every
        // other case the callback is posted right away.
        if (adParams != null && TextUtils.isEmpty(adParams.getHtml()) && webViewWeakReference != null && webViewWeakReference.get() != null && adHolder != null) {
            // Coalesces concurrent fetches. For example, a preload fetch is in flight and
            // requestAdsWithParams asks again: the second callback waits here and is posted when
            // the first result arrives.
            if (htmlFetching.get()) {
                pendingHtmlCallbacks.add(readyCallback);
                return;
            }
            htmlFetching.set(true);
            AsyncUtils.runOnUiThread(() -> loadHtmlThenCallback(webViewWeakReference, readyCallback));
            return;
        }
        MainHandler.getInstance().post(readyCallback);
    }

    private void loadHtmlThenCallback(WeakReference<WebView> webViewWeakReference, ReadyCallback readyCallback) {
        webViewWeakReference.get().evaluateJavascript("window.getHtml();", new JsResultCallback<>(s -> onHtmlResult(readyCallback, s)));
    }

    private void onHtmlResult(ReadyCallback readyCallback, String s) {
        try {
            if (!TextHelper.isNullOrEmpty(s)) {
                // Reads the "html" field. The literal string "null" is not stored.
                String html = new JSONObject(s).optString("html");
                if (adParams != null && !html.equalsIgnoreCase("null")) adParams.setHtml(html);
            }
        } catch (JSONException e) {
            ErrorLogger.log(e);
        }
        // The caller's callback joins the queue, and all queued callbacks are posted in order. The
        // flag is then cleared, so waiters are released even when parsing fails.
        pendingHtmlCallbacks.add(readyCallback);
        for (int i = 0; i < pendingHtmlCallbacks.size(); i++) {
            MainHandler.getInstance().post(pendingHtmlCallbacks.get(i));
        }
        pendingHtmlCallbacks.clear();
        htmlFetching.set(false);
    }

    public final void fetchTagThenCallback(WeakReference<WebView> webViewWeakReference, ReadyCallback readyCallback) {
        // The holder's own tag is preferred when it has one. The page script is asked only as a
        // fallback, with the same in-flight queuing as the HTML fetch.
        if (adParams != null && TextUtils.isEmpty(adParams.getTag())) {
            String tag = adHolder != null ? adHolder.getAdTag() : "";
            if (!TextUtils.isEmpty(tag)) {
                this.adParams.setTag(tag);
                MainHandler.getInstance().post(readyCallback);
                return;
            }
            if (webViewWeakReference != null && webViewWeakReference.get() != null && adHolder != null) {
                if (tagFetching.get()) {
                    pendingTagCallbacks.add(readyCallback);
                    return;
                }
                tagFetching.set(true);
                AsyncUtils.runOnUiThread(() -> loadTagThenCallback(webViewWeakReference, readyCallback));
                return;
            }
        }
        MainHandler.getInstance().post(readyCallback);
    }

    private void fetchTagThenSend(WeakReference<WebView> webViewWeakReference, List<AdRequestItem> adRequestItems, boolean showBanner, boolean saveSample, ReadyCallback readyCallback) {
        fetchTagThenCallback(webViewWeakReference, new ReadyCallback(() -> sendAdRequest(webViewWeakReference, adRequestItems, showBanner, saveSample, readyCallback)));
    }

    public final void requestAdsWithParams(WeakReference<WebView> webViewWeakReference, List<AdRequestItem> adRequestItems, boolean showBanner, boolean saveSample, AdParams adParams, ReadyCallback readyCallback) {
        // There are three routes. A sample with an interceptor is intercepted first. A sample
        // without an interceptor is sent directly. A non-sample first makes sure HTML is loaded,
        // then goes through sendAdRequestWithInterceptor.
        if (saveSample && paramsInterceptor != null) {
            paramsInterceptor.intercept(adParams, params -> onSampleParamsIntercepted(webViewWeakReference, adRequestItems, showBanner, saveSample, readyCallback, params));
        } else if (saveSample) {
            sendAdRequestWithParams(webViewWeakReference, adRequestItems, showBanner, saveSample, adParams, readyCallback);
        } else {
            fetchHtmlThenCallback(webViewWeakReference, new ReadyCallback(() -> sendAdRequestWithInterceptor(adParams, webViewWeakReference, adRequestItems, showBanner, saveSample, readyCallback)));
        }
    }

    private void sendAdRequest(WeakReference<WebView> webViewWeakReference, List<AdRequestItem> adRequestItems, boolean showBanner, boolean saveSample, ReadyCallback readyCallback) {
        requestAdsWithParams(webViewWeakReference, adRequestItems, showBanner, saveSample, adParams, readyCallback);
    }

    private void onSampleParamsIntercepted(WeakReference<WebView> webViewWeakReference, List<AdRequestItem> adRequestItems, boolean showBanner, boolean saveSample, ReadyCallback readyCallback, AdParams adParams) {
        sendAdRequestWithParams(webViewWeakReference, adRequestItems, showBanner, saveSample, adParams, readyCallback);
    }

    private void sendAdRequestWithInterceptor(AdParams adParams, WeakReference<WebView> webViewWeakReference, List<AdRequestItem> adRequestItems, boolean showBanner, boolean saveSample, ReadyCallback readyCallback) {
        // Copies the session's latest HTML into the params being sent. When they come from
        // sendAdRequest, these are the same object.
        if (this.adParams != null) adParams.setHtml(this.adParams.getHtml());
        // Both branches stop the WebView and reveal the banner only when showBanner is true. The
        // readyCallback reaches the caller only through stopWebView, so it is posted only in that
        // case.
        if (paramsInterceptor != null)
            paramsInterceptor.intercept(adParams, params -> sendAdRequestInternal(webViewWeakReference, adRequestItems, showBanner, saveSample, readyCallback, params));
        else
            sendAdRequestWithParams(webViewWeakReference, adRequestItems, showBanner, saveSample, adParams, new ReadyCallback(() -> finishIfSent(showBanner, webViewWeakReference, readyCallback)));
    }

    private void sendAdRequestInternal(WeakReference<WebView> webViewWeakReference, List<AdRequestItem> adRequestItems, boolean showBanner, boolean saveSample, ReadyCallback readyCallback, AdParams adParams) {
        sendAdRequestWithParams(webViewWeakReference, adRequestItems, showBanner, saveSample, adParams, new ReadyCallback(() -> finishAfterStop(showBanner, webViewWeakReference, readyCallback)));
    }

    private void finishAfterStop(boolean showBanner, WeakReference<WebView> webViewWeakReference, ReadyCallback readyCallback) {
        if (showBanner) {
            stopWebView(webViewWeakReference, readyCallback);
            scheduleReveal();
        }
    }

    public final void sendAdRequestWithParams(WeakReference<WebView> webViewWeakReference, List<AdRequestItem> adRequestItems, boolean showBanner, boolean saveSample, AdParams adParams, ReadyCallback readyCallback) {
        // Like requestAds, an excluded GAM unit returns without posting the callback.
        if (isExcludedGamAdUnit()) return;
        if (webViewWeakReference != null && webViewWeakReference.get() != null && adHolder != null) {
            if (this.adParams != null) {
                // The given params may come from an interceptor. Their tag, ltag, HTML and URL are
                // copied into the session params, and those are what gets sent.
                this.adParams.setTag(adParams.getTag());
                this.adParams.setLtag(adParams.getLtag());
                this.adParams.setHtml(adParams.getHtml());
                this.adParams.setUrl(adParams.getUrl());
                try {
                    // A sample sends one request built from the session params. Otherwise each
                    // item gets its own AdParams copy carrying that item. For example, three items
                    // give three requests, and an empty list sends nothing but still posts the
                    // callback.
                    if (saveSample) {
                        saveAndSendSample(showBanner, saveSample, this.adParams);
                    } else {
                        for (AdRequestItem adRequestItem : adRequestItems) {
                            AdParams adaptedParams = new AdParams(this.adParams, this.adParams.getMetadata());
                            adaptedParams.setAdRequestItem(adRequestItem);
                            saveAndSendSample(showBanner, saveSample, adaptedParams);
                        }
                    }
                    // Reached only if every request was built. After a JSONException the error is
                    // logged and the callback is not posted.
                    MainHandler.getInstance().post(readyCallback);
                } catch (JSONException e) {
                    ErrorLogger.log(e);
                }
                return;
            }
        }
        MainHandler.getInstance().post(readyCallback);
    }

    public final void saveAndSendSample(boolean showBanner, boolean saveSample, AdParams adaptedParams) throws JSONException {
        // The response handler stores the sample through SampleAdDataHandler only when saveSample
        // is set.
        SampleRequest sampleRequest = new SampleRequest(showBanner, saveSample, true, adaptedParams, ResponseType.class, (v, t, p) -> {
            if (saveSample) {
                SampleAdDataHandler.getInstance().saveOrUpdateSample(adaptedParams);
            }
        });
        // The duc gate is checked first. Without it, non-banner sends wait for resultsReady, while
        // banner sends go out at once. For example, with showBanner true, duc off and resultsReady
        // false, the request is dispatched immediately.
        if (isDucPending()) {
            pendingSends.add(sampleRequest);
        } else if (!resultsReady.get() && !showBanner) {
            pendingSends.add(sampleRequest);
        } else {
            RequestDispatcher.getInstance().dispatch(sampleRequest);
        }
    }

    private void finishIfSent(boolean showBanner, WeakReference<WebView> webViewWeakReference, ReadyCallback readyCallback) {
        if (showBanner) {
            stopWebView(webViewWeakReference, readyCallback);
            scheduleReveal();
        }
    }

    @Override
    public void stopAd(WeakReference<WebView> webViewWeakReference) {
        // Skipped once params have been fetched through requestAdsNoParams. That path does its own
        // stop later.
        if (paramsFetched.get()) return;
        stopWebView(webViewWeakReference, null);
    }

    public final void stopWebView(WeakReference<WebView> webViewWeakReference, ReadyCallback readyCallback) {
        // A second stop only posts the callback. Every path posts readyCallback exactly once, so
        // callers chained on a stop always continue.
        if (stopped.get()) {
            MainHandler.getInstance().post(readyCallback);
            return;
        }
        stopped.set(true);
        if (adViewListener != null) adViewListener.onStop();
        // A non-banner is stopped through its holder. A banner's WebView is emptied instead, on
        // the UI thread.
        if (adFormat != AdFormat.BANNER) {
            if (adHolder != null) adHolder.stop();
            MainHandler.getInstance().post(readyCallback);
            return;
        }
        if (webViewWeakReference != null && webViewWeakReference.get() != null) {
            AsyncUtils.runOnUiThread(() -> finishBannerLoad(webViewWeakReference, readyCallback));
        } else {
            MainHandler.getInstance().post(readyCallback);
        }
    }

    private void finishBannerLoad(WeakReference<WebView> webViewWeakReference, ReadyCallback readyCallback) {
        // The WebView is checked again on the UI thread, since it may have been collected between
        // posting and running.
        if (webViewWeakReference != null && webViewWeakReference.get() != null)
            loadBlankPage(webViewWeakReference, readyCallback);
        else
            MainHandler.getInstance().post(readyCallback);
    }

    // Replaces the banner content with an empty page that stubs the active view hook.
    public void loadBlankPage(WeakReference<WebView> webViewWeakReference, ReadyCallback readyCallback) {
        // Uses about:blank as the base URL, so the empty document has no origin of the ad page.
        webViewWeakReference.get().loadDataWithBaseURL("about:blank", "<!doctype HTML><html><head><script>function AFMA_updateActiveView() { return null; }</script></head><body></body></html>", "text/html", "UTF-8", null);
        MainHandler.getInstance().post(readyCallback);
    }

    @Override
    public void sendTimeout(long delay) {
        // With an interceptor, only the intercepted ad data is copied back, and the session params
        // are then sent. Without one, the session params are sent as they are.
        if (paramsInterceptor != null)
            paramsInterceptor.intercept(adParams, params -> onTimeoutParams(delay, params));
        else
            RequestDispatcher.getInstance().dispatch(new TimeoutRequest(delay, adParams));
    }

    private void onTimeoutParams(long delay, AdParams params) {
        try {
            this.adParams.setAdData(params.getAdData());
            // Any exception, including a null session params, is logged and no timeout request is
            // sent.
            RequestDispatcher.getInstance().dispatch(new TimeoutRequest(delay, adParams));
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void reportStat(String eventName) {
        if (this.adParams == null) return;
        // The event name is written onto the shared session params, so it stays on them for later
        // requests built from that object.
        this.adParams.setEventName(eventName);
        RequestDispatcher.getInstance().dispatch(new StatRequest(this.adParams));
    }

    private void sendTimingRequest(WeakReference<WebView> webViewWeakReference) {
        if (webViewWeakReference == null || webViewWeakReference.get() == null || adHolder == null)
            return;
        // A separate copy is marked as timing, so the session params themselves are not marked.
        // this.adParams must be non-null here.
        AdParams timingParams = new AdParams(this.adParams, this.adParams.getMetadata());
        timingParams.markAsTiming();
        TimingRequest timingRequest = new TimingRequest(timingParams, ResponseType.class, (v, t, p) -> {
        });
        RequestDispatcher.getInstance().dispatch(timingRequest);
    }

    private void loadTagThenCallback(WeakReference<WebView> webViewWeakReference, ReadyCallback readyCallback) {
        webViewWeakReference.get().evaluateJavascript("window.getTag();", new JsResultCallback<>(s -> onTagResult(readyCallback, s)));
    }

    private void onTagResult(ReadyCallback readyCallback, String result) {
        try {
            if (adParams != null && !TextHelper.isNullOrEmpty(result)) {
                JSONObject response = new JSONObject(result);
                // optString returns "" for a missing key, so ltag may be set to an empty string.
                // Only the literal "null" is skipped. A tag is set only when it is non-empty and
                // not "null".
                String ltag = response.optString("ltag");
                if (!ltag.equalsIgnoreCase("null")) {
                    adParams.setLtag(ltag);
                }
                String tag = response.optString("tag", "");
                if (!TextUtils.isEmpty(tag) && !tag.equalsIgnoreCase("null")) {
                    adParams.setTag(tag);
                }
            }
        } catch (JSONException e) {
            ErrorLogger.log(e);
        }
        // Same release pattern as onHtmlResult: every waiter is posted and the flag is cleared,
        // even when parsing fails.
        pendingTagCallbacks.add(readyCallback);
        for (int i = 0; i < pendingTagCallbacks.size(); i++) {
            MainHandler.getInstance().post(pendingTagCallbacks.get(i));
        }
        pendingTagCallbacks.clear();
        tagFetching.set(false);
    }

    /**
     * Returns Unit so it can serve as the Kotlin function the ConsumerCallback expects. Sends
     * flush here only when resultsReady was already set by onConsumed.
     */
    public Unit onUserConsumed(Object s) {
        consumed.set(true);
        if (resultsReady.get()) flushPendingSends();
        return Unit.INSTANCE;
    }

    public final void sendParamsRequest(AdParams adParams) throws JSONException {
        ParamsRequest paramsRequest = new ParamsRequest(adParams, ResponseType.class, (v, t, p) -> {
        });
        // Params requests are gated only by duc, unlike sample requests, which can also wait for
        // resultsReady.
        if (isDucPending())
            pendingSends.add(paramsRequest);
        else
            RequestDispatcher.getInstance().dispatch(paramsRequest);
    }
}
