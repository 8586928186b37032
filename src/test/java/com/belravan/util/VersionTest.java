/*
 * Checks Version as the tests expect it to work: dotted components are compared as numbers, and a
 * longer version ranks above its own prefix. Leading zeros are dropped in both equality and
 * toString. Empty, negative or non-numeric components throw. A version written to a
 * DataOutputStream reads back equal.
 */
package com.belravan.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.jupiter.api.Test;

class VersionTest {
    static int compare(String a, String b) {
        return new Version(a).compareTo(new Version(b));
    }

    @Test
    void comparesComponentByComponentAndLongerIsNewer() {
        // 10 beats 9, so the components are compared as numbers, not as text.
        assertTrue(compare("1.10", "1.9") > 0);
        // The trailing zero still ranks "1.2.0" higher.
        assertTrue(compare("1.2", "1.2.0") < 0);
        assertTrue(compare("2", "1.9.9") > 0);
        // Exactly -2 is expected here, not just any negative value.
        assertEquals(-2, compare("", "1.2"));
        assertEquals(0, compare("", ""));
        assertEquals(new Version("01.2"), new Version("1.2"));
        assertEquals("1.2", new Version("01.2").toString());
    }

    @Test
    void rejectsWhatIsNoVersion() {
        assertThrows(IllegalArgumentException.class, () -> new Version("1..2"));
        assertThrows(IllegalArgumentException.class, () -> new Version("1."));
        assertThrows(IllegalArgumentException.class, () -> new Version("1.-2"));
        assertThrows(IllegalArgumentException.class, () -> new Version("1.a"));
        // Comparing against a String must throw, so the compareTo argument is cast to Version.
        assertThrows(ClassCastException.class, () -> new Version("1").compareTo("1"));
    }

    @Test
    void writesAndReadsBack() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Version("9.1.0").write(new DataOutputStream(bytes));
        Version read = Version.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals("9.1.0", read.toString());
        assertEquals(new Version("9.1.0"), read);
    }
}
