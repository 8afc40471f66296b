/*
 * Holds process-wide state behind INSTANCE: the EventBus that sessions register consumers on, a
 * running count of ad starts, whether a banner is held back, and the engine config.
 */
package p.haeg.w;

import java.util.concurrent.atomic.AtomicInteger;

/** The engine state that sessions share. */
public class AdEngine {

    public static final AdEngine INSTANCE = new AdEngine();

    private final EventBus eventBus = new EventBus();
    /**
     * Atomic, so starts counted from several threads are each kept; tests compare it before and
     * after to see exactly one start.
     */
    private final AtomicInteger adStarts = new AtomicInteger();
    private volatile boolean bannerHeld;
    private volatile EngineConfig config;

    public EventBus getEventBus() {
        return eventBus;
    }

    public boolean isBannerHeld() {
        return bannerHeld;
    }

    public void setBannerHeld(boolean bannerHeld) {
        this.bannerHeld = bannerHeld;
    }

    /** Null until the caller sets one. */
    public EngineConfig getConfig() {
        return config;
    }

    public void setConfig(EngineConfig config) {
        this.config = config;
    }

    public void markAdStart() {
        adStarts.incrementAndGet();
    }

    public int getAdStarts() {
        return adStarts.get();
    }
}
