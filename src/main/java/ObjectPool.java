import java.util.Vector;

// Object pool for MapEvent instances
public class ObjectPool {
    private Vector items;

    // Initialize the pool with capacity
    public ObjectPool(int capacity) {
        items = new Vector(capacity);
    }

    public MapEvent acquire() {
        Object obj = null;
        MapEvent sprite;
        int size = items.size();
        if (size > 0) {
            // Reuses the most recently released event; a new one is created only when the pool is
            // empty.
            sprite = (MapEvent)items.elementAt(size - 1);
            items.removeElementAt(size - 1);
        } else {
            sprite = new MapEvent();
        }
        return sprite;
    }

    // Return an event to the pool
    public void release(MapEvent sprite) {
        // The contains check keeps the same event from being pooled twice and handed out to two
        // owners; it costs a linear scan.
        if (!items.contains(sprite)) {
            items.addElement(sprite);
        }
    }
}
