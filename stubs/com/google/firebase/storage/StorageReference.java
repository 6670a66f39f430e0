// Stand-in for Firebase Storage (not served by any registry): a path in the local in-memory store
// kept by FirebaseStorage. Every task is already finished when it is returned.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String childPath) {
        StringBuilder sb = new StringBuilder(path);
        for (String name : childPath.split("/")) {
            if (!name.isEmpty()) {
                sb.append('/').append(name);
            }
        }
        return new StorageReference(storage, sb.toString());
    }

    /** Reads the stream to its end, closes it and stores the bytes. */
    public Task<Void> putStream(InputStream stream) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            stream.close();
            synchronized (storage.files) {
                storage.files.put(path, bytes.toByteArray());
            }
            return Task.done(null);
        } catch (IOException e) {
            return Task.failed(e);
        }
    }

    /** Writes the stored bytes to the file; fails when nothing is stored at this path. */
    public Task<Void> getFile(File file) {
        byte[] bytes;
        synchronized (storage.files) {
            bytes = storage.files.get(path);
        }
        if (bytes == null) {
            return Task.failed(new FileNotFoundException("Nothing stored at " + path));
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            return Task.done(null);
        } catch (IOException e) {
            return Task.failed(e);
        }
    }

    /** Fails when nothing is stored at this path. */
    public Task<Void> delete() {
        synchronized (storage.files) {
            if (storage.files.remove(path) == null) {
                return Task.failed(new FileNotFoundException("Nothing stored at " + path));
            }
        }
        return Task.done(null);
    }
}
