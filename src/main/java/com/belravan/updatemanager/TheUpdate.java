package com.belravan.updatemanager;

import com.belravan.updatemanager.model.UpdateFile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Contains an UpdateFile and the url from which to get that update file.  These can
 * be read from and written to a data stream.
 */
class TheUpdate {

    /**
     * Used only by read, which fills every stored field.
     */
    private TheUpdate() {
    }

    public TheUpdate(String url, UpdateFile updateFile) {
        this.url = url;
        this.updateFile = updateFile;
    }
    
    /**
     * The order here must match read exactly: url, size, then the UpdateFile record.
     */
    void write(DataOutputStream outputStream) throws IOException {
        outputStream.writeUTF(url);
        outputStream.writeInt(size);
        updateFile.write(outputStream);
    }
    
    /**
     * The downloaded, installed and updatable flags are not stored, so they always read back
     * false.
     */
    static TheUpdate read(DataInputStream inputStream) throws IOException {
        TheUpdate update = new TheUpdate();
        update.url = inputStream.readUTF();
        update.size = inputStream.readInt();
        update.updateFile = UpdateFile.read(inputStream);
        return update;
    }
    
    String url;
    UpdateFile updateFile;
    int size;
    boolean downloaded = false;
    boolean installed = false;
    boolean updatable = false;
}
