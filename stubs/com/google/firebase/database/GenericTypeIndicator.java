// Stands in for Firebase's GenericTypeIndicator (a plain stand-in, written for this project): names
// the type wanted from DataSnapshot.getValue; here values already come back in their written shape.
package com.google.firebase.database;

public abstract class GenericTypeIndicator<T> {
    public GenericTypeIndicator() {
    }
}
