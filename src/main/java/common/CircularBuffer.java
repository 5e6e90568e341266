/*
 * Fixed ring of Object slots. Head indexes the latest write and is -1 when empty, and full turns
 * on at the first wrap; after that, get maps logical index 0 to the oldest slot at head+1.
 */
package common;

/**
 * A fixed-capacity circular buffer that overwrites the oldest elements once full.
 */
public class CircularBuffer {
    int head = -1;
    final Object [] items;
    final int capacity;
    boolean full = false;

    public CircularBuffer(int capacity) {
        this.items = new Object[capacity];
        this.capacity = capacity;
    }

    public void add(Object obj) {
        head++;
        // With capacity 3, the fourth add makes head 3, writes slot 0, sets full, and stores head
        // as 0; capacity 0 makes this modulo throw.
        int loc = head % capacity;
        items[loc] = obj;
        // the buffer counts as full once the write position wraps around
        if (!full && head == capacity) {
            full = true;
        }
        head = loc;
    }

    public void clear() {
        // Slots keep their old references; only head and full reset.
        head = -1;
        full = false;
    }

    public Object get(int i) {
        if (!full) {
            if (i > head) {
                throw new RuntimeException("Index out of bounds: "+i+">"+head);
            }
            return items[i];
        }
        if (i >= capacity) {
            throw new RuntimeException("Index out of bounds: "+i+">="+capacity);
        }
        // For example, with capacity 3 and head 0 after four adds, get(0) reads slot 1, the oldest
        // remaining item.
        int loc = (head+1+i)%capacity;
        return items[loc];
    }

    public Object getUnchecked(int i) {
        if (!full) {
            return items[i];
        }
        int loc = (head+1+i)%capacity;
        return items[loc];
    }

    public Object getLast() {
        return head != -1 ? items[head] : null;
    }

    public int size() {
        return full ? capacity : head+1;
    }

}
