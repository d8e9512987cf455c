// Stands in for Firebase's PhoneAuthCredential (a plain stand-in, written for this project): a
// verification id from PhoneAuthProvider.verifyPhoneNumber and the code the user typed.
package com.google.firebase.auth;

public class PhoneAuthCredential extends AuthCredential {
    final String verificationId;
    final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }
}
