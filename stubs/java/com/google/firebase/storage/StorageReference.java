// Stand-in for Firebase Storage's StorageReference (files kept on local disk, for running this app without the
// service): a path in the bucket, i.e. a file under the storage folder.
package com.google.firebase.storage;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

public class StorageReference {
    private final File root;
    private final String path;

    StorageReference(File root, String path) {
        this.root = root;
        this.path = path;
    }

    /** pathString may hold several segments, e.g. "images/uid/123". */
    @NonNull
    public StorageReference child(@NonNull String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        return new StorageReference(root, path.isEmpty() ? child : path + "/" + child);
    }

    /** Writes the bytes to the file of this path. */
    @NonNull
    public UploadTask putBytes(@NonNull byte[] bytes) {
        try {
            File file = file();
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes);
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot()));
        } catch (IOException e) {
            return new UploadTask(Tasks.forException(e));
        }
    }

    /** The file: Uri of the stored file; fails when nothing was uploaded to this path. */
    @NonNull
    public Task<Uri> getDownloadUrl() {
        File file = file();
        if (!file.isFile()) return Tasks.forException(new FileNotFoundException("Object does not exist: " + path));
        return Tasks.forResult(Uri.fromFile(file));
    }

    private File file() {
        return new File(root, path);
    }
}
