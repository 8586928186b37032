// Stand-in for the pen's runtime: installs what the penlet downloaded to its storage. A penlet is
// a jar whose manifest gives its version (Implementation-Version) and build number
// (Penlet-Build-Number); it is copied to the pen's penlets folder and entered in the penlet
// database. A firmware image is copied aside, to take effect at the pen's next start.
package com.belravan.install;

import com.belravan.configuration.SystemConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public final class Manager {
    private Manager() {
    }

    public static void installPenlet(String path, String guid, Hashtable attrs, PenletDB db)
            throws InstallException {
        File downloaded = new File(folder("storage"), path);
        Attributes manifest;
        try (JarFile jar = new JarFile(downloaded)) {
            Manifest m = jar.getManifest();
            manifest = (m == null) ? new Attributes() : m.getMainAttributes();
        } catch (IOException e) {
            throw new InstallException(path + " is no penlet jar: " + e);
        }
        String version = manifest.getValue("Implementation-Version");
        String build = manifest.getValue("Penlet-Build-Number");
        if (version == null || build == null) {
            throw new InstallException(path + " has no version or build number in its manifest");
        }
        File installed = new File(folder("penlets"), path);
        try {
            copy(downloaded, installed);
        } catch (IOException e) {
            throw new InstallException("cannot install " + path + ": " + e);
        }
        String[] row = db.row(guid);
        row[PenletDB.VERSION] = version;
        row[PenletDB.BUILD] = build;
        row[PenletDB.GROUP_NAME] = value(attrs, "groupName", row[PenletDB.GROUP_NAME]);
        row[PenletDB.GROUP_VERSION] = value(attrs, "groupVersion", row[PenletDB.GROUP_VERSION]);
        row[PenletDB.CATEGORY] = value(attrs, "category", row[PenletDB.CATEGORY]);
        row[PenletDB.LOCKED] = value(attrs, "locked", row[PenletDB.LOCKED]);
        row[PenletDB.PRIVATE] = value(attrs, "private", row[PenletDB.PRIVATE]);
        row[PenletDB.PATH] = installed.getPath();
        System.out.println("[pen] installed penlet " + guid + " " + version + " build " + build);
    }

    public static void installDFU(String path) throws IOException {
        copy(new File(folder("storage"), path), new File(folder("firmware"), path));
        System.out.println("[pen] firmware " + path + " takes effect at the pen's next start");
    }

    public static void finalizeInstall() {
        System.out.println("[pen] install finished");
    }

    private static File folder(String name) {
        return new File(SystemConfig.getInstance().getDataFolder(), name);
    }

    private static String value(Hashtable attrs, String name, String otherwise) {
        Object value = attrs.get(name);
        return value == null ? otherwise : value.toString();
    }

    private static void copy(File from, File to) throws IOException {
        Files.createDirectories(to.getParentFile().toPath());
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
