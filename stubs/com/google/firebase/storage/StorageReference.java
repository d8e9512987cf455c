// Stands in for Firebase's StorageReference (part of a small working replacement of Storage, written
// for this project): a path whose bytes are kept in a file, with a file Uri and the upload's token as
// download URL.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class StorageReference {
    private final FirebaseStorage storage;
    /** Segments joined with "/", without empty ones; "" for the root. */
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /** A reference below this one; the path may have several segments, such as "a/b". */
    public StorageReference child(String pathString) {
        StringBuilder childPath = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                if (childPath.length() > 0) {
                    childPath.append('/');
                }
                childPath.append(segment);
            }
        }
        return new StorageReference(storage, childPath.toString());
    }

    /** Stores the bytes, replacing what was stored at this path. */
    public UploadTask putBytes(byte[] bytes) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        if (path.isEmpty()) {
            source.setException(new FirebaseException("Nothing can be stored at the root."));
            return new UploadTask(source.getTask());
        }
        File file = file();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            // Each upload gets a new token, so its download URL differs from the one before.
            storage.tokens.put(path, UUID.randomUUID().toString());
            source.setResult(new UploadTask.TaskSnapshot(this));
        } catch (IOException e) {
            source.setException(e);
        }
        return new UploadTask(source.getTask());
    }

    /** A file Uri of the stored bytes, with the upload's token; fails when nothing is stored at this path. */
    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        File file = file();
        if (!path.isEmpty() && file.isFile()) {
            source.setResult(Uri.fromFile(file).buildUpon().appendQueryParameter("token", storage.tokens.get(path)).build());
        } else {
            source.setException(new FirebaseException("Object does not exist at location: " + path));
        }
        return source.getTask();
    }

    private File file() {
        return new File(storage.directory, path);
    }
}
