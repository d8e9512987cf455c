// Stands in for Firebase's DocumentReference (part of a small working replacement of Firestore,
// written for this project): one document of the in-memory store, read and written through Tasks.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collection, String id) {
        this.firestore = firestore;
        this.collection = collection;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Task<DocumentSnapshot> get() {
        TaskCompletionSource<DocumentSnapshot> source = new TaskCompletionSource<>();
        source.setResult(new DocumentSnapshot(id, firestore.read(collection, id)));
        return source.getTask();
    }

    /** Replaces the whole document, creating it if needed. */
    public Task<Void> set(Map<String, Object> data) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        firestore.write(collection, id, data, false);
        source.setResult(null);
        return source.getTask();
    }

    /** Writes the given fields and keeps the others; fails when the document does not exist. */
    public Task<Void> update(Map<String, Object> data) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (firestore.write(collection, id, data, true)) {
            source.setResult(null);
        } else {
            source.setException(new FirebaseFirestoreException("No document to update: " + collection + "/" + id));
        }
        return source.getTask();
    }

    /** Called later with the document as it is, and again after every write to it. */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.listen(collection, id, listener);
    }
}
