// Stands in for Firebase's AuthResult (a plain stand-in, written for this project): the result of a
// sign-in, an account creation or a link, holding the signed-in user.
package com.google.firebase.auth;

public class AuthResult {
    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
