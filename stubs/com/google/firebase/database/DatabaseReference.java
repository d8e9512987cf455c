// Stands in for Firebase's DatabaseReference (part of a small working replacement of the Realtime
// Database, written for this project): a location in the in-memory tree, written through Tasks or
// completion listeners (the forms GeoFire 2.1.1 calls). Writing null removes.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null, null);
    }

    /** A location below this one; the path may have several segments, such as "a/b". */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(FirebaseDatabase.parse(pathString));
        return new DatabaseReference(database, childPath);
    }

    /** The last segment of the path; null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        database.write(Collections.singletonList(path), Collections.singletonList(value));
        return done();
    }

    /** The priority is not kept. */
    public Task<Void> setValue(Object value, Object priority) {
        return setValue(value);
    }

    public void setValue(Object value, CompletionListener listener) {
        setValue(value);
        complete(listener);
    }

    /** The priority is not kept. */
    public void setValue(Object value, Object priority, CompletionListener listener) {
        setValue(value);
        complete(listener);
    }

    /** Sets each key (a child path such as "a/b") as setValue would, all at once. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        List<List<String>> paths = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<?, ?> entry : update.entrySet()) {
            List<String> childPath = new ArrayList<>(path);
            childPath.addAll(FirebaseDatabase.parse(String.valueOf(entry.getKey())));
            paths.add(childPath);
            values.add(entry.getValue());
        }
        database.write(paths, values);
        return done();
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    private static Task<Void> done() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    private void complete(final CompletionListener listener) {
        if (listener == null) {
            return;
        }
        database.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(null, DatabaseReference.this);
            }
        });
    }
}
