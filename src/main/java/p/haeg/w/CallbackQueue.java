package p.haeg.w;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An ordered list that several threads may add to and drain. */
public class CallbackQueue<T> {

    private final List<T> items = Collections.synchronizedList(new ArrayList<>());

    public void add(T item) {
        items.add(item);
    }

    public T get(int index) {
        return items.get(index);
    }

    public int size() {
        return items.size();
    }

    public void clear() {
        items.clear();
    }
}
