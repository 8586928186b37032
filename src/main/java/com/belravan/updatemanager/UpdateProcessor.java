package com.belravan.updatemanager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UpdateProcessor
{
    public UpdateProcessor()
    {
    }
    
    /**
     * Parses an updates document to find the available version numbers.
     * @param is the input stream to read the document contents from.
     * @return the version strings of the listed updates.
     * @throws BundleFormatException
     * @throws IOException
     * @throws XmlPullParserException
     */
    public Vector parse(InputStream is) throws BundleFormatException, IOException, XmlPullParserException
    {
        Reader reader = new InputStreamReader(is);
        parser = new KXmlParser();
        try
        {
            parser.setInput(reader);
            parser.nextTag();
            // The first element must be <updates>, in any letter case. Anything else raises
            // BundleFormatException with the line number.
            if(!"updates".equalsIgnoreCase(parser.getName())) throwError("Expecting <updates> tag");
            return processUpdates();
        }
        finally
        {
            // Runs on both return and exception. Closing the reader also closes the stream that
            // was passed in.
            reader.close();
        }
    }

    /**
     * Expects the parser to sit on the <updates> start tag, as parse leaves it. Collects each
     * <update> version attribute in document order, or null where the attribute is absent. Any
     * other start tag is an error. End tags such as </update> are passed over.
     */
    public Vector processUpdates() throws XmlPullParserException, BundleFormatException, IOException {
        Vector versions = new Vector();
        while(true)
        {
            // nextTag throws on non-whitespace text, so only start and end tags reach these cases.
            switch(parser.nextTag())
            {
            case XmlPullParser.START_TAG:
            {
                String tag = parser.getName();
                // Unlike <updates>, this tag name must match in exact case.
                if("update".equals(tag))
                {
                    versions.addElement(parser.getAttributeValue("", "version"));
                }
                else
                {
                    throwError("Unexpected tag '" + tag + "'");
                }
                break;
            }
            case XmlPullParser.END_TAG:
                if("updates".equalsIgnoreCase(parser.getName())) return versions;
                break;
            default:
                break;
            }
        }
    }

    /**
     * Throws an error message with the current line number.
     *
     * @param message
     *  an error description.
     *
     * @exception BundleFormatException
     *   always, carrying the message.
     */
    private void throwError(String message) throws BundleFormatException
    {
        // Produces messages such as "line 12: Unexpected tag 'x'".
        throw new BundleFormatException("line " + parser.getLineNumber() + ": " + message);
    }

////   Variables

    /** Parses the contents of the updates document. */
    private KXmlParser parser;
}
