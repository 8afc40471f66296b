package p.haeg.w;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hands each posted value to the callbacks registered for its event, on the poster's thread. */
public class EventBus {

    private final List<ConsumerCallback<?>> callbacks = new CopyOnWriteArrayList<>();

    public void register(ConsumerCallback<?> callback) {
        callbacks.add(callback);
    }

    /** A null callback is allowed and removes nothing. */
    public void unregister(ConsumerCallback<?> callback) {
        callbacks.remove(callback);
    }

    public void post(SessionEvent event, Object value) {
        for (ConsumerCallback<?> callback : callbacks) {
            if (callback.getEvent() == event) callback.consume(value);
        }
    }
}
