// Stands in for Firebase's ListenerRegistration (a plain stand-in, written for this project): stops a
// snapshot listener.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
