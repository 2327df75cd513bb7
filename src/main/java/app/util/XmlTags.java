/*
 * Advances an XmlPullParser to the next start tag and throws XmlPullParserException if the
 * document ends first or the tag name is not the one expected.
 */
package app.util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public final class XmlTags {

    public static void expectStartTag(XmlPullParser xpp, String tag) throws XmlPullParserException, IOException {
        int type;
        // The loop has an empty body, so next() skips text, end tags and other events.
        while ((type = xpp.next()) != XmlPullParser.START_TAG &&
                type != XmlPullParser.END_DOCUMENT);
        if (type != XmlPullParser.START_TAG)
            throw new XmlPullParserException("No start comments found");
        if (!xpp.getName().equals(tag))
            throw new XmlPullParserException("Unexpected start comments: found " + xpp.getName() +
                    ", expected " + tag);
    }

}
