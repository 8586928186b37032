// Stand-in for the pen's runtime: a penlet's own files, in a folder of the pen's data folder.
package com.belravan.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PenletStorage {
    private final File folder;

    public PenletStorage(File folder) {
        this.folder = folder;
    }

    public InputStream openInputStream(String name) throws IOException {
        return new FileInputStream(new File(folder, name));
    }

    public OutputStream openOutputStream(String name) throws IOException {
        return openOutputStream(name, false);
    }

    public OutputStream openOutputStream(String name, boolean append) throws IOException {
        folder.mkdirs();
        return new FileOutputStream(new File(folder, name), append);
    }

    public boolean exists(String name) throws IOException {
        return new File(folder, name).exists();
    }

    /** Throws when there is no such file. */
    public void delete(String name) throws IOException {
        File file = new File(folder, name);
        if (!file.exists()) {
            throw new FileNotFoundException(name);
        }
        if (!file.delete()) {
            throw new IOException("cannot delete " + name);
        }
    }
}
