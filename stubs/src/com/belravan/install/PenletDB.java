// Stand-in for the pen's runtime: the pen's installed penlets, the text file penlets.txt in the
// pen's data folder, one penlet a line, its fields separated by tabs: GUID, version, build number,
// group name, group version, category, locked, private, certificate id, path. An absent file is
// an empty database. It is read when opened and written back by close.
package com.belravan.install;

import com.belravan.configuration.SystemConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class PenletDB {
    static final int GUID = 0, VERSION = 1, BUILD = 2, GROUP_NAME = 3, GROUP_VERSION = 4,
            CATEGORY = 5, LOCKED = 6, PRIVATE = 7, CERT_ID = 8, PATH = 9, FIELDS = 10;

    private final File file = new File(SystemConfig.getInstance().getDataFolder(), "penlets.txt");
    private final List<String[]> rows = new ArrayList<>();
    private int index = -1;

    public PenletDB() throws PenletDBException {
        try {
            if (file.exists()) {
                for (String line : Files.readAllLines(file.toPath())) {
                    String[] row = line.split("\t", -1);
                    if (row.length != FIELDS) {
                        throw new PenletDBException("bad line in " + file + ": " + line);
                    }
                    rows.add(row);
                }
            }
        } catch (IOException e) {
            throw new PenletDBException("cannot read " + file + ": " + e);
        }
    }

    /** Moves to the next penlet; false after the last. */
    public boolean next() throws PenletDBException {
        if (index + 1 >= rows.size()) {
            return false;
        }
        index++;
        return true;
    }

    public void reset() throws PenletDBException {
        index = -1;
    }

    public void jump(int i) throws PenletDBException {
        if (i < 0 || i >= rows.size()) {
            throw new PenletDBException("no penlet at " + i);
        }
        index = i;
    }

    public int getIndex() throws PenletDBException {
        return index;
    }

    public String getGUID() {
        return get(GUID);
    }

    public String getVersion() {
        return get(VERSION);
    }

    public int getBuildNumber() {
        return Integer.parseInt(get(BUILD));
    }

    public String getGroupName() {
        return get(GROUP_NAME);
    }

    public String getGroupVersion() {
        return get(GROUP_VERSION);
    }

    public String getPath() {
        return get(PATH);
    }

    public void setGroupVersion(String version) {
        set(GROUP_VERSION, version);
    }

    public void setCategory(String category) {
        set(CATEGORY, category);
    }

    public void setLocked(boolean locked) {
        set(LOCKED, String.valueOf(locked));
    }

    public void setPrivate(boolean isPrivate) {
        set(PRIVATE, String.valueOf(isPrivate));
    }

    public void setCertID(int id) throws PenletDBException {
        set(CERT_ID, String.valueOf(id));
    }

    /** Writes the database back; an error is printed. */
    public void close() {
        List<String> lines = new ArrayList<>();
        for (String[] row : rows) {
            lines.add(String.join("\t", row));
        }
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), lines);
        } catch (IOException e) {
            System.err.println("penlet database: cannot write " + file + ": " + e);
        }
    }

    /** The row of that GUID, added empty when there is none. */
    String[] row(String guid) {
        for (String[] row : rows) {
            if (row[GUID].equals(guid)) {
                return row;
            }
        }
        String[] row = {guid, "", "0", "", "", "", "false", "false", "0", ""};
        rows.add(row);
        return row;
    }

    private String get(int field) {
        return rows.get(index)[field];
    }

    private void set(int field, String value) {
        rows.get(index)[field] = value;
    }
}
