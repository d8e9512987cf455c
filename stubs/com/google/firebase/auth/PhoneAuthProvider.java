// Stands in for Firebase's PhoneAuthProvider (a plain stand-in, written for this project): no SMS is
// sent here. verifyPhoneNumber makes a verification id and a 6-digit code, writes the code to the
// log (tag "PhoneAuthProvider") and calls onCodeSent later on the main thread; the codes are kept per
// application so that FirebaseUser.linkWithCredential can check them.
package com.google.firebase.auth;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    private static final String TAG = "PhoneAuthProvider";

    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);
    }

    private static PhoneAuthProvider instance;

    private final Application application;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    /** Sent codes: verification id to {phone number, code}. */
    private final Map<String, String[]> sent = new HashMap<>();

    private PhoneAuthProvider(Application application) {
        this.application = application;
    }

    /** The instance of the current application; a new application gets a new, empty one. */
    public static synchronized PhoneAuthProvider getInstance() {
        Application current = ActivityThread.currentApplication();
        if (instance == null || instance.application != current) {
            instance = new PhoneAuthProvider(current);
        }
        return instance;
    }

    /**
     * A number made of "+" and digits gets a code (logged) and onCodeSent; any other number gets
     * onVerificationFailed. There is no automatic retrieval here, so the timeout is not used and
     * onVerificationCompleted is never called.
     */
    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks) {
        if (phoneNumber != null && phoneNumber.matches("\\+[0-9]+")) {
            final String verificationId = UUID.randomUUID().toString();
            String code;
            synchronized (this) {
                code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
                sent.put(verificationId, new String[]{phoneNumber, code});
            }
            Log.i(TAG, "Code for " + phoneNumber + ": " + code + " (verification id " + verificationId + ")");
            post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onCodeSent(verificationId, new ForceResendingToken());
                }
            });
        } else {
            final String number = phoneNumber;
            post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onVerificationFailed(new FirebaseException("The phone number is not in the format + and digits: " + number));
                }
            });
        }
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /** The number the code was sent to, or null when the id is unknown or the code differs. */
    synchronized String numberFor(String verificationId, String code) {
        String[] entry = verificationId == null ? null : sent.get(verificationId);
        if (entry == null || !entry[1].equals(code)) {
            return null;
        }
        return entry[0];
    }

    private void post(final Runnable call) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (ActivityThread.currentApplication() == application) {
                    call.run();
                }
            }
        });
    }
}
