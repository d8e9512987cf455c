// Stands in for Firebase's FirebaseException (a plain stand-in, written for this project): the base
// of the errors that the stand-ins in this tree hand to tasks and callbacks.
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) {
        super(message);
    }
}
