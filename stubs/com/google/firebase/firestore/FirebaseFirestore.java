// Stands in for Firebase's FirebaseFirestore (a small working replacement, written for this project):
// documents kept in memory by collection path and id, one store per application (each new
// Application, as in every Robolectric test, starts empty). Results come as Tasks; snapshot
// listeners are called later on the main thread.
package com.google.firebase.firestore;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    private final Application application;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Collection path to documents by id, in the order they were created. */
    private final Map<String, LinkedHashMap<String, Map<String, Object>>> collections = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();

    private FirebaseFirestore(Application application) {
        this.application = application;
    }

    /** The instance of the current application; a new application gets a new, empty one. */
    public static synchronized FirebaseFirestore getInstance() {
        Application current = ActivityThread.currentApplication();
        if (instance == null || instance.application != current) {
            instance = new FirebaseFirestore(current);
        }
        return instance;
    }

    /** A path with an odd number of segments, such as "usuarios". */
    public CollectionReference collection(String collectionPath) {
        String[] segments = segments(collectionPath);
        if (segments.length % 2 != 1) {
            throw new IllegalArgumentException("Not a collection path: " + collectionPath);
        }
        return new CollectionReference(this, join(segments, segments.length));
    }

    /** A path with an even number of segments, such as "usuarios/<id>". */
    public DocumentReference document(String documentPath) {
        String[] segments = segments(documentPath);
        if (segments.length == 0 || segments.length % 2 != 0) {
            throw new IllegalArgumentException("Not a document path: " + documentPath);
        }
        return new DocumentReference(this, join(segments, segments.length - 1), segments[segments.length - 1]);
    }

    /** A copy of the document's fields, or null when it does not exist. */
    @SuppressWarnings("unchecked")
    synchronized Map<String, Object> read(String collection, String id) {
        Map<String, Map<String, Object>> documents = collections.get(collection);
        return documents == null ? null : (Map<String, Object>) copy(documents.get(id));
    }

    /** Copies of all documents of a collection, in the order they were created. */
    synchronized List<DocumentSnapshot> readAll(String collection) {
        List<DocumentSnapshot> result = new ArrayList<>();
        Map<String, Map<String, Object>> documents = collections.get(collection);
        if (documents != null) {
            for (String id : documents.keySet()) {
                result.add(new DocumentSnapshot(id, read(collection, id)));
            }
        }
        return result;
    }

    /** Replaces the document (set), or only the given fields when merge is true (update). */
    @SuppressWarnings("unchecked")
    synchronized boolean write(String collection, String id, Map<String, Object> fields, boolean merge) {
        LinkedHashMap<String, Map<String, Object>> documents = collections.get(collection);
        if (documents == null) {
            documents = new LinkedHashMap<>();
            collections.put(collection, documents);
        }
        Map<String, Object> document = documents.get(id);
        if (merge) {
            if (document == null) {
                return false;
            }
            document.putAll((Map<String, Object>) copy(fields));
        } else {
            documents.put(id, (Map<String, Object>) copy(fields));
        }
        for (Listener listener : listeners) {
            if (listener.collection.equals(collection) && listener.id.equals(id)) {
                deliver(listener);
            }
        }
        return true;
    }

    synchronized ListenerRegistration listen(String collection, String id, EventListener<DocumentSnapshot> eventListener) {
        final Listener listener = new Listener(collection, id, eventListener);
        listeners.add(listener);
        deliver(listener);
        return new ListenerRegistration() {
            @Override
            public void remove() {
                synchronized (FirebaseFirestore.this) {
                    listeners.remove(listener);
                }
            }
        };
    }

    /** Posts the document as it is now; it is dropped if the listener is removed by then. */
    private void deliver(final Listener listener) {
        final DocumentSnapshot snapshot = new DocumentSnapshot(listener.id, read(listener.collection, listener.id));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (FirebaseFirestore.this) {
                    if (!listeners.contains(listener) || ActivityThread.currentApplication() != application) {
                        return;
                    }
                }
                listener.eventListener.onEvent(snapshot, null);
            }
        });
    }

    /** A deep copy of maps and lists; other values are kept as they are. */
    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> copy = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                copy.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
            }
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<?>) value) {
                copy.add(copy(item));
            }
            return copy;
        }
        return value;
    }

    private static String[] segments(String path) {
        if (path == null) {
            throw new NullPointerException("The path must not be null");
        }
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments.toArray(new String[0]);
    }

    private static String join(String[] segments, int count) {
        StringBuilder path = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                path.append('/');
            }
            path.append(segments[i]);
        }
        return path.toString();
    }

    private static class Listener {
        final String collection;
        final String id;
        final EventListener<DocumentSnapshot> eventListener;

        Listener(String collection, String id, EventListener<DocumentSnapshot> eventListener) {
            this.collection = collection;
            this.id = id;
            this.eventListener = eventListener;
        }
    }
}
