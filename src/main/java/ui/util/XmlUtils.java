/*
 * Skips the rest of the parser's current element. It advances until an END_TAG (type 3) at the
 * starting depth, or until END_DOCUMENT (type 1).
 */
package ui.util;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlUtils {
    public static void skipCurrentTag(XmlPullParser parser) throws IOException, XmlPullParserException {
        int outerDepth = parser.getDepth();

        int type;
        do {
            if ((type = parser.next()) == 1) {
                return;
            }
        } while(type != 3 || parser.getDepth() > outerDepth);

    }
}
