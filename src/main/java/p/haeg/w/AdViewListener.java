package p.haeg.w;

/** Handed in by the library's caller: told when the ad is stopped. */
public interface AdViewListener {

    void onStop();
}
