// Stands in for Firebase's DataSnapshot (part of a small working replacement of the Realtime
// Database, written for this project): a copy of the value at a location when it was read. A node
// reads back as a Map, a list as a List, and numbers and strings as written.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    /** A private copy, with children in Firebase's order; null when there is no value. */
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public String getKey() {
        return key;
    }

    /** A fresh copy of the value (a Map for a node, a List for a list), or null. */
    public Object getValue() {
        return FirebaseDatabase.ordered(value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(GenericTypeIndicator<T> type) {
        return (T) getValue();
    }

    public long getChildrenCount() {
        long count = 0;
        for (DataSnapshot ignored : getChildren()) {
            count++;
        }
        return count;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot(String.valueOf(entry.getKey()), entry.getValue()));
            }
        } else if (value instanceof List) {
            List<?> items = (List<?>) value;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) != null) {
                    children.add(new DataSnapshot(String.valueOf(i), items.get(i)));
                }
            }
        }
        return children;
    }

    public DataSnapshot child(String path) {
        List<String> segments = FirebaseDatabase.parse(path);
        Object node = value;
        for (String segment : segments) {
            node = FirebaseDatabase.childOf(node, segment);
        }
        return new DataSnapshot(segments.isEmpty() ? key : segments.get(segments.size() - 1), node);
    }
}
