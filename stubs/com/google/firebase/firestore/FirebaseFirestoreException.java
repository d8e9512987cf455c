// Stands in for Firebase's FirebaseFirestoreException (a plain stand-in, written for this project):
// the error of a failed Firestore operation, such as an update of a document that does not exist.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
    public FirebaseFirestoreException(String message) {
        super(message);
    }
}
