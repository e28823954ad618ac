/*
 * Helper steps for reading VAST XML with a pull parser. Each step leaves the parser where the next
 * step expects it, so callers can chain them while walking a document.
 */
package ru.prinotix.ads.vast;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull-parser steps shared by the VAST readers. readAttribute, readText and skip start on a start
 * tag; readText and skip end on that element's end tag.
 */
class XmlUtils {

    /** The attribute's value, or defaultValue when the tag has no such attribute. */
    static String readAttribute(XmlPullParser parser, String name, String defaultValue) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? defaultValue : value;
    }

    /**
     * The element's text (CDATA included) without surrounding white space; "" for an empty
     * element.
     */
    static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        String text = "";
        // For an empty element such as <Duration/>, the first next() returns END_TAG. The result
        // is then "", with the parser already on the end tag.
        if (parser.next() == XmlPullParser.TEXT) {
            text = parser.getText();
            // nextTag moves from the text to the element's end tag, so callers end where skip
            // would leave them.
            parser.nextTag();
        }
        return text.trim();
    }

    /**
     * The parser's next event; a document that ends while an element is still open is an error,
     * not an END_DOCUMENT that a loop waiting for the element's end tag would read forever.
     */
    static int next(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.next() == XmlPullParser.END_DOCUMENT) {
            throw new XmlPullParserException("Unexpected end of document", parser, null);
        }
        // getEventType repeats the event that next() has just returned.
        return parser.getEventType();
    }

    /** Skips the element with everything inside it. */
    static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // The depth counts open elements and starts at 1 for the current start tag. For
        // <a><b/></a> it goes 1, 2, 1, 0 and stops on </a>.
        int depth = 1;
        while (depth != 0) {
            // Goes through next rather than parser.next, so a truncated document throws instead of
            // looping forever.
            int event = next(parser);
            if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.START_TAG) {
                depth++;
            }
        }
    }
}
