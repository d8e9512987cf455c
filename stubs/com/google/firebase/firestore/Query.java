// Stands in for Firebase's Firestore Query (part of a small working replacement of Firestore, written
// for this project): equality filters and ordering over one collection of the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class Query {
    public enum Direction {
        ASCENDING, DESCENDING
    }

    final FirebaseFirestore firestore;
    final String collection;
    /** Pairs of field and value that a document must hold. */
    private final List<Object[]> filters;
    /** Pairs of field and Direction, first one first. */
    private final List<Object[]> orders;

    Query(FirebaseFirestore firestore, String collection, List<Object[]> filters, List<Object[]> orders) {
        this.firestore = firestore;
        this.collection = collection;
        this.filters = filters;
        this.orders = orders;
    }

    /** Documents whose field is present and equal to the value (numbers compare by value). */
    public Query whereEqualTo(String field, Object value) {
        List<Object[]> more = new ArrayList<>(filters);
        more.add(new Object[]{field, value});
        return new Query(firestore, collection, more, orders);
    }

    /** Orders by the field's value; documents without it come last. */
    public Query orderBy(String field, Direction direction) {
        List<Object[]> more = new ArrayList<>(orders);
        more.add(new Object[]{field, direction});
        return new Query(firestore, collection, filters, more);
    }

    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> matched = new ArrayList<>();
        for (DocumentSnapshot document : firestore.readAll(collection)) {
            if (matches(document)) {
                matched.add(document);
            }
        }
        Collections.sort(matched, new Comparator<DocumentSnapshot>() {
            @Override
            public int compare(DocumentSnapshot a, DocumentSnapshot b) {
                for (Object[] order : orders) {
                    Object x = a.get((String) order[0]);
                    Object y = b.get((String) order[0]);
                    int result = compareValues(x, y);
                    if (order[1] == Direction.DESCENDING && x != null && y != null) {
                        result = -result;
                    }
                    if (result != 0) {
                        return result;
                    }
                }
                return 0;
            }
        });
        TaskCompletionSource<QuerySnapshot> source = new TaskCompletionSource<>();
        source.setResult(new QuerySnapshot(matched));
        return source.getTask();
    }

    private boolean matches(DocumentSnapshot document) {
        for (Object[] filter : filters) {
            String field = (String) filter[0];
            if (!document.has(field) || !sameValue(document.get(field), filter[1])) {
                return false;
            }
        }
        return true;
    }

    private static boolean sameValue(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return compareValues(a, b) == 0;
        }
        return Objects.equals(a, b);
    }

    /** Nulls last; numbers by value; same-class Comparables by compareTo; others by class name. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        if (a instanceof Number && b instanceof Number) {
            boolean whole = !(a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float);
            return whole ? Long.compare(((Number) a).longValue(), ((Number) b).longValue())
                    : Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return a.getClass().getName().compareTo(b.getClass().getName());
    }
}
