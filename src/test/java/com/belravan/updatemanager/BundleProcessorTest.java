/*
 * Tests the update bundle parser and the update list parser against small XML strings and a sample
 * bundle file. FILE is one update file whose optional tags come in through its %s. group wraps
 * that file in a single group and group list, and error runs the parser and returns the message of
 * the BundleFormatException it must throw. Missing, unexpected or malformed tags are expected to
 * fail with a message that names the tag or value, after the line number.
 */
package com.belravan.updatemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belravan.updatemanager.model.UpdateFile;
import com.belravan.updatemanager.model.UpdateGroup;
import com.belravan.updatemanager.model.UpdateInfo;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class BundleProcessorTest {
    /**
     * Holds the file tags these tests treat as required; a test drops one with replace to get its
     * error.
     */
    static final String FILE = "<UpdateFile><Name>N</Name><FileName>a/n.jar</FileName><GUID>g</GUID>"
            + "<Version>1.2</Version><FileType>PenApp</FileType><Action>Install</Action>%s</UpdateFile>";

    static UpdateInfo parse(String xml) throws Exception {
        return new BundleProcessor().process(new ByteArrayInputStream(xml.getBytes()));
    }

    /**
     * groupTags go after the pen types and before the file list, so optional group tags such as
     * System or Locked can be tried.
     */
    static String group(String groupTags, String fileTags) {
        return "<UpdateInfo><GroupList><UpdateGroup><Name>G</Name><Version>1.0</Version><PenTypes>4</PenTypes>"
                + groupTags + "<FileList>" + String.format(FILE, fileTags) + "</FileList></UpdateGroup></GroupList></UpdateInfo>";
    }

    static String error(String xml) {
        return assertThrows(BundleFormatException.class, () -> parse(xml)).getMessage();
    }

    @Test
    void readsTheSampleBundle() throws Exception {
        // The path is relative to the working directory, so the test must run from the folder that
        // holds stubs.
        try (InputStream in = new FileInputStream("stubs/updates/4/2.0/update.xml")) {
            UpdateInfo info = new BundleProcessor().process(in);
            assertEquals(2, info.groups.size());
            UpdateGroup smartpen = (UpdateGroup) info.groups.elementAt(0);
            assertEquals("Belravan Smartpen Update", smartpen.name);
            assertEquals(Boolean.TRUE, smartpen.isLocked);
            UpdateFile notepad = (UpdateFile) smartpen.files.elementAt(1);
            assertEquals("1.2", notepad.version.toString());
            assertEquals(14, notepad.buildNumber.intValue());
            assertEquals(smartpen, notepad.parentGroup);
        }
    }

    @Test
    void optionalTagsTakeTheirDefaults() throws Exception {
        // yes is read as FALSE for System and TRUE as TRUE for Locked; an absent Private stays
        // null, while an absent Folder defaults to Files.
        UpdateInfo info = parse(group("<System>yes</System><Locked>TRUE</Locked>", ""));
        UpdateGroup g = (UpdateGroup) info.groups.elementAt(0);
        assertEquals("Files", g.folder);
        assertEquals(Boolean.FALSE, g.isSystem);
        assertEquals(Boolean.TRUE, g.isLocked);
        assertNull(g.isPrivate);
        UpdateFile f = (UpdateFile) g.files.elementAt(0);
        assertNull(f.buildNumber);
        assertNull(f.transferOrder);
        // A bundle with no group list still parses, to no groups.
        assertEquals(0, parse("<UpdateInfo><Name>x</Name></UpdateInfo>").groups.size());
    }

    @Test
    void onlyTheFirstGroupListCounts() throws Exception {
        // Builds a second group list whose group is named H and appends it inside the same
        // UpdateInfo; the parser keeps only the first list's single group G.
        String second = group("", "").replace("<UpdateInfo>", "").replace("</UpdateInfo>", "").replace("<Name>G</Name>", "<Name>H</Name>");
        UpdateInfo info = parse(group("", "").replace("</UpdateInfo>", second + "</UpdateInfo>"));
        assertEquals("G", ((UpdateGroup) info.groups.elementAt(0)).name);
        assertEquals(1, info.groups.size());
    }

    @Test
    void badNumbersAreReportedByTheirTag() {
        assertTrue(error(group("", "<BuildNumber>x</BuildNumber>")).endsWith("Bad build number: x"));
        assertTrue(error(group("", "<TransferOrder>y</TransferOrder>")).endsWith("Bad file transfer order: y"));
        assertTrue(error(group("", "").replace("<PenTypes>4</PenTypes>", "<PenTypes>4,,5</PenTypes>")).endsWith("Bad PenTypes: 4,,5"));
        assertTrue(error(group("", "").replace("<Version>1.2</Version>", "<Version>1.-2</Version>")).endsWith("Malformed version token: 1.-2"));
    }

    @Test
    void missingOrUnexpectedTagsAreErrorsWithTheLine() {
        assertEquals("line 1: Missing group name", error(group("", "").replace("<Name>G</Name>", "")));
        assertTrue(error(group("", "").replace("<PenTypes>4</PenTypes>", "")).endsWith("Missing group pen types"));
        assertTrue(error(group("", "").replace("<GUID>g</GUID>", "")).endsWith("Missing file GUID"));
        assertTrue(error(group("<Colour>red</Colour>", "")).endsWith("Unexpected tag 'Colour'"));
        assertTrue(error("<Bundle/>").endsWith("Expecting <UpdateInfo> tag"));
        // A child element inside a text tag also counts as an unexpected tag.
        assertTrue(error("<UpdateInfo><Name>a<b/></Name></UpdateInfo>").endsWith("Unexpected tag 'b'"));
    }

    @Test
    void updateProcessorListsTheVersionsInOrder() throws Exception {
        Vector v = new UpdateProcessor().parse(new ByteArrayInputStream(
                "<Updates><update version=\"1.0\"/><update version=\"2.0\"></update><update/></Updates>".getBytes()));
        assertEquals(3, v.size());
        assertEquals("2.0", v.elementAt(1));
        // An update element without a version attribute gives a null entry; tag names are case
        // sensitive, so lower-case updates or a capitalised Update fails, as does another root.
        assertNull(v.elementAt(2));
        assertThrows(BundleFormatException.class, () -> new UpdateProcessor().parse(
                new ByteArrayInputStream("<updates><Update version=\"1\"/></updates>".getBytes())));
        assertThrows(BundleFormatException.class, () -> new UpdateProcessor().parse(
                new ByteArrayInputStream("<builds/>".getBytes())));
    }
}
