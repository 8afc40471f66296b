/*
 * Immutable holder for the value passed to a session's onConsumed.
 */
package p.haeg.w;

public class ConsumedValue<T> {

    private final T value;

    public ConsumedValue(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
