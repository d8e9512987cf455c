// Stands in for Firebase's FirebaseAuth (a plain stand-in, written for this project): email and
// password accounts kept in memory, one set per application (each new Application, as in every
// Robolectric test, starts empty). No mail is sent; results come as Tasks and auth state listeners
// are called later on the main thread.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class FirebaseAuth {
    private static final String TAG = "FirebaseAuth";
    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }

    private static FirebaseAuth instance;

    private final Application application;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    /** Accounts by lower-cased email. */
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    private FirebaseAuth(Application application) {
        this.application = application;
    }

    /** The instance of the current application; a new application gets a new, empty one. */
    public static synchronized FirebaseAuth getInstance() {
        Application current = ActivityThread.currentApplication();
        if (instance == null || instance.application != current) {
            instance = new FirebaseAuth(current);
        }
        return instance;
    }

    /**
     * The task is already complete on return and fails with a plain FirebaseException, while
     * Firebase completes later and uses FirebaseAuthException subclasses.
     */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            source.setException(new FirebaseException("The email address is badly formatted."));
        } else if (password == null || password.length() < 6) {
            source.setException(new FirebaseException("The password must be at least 6 characters long."));
        } else if (accounts.containsKey(key(email))) {
            source.setException(new FirebaseException("The email address is already in use by another account."));
        } else {
            // The uid is made of 28 random letters and digits here, not issued by a server.
            FirebaseUser user = new FirebaseUser(this, randomId(28), email, password);
            accounts.put(key(email), user);
            signIn(user);
            source.setResult(new AuthResult(user));
        }
        return source.getTask();
    }

    /**
     * This task is also complete on return, with plain FirebaseException failures.
     */
    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        FirebaseUser user = email == null ? null : accounts.get(key(email));
        if (user == null) {
            source.setException(new FirebaseException("There is no account with this email address."));
        } else if (!user.password.equals(password)) {
            source.setException(new FirebaseException("The password is wrong."));
        } else {
            signIn(user);
            source.setResult(new AuthResult(user));
        }
        return source.getTask();
    }

    public synchronized void signOut() {
        if (currentUser != null) {
            currentUser = null;
            notifyListeners();
        }
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    /** Called later with the current state, and again on every sign-in and sign-out. */
    public synchronized void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        post(listener);
    }

    /** A listener that was never added, or null, is ignored. */
    public synchronized void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    /** Succeeds for a known address and fails for an unknown one. No mail is sent. */
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (email != null && accounts.containsKey(key(email))) {
            Log.i(TAG, "Password reset requested for " + email + " (no mail is sent here)");
            source.setResult(null);
        } else {
            source.setException(new FirebaseException("There is no account with this email address."));
        }
        return source.getTask();
    }

    synchronized Task<Void> deleteUser(FirebaseUser user) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (accounts.get(key(user.getEmail())) != user) {
            source.setException(new FirebaseException("This account no longer exists."));
            return source.getTask();
        }
        accounts.remove(key(user.getEmail()));
        if (currentUser == user) {
            signOut();
        }
        source.setResult(null);
        return source.getTask();
    }

    synchronized Task<AuthResult> linkUser(FirebaseUser user, AuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        if (accounts.get(key(user.getEmail())) != user) {
            source.setException(new FirebaseException("This account no longer exists."));
            return source.getTask();
        }
        // Firebase can also link other kinds of credential, such as email ones, but this stub
        // fails for anything but a phone credential.
        if (!(credential instanceof PhoneAuthCredential)) {
            source.setException(new FirebaseException("Only phone credentials can be linked here."));
            return source.getTask();
        }
        PhoneAuthCredential phone = (PhoneAuthCredential) credential;
        String number = PhoneAuthProvider.getInstance().numberFor(phone.verificationId, phone.smsCode);
        if (number == null) {
            source.setException(new FirebaseException("The verification code is not the one that was sent."));
            return source.getTask();
        }
        if (user.phoneNumber != null) {
            source.setException(new FirebaseException("This account already has a phone number."));
            return source.getTask();
        }
        for (FirebaseUser other : accounts.values()) {
            if (number.equals(other.phoneNumber)) {
                source.setException(new FirebaseException("This phone number is already linked to another account."));
                return source.getTask();
            }
        }
        user.phoneNumber = number;
        source.setResult(new AuthResult(user));
        return source.getTask();
    }

    private void signIn(FirebaseUser user) {
        currentUser = user;
        notifyListeners();
    }

    private void notifyListeners() {
        for (AuthStateListener listener : listeners) {
            post(listener);
        }
    }

    /** Calls the listener later on the main thread, if it is still added then. */
    private void post(final AuthStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (FirebaseAuth.this) {
                    if (!listeners.contains(listener) || ActivityThread.currentApplication() != application) {
                        return;
                    }
                }
                listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }

    private static String key(String email) {
        return email.toLowerCase(Locale.ROOT);
    }

    private String randomId(int length) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < length; i++) {
            id.append(ALPHANUMERIC.charAt(random.nextInt(ALPHANUMERIC.length())));
        }
        return id.toString();
    }
}
