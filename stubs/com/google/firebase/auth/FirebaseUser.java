// Stands in for Firebase's FirebaseUser (a plain stand-in, written for this project): an account
// kept in memory by FirebaseAuth.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;
    private final String email;
    final String password;
    /** The number linked with linkWithCredential, or null. */
    String phoneNumber;

    FirebaseUser(FirebaseAuth auth, String uid, String email, String password) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /** Removes the account; if it is the signed-in one, signs out. */
    public Task<Void> delete() {
        return auth.deleteUser(this);
    }

    /** Links a phone number whose code was sent by PhoneAuthProvider; fails on a wrong code. */
    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return auth.linkUser(this, credential);
    }
}
