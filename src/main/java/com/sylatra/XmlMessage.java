/*
 * Fills a message header from the attributes of the XML element the parser is on and prints it for
 * logs. Missing attributes give null, except revision, which defaults to "0", and time, which is
 * left as it was.
 */
package com.sylatra;

import org.xmlpull.v1.XmlPullParser;

public class XmlMessage {

    public String msgId;
    public String msgType;
    public String fromUserId;
    public String firstName;
    public String lastName;
    public String revision;
    public long time;

    public void parseAttributes(XmlPullParser parser) {
        msgId = parser.getAttributeValue(null, "msgid");
        msgType = parser.getAttributeValue(null, "msgtype");
        fromUserId = parser.getAttributeValue(null, "from");
        firstName = parser.getAttributeValue(null, "firstname");
        lastName = parser.getAttributeValue(null, "lastname");
        revision = parser.getAttributeValue(null, "rev");
        // A literal "null" string is treated the same as a missing attribute, so revision is never
        // null after parsing.
        if (revision == null || "null".equals(revision)) {
            revision = "0";
        }
        String timeStr = parser.getAttributeValue(null, "time");
        // A missing time leaves the field unchanged, which is 0 on a new object. A non-numeric
        // value throws NumberFormatException.
        if (timeStr != null) {
            time = Long.parseLong(timeStr);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb
            .append("{msgid=")
            .append(msgId)
            .append(", msgType=")
            .append(msgType)
            .append(", userIdFrom=")
            .append(fromUserId)
            .append(", firstName=")
            .append(firstName)
            .append(", lastName=")
            .append(lastName)
            .append(", revision=")
            .append(revision)
            .append(", time=")
            .append(time)
            .append("}");
        return sb.toString();
    }

}
