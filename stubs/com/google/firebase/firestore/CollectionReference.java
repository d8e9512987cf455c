// Stands in for Firebase's CollectionReference (part of a small working replacement of Firestore,
// written for this project): a collection of the in-memory store, queried like a Query.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

public class CollectionReference extends Query {
    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random RANDOM = new Random();

    CollectionReference(FirebaseFirestore firestore, String collection) {
        super(firestore, collection, new ArrayList<Object[]>(), new ArrayList<Object[]>());
    }

    public DocumentReference document(String id) {
        if (id == null) {
            throw new NullPointerException("The document id must not be null");
        }
        return firestore.document(collection + "/" + id);
    }

    /** Creates a document with a new random id. */
    public Task<DocumentReference> add(Map<String, Object> data) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            id.append(ALPHANUMERIC.charAt(RANDOM.nextInt(ALPHANUMERIC.length())));
        }
        DocumentReference document = document(id.toString());
        TaskCompletionSource<DocumentReference> source = new TaskCompletionSource<>();
        document.set(data);
        source.setResult(document);
        return source.getTask();
    }
}
