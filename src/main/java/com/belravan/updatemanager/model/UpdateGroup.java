/*
 * Serializes an update group's descriptive fields to a data stream and reads them back in the same
 * order: name, version, folder, description, three flags, locale and category.
 */
package com.belravan.updatemanager.model;

import com.belravan.util.Version;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class UpdateGroup {

    public UpdateGroup() {
    }
    
    public void write(DataOutputStream outputStream) throws IOException {
        outputStream.writeUTF(name);
        version.write(outputStream);
        outputStream.writeUTF(folder);
        outputStream.writeUTF(description);
        // The Boolean flags are unboxed for writing, so each must be non-null; read always fills
        // them with new Boolean objects.
        outputStream.writeBoolean(isSystem.booleanValue());
        outputStream.writeBoolean(isLocked.booleanValue());
        outputStream.writeBoolean(isPrivate.booleanValue());
        outputStream.writeUTF(locale);
        outputStream.writeUTF(category);
    }
    
    /**
     * files and penTypes are not part of the stream, so a group built here leaves them null.
     */
    public static UpdateGroup read(DataInputStream inputStream) throws IOException {
        UpdateGroup g = new UpdateGroup();
        g.name = inputStream.readUTF();
        g.version = Version.read(inputStream);
        g.folder = inputStream.readUTF();
        g.description = inputStream.readUTF();
        g.isSystem = new Boolean(inputStream.readBoolean());
        g.isLocked = new Boolean(inputStream.readBoolean());
        g.isPrivate = new Boolean(inputStream.readBoolean());
        g.locale = inputStream.readUTF();
        g.category = inputStream.readUTF();
        return g;
    }

    public String        name;
    public String        folder;
    /**
     * Neither write nor read touches this field.
     */
    public Vector        files;
    public String        description;
    public Boolean       isSystem;
    public Boolean       isLocked;
    public Boolean       isPrivate;
    public String        locale;
    public String        category;
    public int[]         penTypes;
    public Version       version;
}
