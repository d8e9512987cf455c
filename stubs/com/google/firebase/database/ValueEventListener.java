// Stands in for Firebase's ValueEventListener (a plain stand-in, written for this project): receives
// the value at a location, at once and on every change.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
