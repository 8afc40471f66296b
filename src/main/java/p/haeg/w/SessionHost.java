package p.haeg.w;

/** Handed in by the library's caller: told of the session's events. */
public interface SessionHost {

    void dispatchEvent(SessionEvent event, AdParams params);
}
