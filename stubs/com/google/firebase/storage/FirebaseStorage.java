// Stands in for Firebase's FirebaseStorage (a small working replacement, written for this project):
// stored objects are files under the application's files dir, in firebase-storage/<path>, one store
// per application (each new Application, as in every Robolectric test, starts empty).
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.app.Application;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {
    private static FirebaseStorage instance;

    private final Application application;
    final File directory;
    /** The token of each path's latest upload. */
    final Map<String, String> tokens = new HashMap<>();

    private FirebaseStorage(Application application) {
        this.application = application;
        File base = application != null ? application.getFilesDir() : new File(System.getProperty("java.io.tmpdir"));
        this.directory = new File(base, "firebase-storage");
    }

    /** The instance of the current application; a new application gets a new one. */
    public static synchronized FirebaseStorage getInstance() {
        Application current = ActivityThread.currentApplication();
        if (instance == null || instance.application != current) {
            instance = new FirebaseStorage(current);
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }
}
