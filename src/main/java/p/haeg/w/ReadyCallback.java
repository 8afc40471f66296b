package p.haeg.w;

/** A step to run once the work before it is done. */
public class ReadyCallback implements Runnable {

    private final Runnable runnable;

    public ReadyCallback(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
