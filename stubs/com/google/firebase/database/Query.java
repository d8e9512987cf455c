// Stands in for Firebase's Realtime Database Query (part of a small working replacement of the
// Realtime Database, written for this project): a location, optionally ordered by a child and
// limited to string values of that child between startAt and endAt (what GeoFire asks for).
package com.google.firebase.database;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private final String orderByChild;
    private final String startAt;
    private final String endAt;

    Query(FirebaseDatabase database, List<String> path, String orderByChild, String startAt, String endAt) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
        this.startAt = startAt;
        this.endAt = endAt;
    }

    public Query orderByChild(String childPath) {
        return new Query(database, path, childPath, startAt, endAt);
    }

    public Query startAt(String value) {
        return new Query(database, path, orderByChild, value, endAt);
    }

    public Query endAt(String value) {
        return new Query(database, path, orderByChild, startAt, value);
    }

    /** Called later with the value now, and again whenever that value changes. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener, null, false);
        return listener;
    }

    /** Called once, later, with the value now. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(this, listener, null, true);
    }

    /** Called later with each child now, and again as children are added, changed and removed. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.listen(this, null, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.unlisten(this, listener);
    }

    boolean sameAs(Query other) {
        return database == other.database && path.equals(other.path) && Objects.equals(orderByChild, other.orderByChild)
                && Objects.equals(startAt, other.startAt) && Objects.equals(endAt, other.endAt);
    }

    /** Applies the ordering and the range to an ordered copy of the location's value. */
    Object select(Object value) {
        if (orderByChild == null || !(value instanceof Map)) {
            return value;
        }
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            Object child = childValue(entry.getValue());
            if (inRange(child)) {
                children.add(new AbstractMap.SimpleEntry<>((String) entry.getKey(), entry.getValue()));
            }
        }
        // A stable sort, so children with equal values stay in key order.
        Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                return compareValues(childValue(a.getValue()), childValue(b.getValue()));
            }
        });
        Map<String, Object> selected = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : children) {
            selected.put(entry.getKey(), entry.getValue());
        }
        return selected.isEmpty() ? null : selected;
    }

    private Object childValue(Object node) {
        for (String segment : FirebaseDatabase.parse(orderByChild)) {
            node = FirebaseDatabase.childOf(node, segment);
        }
        return node;
    }

    private boolean inRange(Object value) {
        if (startAt == null && endAt == null) {
            return true;
        }
        if (!(value instanceof String)) {
            return false;
        }
        String text = (String) value;
        return (startAt == null || text.compareTo(startAt) >= 0) && (endAt == null || text.compareTo(endAt) <= 0);
    }

    /** Firebase's order of child values: none, false, true, numbers, strings, then nodes. */
    private static int compareValues(Object a, Object b) {
        int rankA = rank(a);
        int rankB = rank(b);
        if (rankA != rankB) {
            return rankA < rankB ? -1 : 1;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 2 : 1;
        }
        if (value instanceof Number) {
            return 3;
        }
        if (value instanceof String) {
            return 4;
        }
        return 5;
    }
}
