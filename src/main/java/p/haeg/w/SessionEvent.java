/*
 * Events on the engine EventBus, also reported to the SessionHost.
 */
package p.haeg.w;

public enum SessionEvent {
    ON_USER_CONSUMED,
    ON_PARAMS_READY
}
