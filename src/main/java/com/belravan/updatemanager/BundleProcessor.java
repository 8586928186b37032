/*
 * Parses an update bundle XML document into an UpdateInfo tree: one UpdateInfo holding a Vector of
 * UpdateGroup objects, each holding a Vector of UpdateFile objects that point back to their group.
 * The parser works by recursive descent over pull events; each process method is entered with the
 * parser on its element's start tag, loops over child start tags, dispatches on the tag name, and
 * returns when it reaches that element's end tag. Unknown child tags, malformed numbers or
 * versions and missing required fields raise BundleFormatException carrying the current parser
 * line number. The KXmlParser sits in a field shared by every method, so one instance must not
 * process two streams at once.
 */
package com.belravan.updatemanager;

import com.belravan.updatemanager.model.UpdateFile;
import com.belravan.updatemanager.model.UpdateGroup;
import com.belravan.updatemanager.model.UpdateInfo;
import com.belravan.util.Version;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BundleProcessor
{
    /**
     * Replaced by each process call and read by throwError for the line number.
     */
    private KXmlParser parser;

    public BundleProcessor()
    {
    }

    /**
     * The stream is decoded with the platform default charset, and closing the reader in the
     * finally block also closes the given stream.
     */
    public UpdateInfo process(InputStream in) throws XmlPullParserException,
            BundleFormatException, IOException
    {
        Reader reader = new InputStreamReader(in);
        try
        {
            // setup the xml parser
            parser = new KXmlParser();
            parser.setInput(reader);

            // first tag must be UpdateInfo
            parser.nextTag();
            // The root element must be UpdateInfo; any other first tag is rejected before any
            // children are read.
            if (!"UpdateInfo".equals(parser.getName()))
            {
                throwError("Expecting <UpdateInfo> tag");
            }
            return processUpdateInfo();
        }
        finally
        {
            try
            {
                // Close failures are ignored so they cannot replace the parse result or the
                // original exception.
                reader.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    private void throwError(String message) throws BundleFormatException
    {
        throw new BundleFormatException("line " + parser.getLineNumber()
                + ": " + message);
    }

    /**
     * Repeated Name or Description tags keep the last value; a second GroupList is still parsed,
     * and so still validated, but then discarded.
     */
    private UpdateInfo processUpdateInfo() throws XmlPullParserException,
            BundleFormatException, IOException
    {
        // <Name> nodes
        // <Description>
        // <GroupList> nodes

        UpdateInfo ui = new UpdateInfo();
        int tag;
        loop: while (true)
        {
            tag = parser.nextTag();
            // nextTag only ever yields START_TAG or END_TAG; it throws on other non-whitespace
            // content, so the switch needs no other case.
            switch (tag)
            {
            case XmlPullParser.START_TAG:
                String tagName = parser.getName();
                if ("Name".equals(tagName))
                {
                    ui.name = getText();
                }
                else if ("Description".equals(tagName))
                {
                    ui.description = getText();
                }
                else if ("GroupList".equals(tagName))
                {
                    // Only process first GroupList tag
                    Vector vect = processGroupList();
                    if (null == ui.groups)
                    {
                        ui.groups = vect;
                    }
                }
                else
                {
                    throwError("Unexpected tag '" + tagName + "'");
                }
                break;
            case XmlPullParser.END_TAG:
                // Each child's own end tag is consumed by getText or the nested process method, so
                // the END_TAG seen here is the closing UpdateInfo tag.
                break loop;
            }
        }
        // A document without a GroupList yields an empty vector rather than null.
        if (null == ui.groups)
        {
            ui.groups = new Vector();
        }
        return ui;
    }

    /**
     * Entered on a start tag and leaves the parser on its end tag; the text is not trimmed, so
     * <Name> a </Name> gives " a " while <Name/> or <Name></Name> gives an empty string.
     */
    String getText() throws XmlPullParserException, IOException,
            BundleFormatException
    {
        // tag contains just text, no other tags
        String result = null;
        String expectedTag = parser.getName();
        int tag = parser.next();
        switch (tag)
        {
        case XmlPullParser.TEXT:
            result = parser.getText();
            break;
        case XmlPullParser.END_TAG:
            // For an empty element the parser already sits on the end tag, so the closing check
            // below is skipped.
            return "";
        }
        // Make sure tag is ended
        tag = parser.nextTag();
        // Content must be plain text; if the next tag is not this element's own end tag, parsing
        // stops with an error.
        if (tag != XmlPullParser.END_TAG
                || !parser.getName().equals(expectedTag))
        {
            throwError("Unexpected tag '" + parser.getName() + "'");
        }
        return result;
    }

    /**
     * Only UpdateGroup children are allowed, and an empty GroupList gives an empty vector.
     */
    private Vector processGroupList() throws XmlPullParserException,
            BundleFormatException, IOException
    {
        // contains UpdateGroup objects

        Vector list = new Vector();

        int tag;
        loop: while (true)
        {
            tag = parser.nextTag();
            switch (tag)
            {
            case XmlPullParser.START_TAG:
                String tagName = parser.getName();
                if ("UpdateGroup".equals(tagName))
                {
                    list.addElement(processUpdateGroup());
                }
                else
                {
                    throwError("Unexpected tag '" + tagName + "'");
                }
                break;
            case XmlPullParser.END_TAG:
                break loop;
            }
        }
        return list;
    }

    /**
     * Child tag names are matched case-sensitively here, whereas FileList and UpdateFile children
     * are matched ignoring case.
     */
    private UpdateGroup processUpdateGroup() throws XmlPullParserException,
            BundleFormatException, IOException
    {
        // <Name> nodes
        // <Description> nodes
        // <Folder> nodes
        // <Version> nodes
        // <System> nodes
        // <Locked> nodes
        // <Private> nodes
        // <PenTypes> nodes
        // <Locale> nodes
        // <Category> nodes
        // <FileList> nodes

        UpdateGroup ug = new UpdateGroup();
        int tag;
        loop: while (true)
        {
            tag = parser.nextTag();
            switch (tag)
            {
            case XmlPullParser.START_TAG:
                String tagName = parser.getName();
                if ("Name".equals(tagName))
                {
                    ug.name = getText();
                }
                else if ("Description".equals(tagName))
                {
                    ug.description = getText();
                }
                else if ("Folder".equals(tagName))
                {
                    ug.folder = getText();
                }
                else if ("Version".equals(tagName))
                {
                    String s = getText();
                    try
                    {
                        // Version's IllegalArgumentException is turned into a
                        // BundleFormatException that carries the line number.
                        ug.version = new Version(s);
                    }
                    catch (IllegalArgumentException e)
                    {
                        throwError("Malformed version token: " + s);
                    }
                }
                else if ("System".equals(tagName))
                {
                    String s = getText();
                    // Any text other than "true" in any letter case, including an empty element,
                    // gives FALSE.
                    ug.isSystem = "true".equalsIgnoreCase(s) ? Boolean.TRUE
                            : Boolean.FALSE;
                }
                else if ("Locked".equals(tagName))
                {
                    String s = getText();
                    ug.isLocked = "true".equalsIgnoreCase(s) ? Boolean.TRUE
                            : Boolean.FALSE;
                }
                else if ("Private".equals(tagName))
                {
                    String s = getText();
                    ug.isPrivate = "true".equalsIgnoreCase(s) ? Boolean.TRUE
                            : Boolean.FALSE;
                }
                else if ("PenTypes".equals(tagName))
                {
                    String s = getText();
                    try
                    {
                        // For example, "1,3" becomes {1, 3}.
                        ug.penTypes = splitInts(s);
                    }
                    catch (NumberFormatException e)
                    {
                        throwError("Bad PenTypes: " + s);
                    }
                }
                else if ("Locale".equals(tagName))
                {
                    ug.locale = getText();
                }
                else if ("Category".equals(tagName))
                {
                    ug.category = getText();
                }
                else if ("FileList".equals(tagName))
                {
                    // A repeated FileList replaces the files read from an earlier one.
                    ug.files = processFileList(ug);
                }
                else
                {
                    throwError("Unexpected tag '" + tagName + "'");
                }
                break;
            case XmlPullParser.END_TAG:
                break loop;
            }
        }
        // These checks run after the group's end tag has been read, so the reported line is that
        // of the closing tag.
        if (null == ug.name)
            throwError("Missing group name");
        if (null == ug.version)
            throwError("Missing group version");
        if (null == ug.penTypes)
            throwError("Missing group pen types");
        // Folder is optional and defaults to "Files".
        if (null == ug.folder)
            ug.folder = "Files";
        return ug;
    }

    /**
     * Splits on commas and parses each piece; "1,2,3" adds 1 at pos 0, 2 at pos 2 and 3 from pos 4
     * to the end. Spaces, an empty string, or leading or trailing commas make Integer.valueOf
     * throw NumberFormatException, which the caller reports as bad pen types.
     */
    private static int[] splitInts(String s)
    {
        Vector v = new Vector();
        int pos = 0;
        for (;;)
        {
            int comma = s.indexOf(',', pos);
            if (comma < 0)
                break;
            v.addElement(Integer.valueOf(s.substring(pos, comma)));
            pos = comma + 1;
        }
        // The text after the last comma, or the whole string when there is none, is always parsed,
        // so the result has at least one entry.
        v.addElement(Integer.valueOf(s.substring(pos)));
        int[] ints = new int[v.size()];
        // Filled from the end, but each index i takes element i, so the original order is kept.
        for (int i = v.size(); --i >= 0;)
        {
            ints[i] = ((Integer) v.elementAt(i)).intValue();
        }
        return ints;
    }

    /**
     * Each parsed file gets the enclosing group as its parent.
     */
    private Vector processFileList(UpdateGroup group)
            throws XmlPullParserException, BundleFormatException, IOException
    {
        // <UpdateFile> nodes

        Vector list = new Vector();

        int tag;
        loop: while (true)
        {
            tag = parser.nextTag();
            switch (tag)
            {
            case XmlPullParser.START_TAG:
                String tagName = parser.getName();
                if ("UpdateFile".equalsIgnoreCase(tagName))
                {
                    list.addElement(processUpdateFile(group));
                }
                else
                {
                    throwError("Unexpected tag '" + tagName + "'");
                }
                break;
            case XmlPullParser.END_TAG:
                break loop;
            }
        }
        return list;
    }

    /**
     * Name, FileName, GUID, Version, FileType and Action are required; TransferOrder, BuildNumber
     * and Properties are optional and are left untouched when absent.
     */
    private UpdateFile processUpdateFile(UpdateGroup parentGroup)
            throws XmlPullParserException, BundleFormatException, IOException
    {
        // <Name> nodes
        // <FileName> nodes
        // <GUID> nodes
        // <Version> nodes
        // <TransferOrder> nodes
        // <FileType> nodes
        // <Action> nodes
        // <BuildNumber> nodes
        // <Properties> nodes

        UpdateFile uf = new UpdateFile();
        uf.parentGroup = parentGroup;
        int tag;
        loop: while (true)
        {
            tag = parser.nextTag();
            switch (tag)
            {
            case XmlPullParser.START_TAG:
                String tagName = parser.getName();
                if ("Name".equalsIgnoreCase(tagName))
                {
                    uf.name = getText();
                }
                else if ("FileName".equalsIgnoreCase(tagName))
                {
                    uf.path = getText();
                }
                else if ("GUID".equalsIgnoreCase(tagName))
                {
                    uf.guid = getText();
                }
                else if ("Version".equalsIgnoreCase(tagName))
                {
                    String s = getText();
                    try
                    {
                        uf.version = new Version(s);
                    }
                    catch (IllegalArgumentException e)
                    {
                        throwError("Malformed version token: " + s);
                    }
                }
                else if ("TransferOrder".equalsIgnoreCase(tagName))
                {
                    String s = getText();
                    try
                    {
                        // Stored as an Integer object; text such as "5" gives 5, while "5 " or an
                        // empty element is rejected.
                        uf.transferOrder = Integer.valueOf(s);
                    }
                    catch (NumberFormatException e)
                    {
                        throwError("Bad file transfer order: " + s);
                    }
                }
                else if ("FileType".equalsIgnoreCase(tagName))
                {
                    uf.type = getText();
                }
                else if ("Action".equalsIgnoreCase(tagName))
                {
                    uf.action = getText();
                }
                else if ("BuildNumber".equalsIgnoreCase(tagName))
                {
                    String bn = getText();
                    try
                    {
                        uf.buildNumber = Integer.valueOf(bn);
                    }
                    catch (NumberFormatException e)
                    {
                        throwError("Bad build number: " + bn);
                    }
                }
                else if ("Properties".equalsIgnoreCase(tagName))
                {
                    uf.properties = getText();
                }
                else
                {
                    throwError("Unexpected tag '" + tagName + "'");
                }
                break;
            case XmlPullParser.END_TAG:
                break loop;
            }
        }
        // As with groups, these checks run after the closing UpdateFile tag has been read.
        if (null == uf.name)
            throwError("Missing file name");
        if (null == uf.path)
            throwError("Missing file path");
        if (null == uf.guid)
            throwError("Missing file GUID");
        if (null == uf.version)
            throwError("Missing file version");
        if (null == uf.type)
            throwError("Missing file type");
        if (null == uf.action)
            throwError("Missing file action");
        return uf;
    }
}
