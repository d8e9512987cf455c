// Stands in for Firebase's FirebaseDatabase (a small working replacement of the Realtime Database,
// written for this project): one tree of values in memory per application (each new Application, as
// in every Robolectric test, starts empty). A node left empty disappears. Listeners are called later
// on the main thread, and only when the value they watch changes.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    /** Firebase's order of keys: integer keys first, by value, then the others as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = asInteger(a);
            Integer y = asInteger(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
            if (x != null || y != null) {
                return x != null ? -1 : 1;
            }
            return a.compareTo(b);
        }
    };

    private final Application application;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The tree: HashMaps for nodes, and lists and plain values as written; null when empty. */
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private FirebaseDatabase(Application application) {
        this.application = application;
    }

    /** The instance of the current application; a new application gets a new, empty one. */
    public static synchronized FirebaseDatabase getInstance() {
        Application current = ActivityThread.currentApplication();
        if (instance == null || instance.application != current) {
            instance = new FirebaseDatabase(current);
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    /** A location by path, such as "Lavadores/<uid>". */
    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, parse(path));
    }

    /** Writes every value at its path at once, then tells the listeners whose value changed. */
    synchronized void write(List<List<String>> paths, List<Object> values) {
        List<Registration> watching = new ArrayList<>();
        List<Object> before = new ArrayList<>();
        for (Registration registration : registrations) {
            if (!registration.once) {
                watching.add(registration);
                before.add(view(registration.query));
            }
        }
        for (int i = 0; i < paths.size(); i++) {
            root = put(root, paths.get(i), 0, normalize(values.get(i)));
        }
        for (int i = 0; i < watching.size(); i++) {
            Object after = view(watching.get(i).query);
            if (!Objects.equals(before.get(i), after)) {
                deliver(watching.get(i), before.get(i), after);
            }
        }
    }

    /** Adds a listener and posts its first call: the value now, or the children now. */
    synchronized void listen(Query query, ValueEventListener valueListener, ChildEventListener childListener, boolean once) {
        Registration registration = new Registration(query, valueListener, childListener, once);
        registrations.add(registration);
        deliver(registration, null, view(query));
    }

    synchronized void unlisten(Query query, Object listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration registration = registrations.get(i);
            if (registration.query.sameAs(query)
                    && (registration.valueListener == listener || registration.childListener == listener)) {
                registrations.remove(i);
            }
        }
    }

    /** Runs the call later on the main thread, unless the application has been replaced by then. */
    void post(final Runnable call) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (ActivityThread.currentApplication() == application) {
                    call.run();
                }
            }
        });
    }

    /** What the query sees now: an ordered private copy. */
    private Object view(Query query) {
        Object node = root;
        for (String segment : query.path) {
            node = childOf(node, segment);
        }
        return query.select(ordered(node));
    }

    private void deliver(final Registration registration, final Object before, final Object after) {
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (FirebaseDatabase.this) {
                    if (!registrations.contains(registration)) {
                        return;
                    }
                    if (registration.once) {
                        registrations.remove(registration);
                    }
                }
                String key = registration.query.path.isEmpty() ? null
                        : registration.query.path.get(registration.query.path.size() - 1);
                if (registration.valueListener != null) {
                    registration.valueListener.onDataChange(new DataSnapshot(key, after));
                } else {
                    deliverChildren(registration.childListener, before, after);
                }
            }
        });
    }

    private static void deliverChildren(ChildEventListener listener, Object before, Object after) {
        Map<?, ?> old = before instanceof Map ? (Map<?, ?>) before : Collections.emptyMap();
        Map<?, ?> now = after instanceof Map ? (Map<?, ?>) after : Collections.emptyMap();
        String previous = null;
        for (Map.Entry<?, ?> entry : now.entrySet()) {
            String key = (String) entry.getKey();
            if (!old.containsKey(key)) {
                listener.onChildAdded(new DataSnapshot(key, entry.getValue()), previous);
            } else if (!Objects.equals(old.get(key), entry.getValue())) {
                listener.onChildChanged(new DataSnapshot(key, entry.getValue()), previous);
            }
            previous = key;
        }
        for (Map.Entry<?, ?> entry : old.entrySet()) {
            if (!now.containsKey(entry.getKey())) {
                listener.onChildRemoved(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
    }

    /** Sets the value at path under node; returns the new node, or null when it ends up empty. */
    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        Map<String, Object> map;
        if (node instanceof Map) {
            map = (Map<String, Object>) node;
        } else if (node instanceof List) {
            // A write inside a list turns it into a node keyed by index.
            map = new HashMap<>();
            List<Object> items = (List<Object>) node;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) != null) {
                    map.put(String.valueOf(i), items.get(i));
                }
            }
        } else if (value == null) {
            // Removing something below a plain value changes nothing.
            return node;
        } else {
            map = new HashMap<>();
        }
        String key = path.get(index);
        Object child = put(map.get(key), path, index + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    /** A copy for storing: HashMaps and ArrayLists, without nulls or empty nodes. */
    private static Object normalize(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) {
                    map.put(String.valueOf(entry.getKey()), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(normalize(item));
            }
            return list.isEmpty() ? null : list;
        }
        return value;
    }

    /** A deep copy with the children of each node in Firebase's key order. */
    static Object ordered(Object value) {
        if (value instanceof Map) {
            List<String> keys = new ArrayList<>();
            for (Object key : ((Map<?, ?>) value).keySet()) {
                keys.add(String.valueOf(key));
            }
            Collections.sort(keys, KEY_ORDER);
            Map<String, Object> copy = new LinkedHashMap<>();
            for (String key : keys) {
                copy.put(key, ordered(((Map<?, ?>) value).get(key)));
            }
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<?>) value) {
                copy.add(ordered(item));
            }
            return copy;
        }
        return value;
    }

    /** The child of a node by key (a list by index), or null. */
    static Object childOf(Object node, String key) {
        if (node instanceof Map) {
            return ((Map<?, ?>) node).get(key);
        }
        if (node instanceof List) {
            Integer index = asInteger(key);
            List<?> items = (List<?>) node;
            return index != null && index >= 0 && index < items.size() ? items.get(index) : null;
        }
        return null;
    }

    static List<String> parse(String path) {
        if (path == null) {
            throw new NullPointerException("The path must not be null");
        }
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    private static Integer asInteger(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) {
            return null;
        }
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (int) value : null;
    }

    private static class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        final boolean once;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener, boolean once) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
            this.once = once;
        }
    }
}
