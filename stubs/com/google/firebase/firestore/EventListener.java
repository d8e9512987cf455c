// Stands in for Firebase's Firestore EventListener (a plain stand-in, written for this project):
// receives a snapshot, or an error, from addSnapshotListener.
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
