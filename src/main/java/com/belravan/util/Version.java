package com.belravan.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Represents a version number. A version number has 0, 1, 2, or more components. The components of the version number are numbered left to right, and must be non-negative integers. Here are some sample version numbers: 
 "", "1", and "9.1.0.1".
 * 
 * The only public constructor for the Version class takes a string version number.
 * 
 * Version numbers are most easily compared using compareTo(). This method returns a signed int value, similar to strcmp().
 */
public final class Version {
    private int[] ver;

    /**
     * Creates a Version object from a string representation of a version number.
     * @param version The version number.
     */
    public Version(String version) { // Throws IllegalArgumentException if version contains illegal characters.
        ver = parse(version);
    }

    /**
     * Indicates if this object is equal to another object.
     * @param other The object to compare to this object.
     * @return true if other is a Version, and its contents are identical to this object.
     */
    public boolean equals(Object other) {
        return (other instanceof Version) && (compareTo(other) == 0);
    }

    /**
     * Compares this object to another object in the order specified by natural ordering.
     * <p>
     * For version numbers, the comparison algorithm is similar to that used by strcmp(). This method compares each number of the current Version object to the equivalent position in the specified object. When a difference is found, this method returns a signed value indicating the difference.
     * <p>
     * If all of the common version number components are equal, the longer Version sorts higher. The empty version is the lowest possible version.
     * @param other The object to compare to this object.
     * @return Returns a negative integer if this Version is less than other, 0 if they are equal, and a positive integer if greater.
     */
    public int compareTo(Object other) { // Throws ClassCastException if other is not a Version.
        if (!(other instanceof Version)) {
            throw new ClassCastException();
        }
        Version version = (Version)other;
        if (ver.length == 0) {
            // An empty version is below any non-empty one; the result is minus the other's length,
            // so "" against "1.2" gives -2.
            return (version.ver.length == 0) ? 0: -version.ver.length;
        }

        for (int i=0; i < ver.length; i++) {
            if (i >= version.ver.length) {
                // This version is longer and all shared components match, so the result is
                // positive: "1.2.3" against "1.2" gives 1.
                return ver.length - version.ver.length;
            }
            // Components from parse are non-negative, so their difference stays within int range.
            int diff = ver[i] - version.ver[i];
            if (diff != 0) {
                return diff;
            }
        }

        // Reached when one version is a prefix of the other or they are equal, so "1.2" against
        // "1.2.0" gives -1.
        return ver.length - version.ver.length;
    }

    /**
     * Returns the standard format of the version number.
     * @return The standard format of the version number.
     */
    public String toString() {
        if (ver.length == 0) {
            return "";
        }
        if (ver.length == 1) {
            // Leading zeros are not kept, so "01.2" prints as "1.2".
            return Integer.toString(ver[0]);
        }

        StringBuffer buffer = new StringBuffer();
        for (int i=0; i<ver.length; i++) {
            if (i > 0) {
                buffer.append('.');
            }
            buffer.append(ver[i]);
        }
        return buffer.toString();
    }

    private static int[] parse(String s) {
        int i, n = s.length();
        // A null string throws NullPointerException here, not IllegalArgumentException.
        if (n == 0) {
            return new int[0];
        }

        int dots = 0;
        // The number of components is one more than the number of dots, so the array can be sized
        // before parsing.
        i = n; while (--i >= 0) {
            if (s.charAt(i) == '.') {
                dots++;
            }
        }

        int[] numbers = new int[dots+1];
        int p = 0;
        int end;
        int index = 0;
        do {
            end = s.indexOf('.', p);
            if (end < 0) {
                end = n;
            }
            int num = 0;
            try {
                // An empty part, as in "1..2" or "1.", fails parseInt and is reported as a bad
                // version number.
                num = Integer.parseInt(s.substring(p, end));
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("Bad version number: " + s);
            }
            // parseInt accepts a leading minus sign, so negative parts must be rejected
            // separately.
            if (num < 0) {
                throw new IllegalArgumentException("Numbers must be non-negative: " + s);
            }
            numbers[index++] = num;
            p = end + 1;
        } while (end < n);
        return numbers;
    }

    /**
     * Writes the Version object into the specified DataOutputStream.
     * @param stream The stream to write to.
     * @exception IOException if an I/O error occurs.
     */
    public void write(DataOutputStream stream) throws IOException {
        // The layout is a component count followed by each component as a 4-byte int: "9.1" is
        // written as 2, 9, 1. read expects this same layout.
        stream.writeInt(ver.length);
        for (int i=0; i < ver.length; i++) {
            stream.writeInt(ver[i]);
        }
    }

    /**
     * Initialize a Version object.
     */
    private Version() {
    }
    
    /**
     * Reads the Version object from the specified DataInputStream. 
     * @param stream The stream to read data from.
     * @return Version object corresponding to the data in stream.
     * @exception IOException if an I/O error occurs.
     */
    public static Version read(DataInputStream stream) throws IOException {
        Version version = new Version();
        int n = stream.readInt();
        version.ver = new int[n];
        for (int i=0; i < n; i++) {
            version.ver[i] = stream.readInt();
        }
        return version;
    }
}
