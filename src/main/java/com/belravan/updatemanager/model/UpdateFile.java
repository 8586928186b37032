/*
 * Serializes one update file to a data stream and rebuilds it from one. read consumes fields in
 * exactly the order write emits them, ending with the version and a full copy of the parent group.
 */
package com.belravan.updatemanager.model;

import com.belravan.util.Version;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class UpdateFile {

    
    public UpdateFile() {
    }
    
    public void write(DataOutputStream outputStream) throws IOException {
        outputStream.writeUTF(name);
        outputStream.writeUTF(path);
        outputStream.writeUTF(type);
        outputStream.writeUTF(action);
        outputStream.writeUTF(guid);
        outputStream.writeUTF(properties);
        // A null build number is encoded as -1, so a stored build number of -1 reads back as null.
        if (buildNumber != null) {
            outputStream.writeInt(buildNumber.intValue());
        } else {
            outputStream.writeInt(-1);
        }
        // transferOrder, version and parentGroup are written unconditionally and must be non-null,
        // as must every string passed to writeUTF.
        outputStream.writeInt(transferOrder.intValue());
        version.write(outputStream);
        parentGroup.write(outputStream);
    }
    public static UpdateFile read(DataInputStream inputStream) throws IOException {
        UpdateFile f = new UpdateFile();
        f.name = inputStream.readUTF();
        f.path = inputStream.readUTF();
        f.type = inputStream.readUTF();
        f.action = inputStream.readUTF();
        f.guid = inputStream.readUTF();
        f.properties = inputStream.readUTF();
        int bn = inputStream.readInt();
        if (bn != -1) {
            f.buildNumber = new Integer(bn);
        }
        f.transferOrder = new Integer(inputStream.readInt());
        f.version = Version.read(inputStream);
        // Each file carries its own serialized group, so files read from one stream get separate
        // UpdateGroup instances even when they shared one group before writing.
        f.parentGroup = UpdateGroup.read(inputStream);
        return f;
    }

    public Integer buildNumber;
    public String         path;
    public String         type;
    public String         action;
    public String         name;  
    public String         guid;
    public String         properties;
    public Integer        transferOrder;
    public Version        version;
    public UpdateGroup    parentGroup;
}
