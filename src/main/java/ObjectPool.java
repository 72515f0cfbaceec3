import java.util.Vector;

// Object pool for MapEvent instances
public class ObjectPool {
    private Vector items;

    // Initialize the pool with capacity
    public ObjectPool(int capacity) {
        items = new Vector(capacity);
    }

    public MapEvent acquire() {
        MapEvent event;
        int size = items.size();
        if (size > 0) {
            // Reuses the most recently released event; a new one is created only when the pool is
            // empty.
            event = (MapEvent)items.elementAt(size - 1);
            items.removeElementAt(size - 1);
        } else {
            event = new MapEvent();
        }
        return event;
    }

    // Return an event to the pool
    public void release(MapEvent event) {
        // The contains check keeps the same event from being pooled twice and handed out to two
        // owners; it costs a linear scan.
        if (!items.contains(event)) {
            items.addElement(event);
        }
    }
}
