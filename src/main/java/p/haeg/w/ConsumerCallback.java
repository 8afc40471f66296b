package p.haeg.w;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** A consumer that the event bus calls with the value posted for its event. */
public class ConsumerCallback<T> {

    private final SessionEvent event;
    private final Function1<T, Unit> consumer;

    public ConsumerCallback(SessionEvent event, Function1<T, Unit> consumer) {
        this.event = event;
        this.consumer = consumer;
    }

    public SessionEvent getEvent() {
        return event;
    }

    @SuppressWarnings("unchecked")
    public void consume(Object value) {
        consumer.invoke((T) value);
    }
}
