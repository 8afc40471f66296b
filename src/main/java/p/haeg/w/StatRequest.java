package p.haeg.w;

/** The session params as they are when made, with the event name. */
public class StatRequest extends SendCallback {

    public StatRequest(AdParams adParams) {
        super("stat", new AdParams(adParams, adParams.getMetadata()), null, null);
    }
}
