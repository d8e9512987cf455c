// Stands in for Firebase's AuthCredential (a plain stand-in, written for this project): something that
// proves an identity and can be linked to an account. Only phone credentials exist here.
package com.google.firebase.auth;

public abstract class AuthCredential {
    AuthCredential() {
    }
}
