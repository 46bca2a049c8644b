/*
 * Holds one meeting: its host, title, time, a position on a map or as latitude and longitude, and
 * its invitees. It is saved to and loaded from an XML file with one "app" element and nested
 * "invitee" elements, built as an XML string for sending, and passed between components through a
 * Parcel. update merges a newer copy only when its revision differs. Both parseAttributes and
 * update keep the local user's own invitee comment when the invitee list is replaced. getLocation
 * builds its Location lazily and caches it, and every path that changes the position clears that
 * cache.
 */
package com.sylatra;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class MeetingInfo implements Parcelable {

    /**
     * Also names the file on disk through getFile.
     */
    public String appId;

    /**
     * The value "C" marks the meeting as cancelled. No other value is checked here.
     */
    public String state;
    /**
     * Compared in update: an incoming copy with the same non-null revision is ignored.
     */
    public String appRevision;
    public String mapId;

    public String hostId;

    public String title;
    public String comment;
    public String place;
    /**
     * A position on the map named by mapId. getLocation uses it only when latitude and longitude
     * are both zero.
     */
    public double mapX, mapY;
    /**
     * The pair 0, 0 is treated as "no coordinates" by getLocation.
     */
    private double latitude, longitude;
    public long time;

    /**
     * While true, getLocation returns cachedLocation as it is, even when that is null.
     */
    public boolean locationCached;
    private Location cachedLocation;

    private File cachedFile;

    /**
     * Each element is an Invitee. The loops below cast each entry to Invitee.
     */
    public List<Invitee> invitees = new ArrayList<Invitee>();

    /**
     * Defaults the host to the current user. parseAttributes and update overwrite it. The Parcel
     * constructor does not run this.
     */
    public MeetingInfo() {
        hostId = AppState.instance.getUserId();
    }

    /**
     * One participant and their response. The initial "UNDEFINED" state falls into the grey "no
     * response" branch of toHtml.
     */
    public static class Invitee implements Parcelable {

        public String userId;
        public String rsvpState = "UNDEFINED";
        public String comment;
        public String firstName, lastName;

        /**
         * Builds an HTML fragment: a dash, then the response in bold with a colour for each state.
         * Any state not listed, including null and "UNDEFINED", shows as grey "no response". When
         * a comment is present, it follows on a new indented line, in italics, small and quoted.
         */
        public String toHtml() {
            StringBuilder builder = new StringBuilder();

            Resources resources = AppContext.instance.context.getResources();

            builder.append(" &ndash; <b>");
            if ("ACCEPTED".equals(rsvpState)) {
                builder.append("<font color=#6AA60A>");
                builder.append(resources.getString(Res.Strings.ACCEPTED));
                builder.append("</font>");
            } else if ("REJECTED".equals(rsvpState)) {
                builder.append("<font color=#F30000>");
                builder.append(resources.getString(Res.Strings.REJECTED));
                builder.append("</font>");
            } else if ("MAYBE".equals(rsvpState)) {
                builder.append("<font color=#A68000>");
                builder.append(resources.getString(Res.Strings.MAYBE));
                builder.append("</font>");
            } else if ("ORGANIZER".equals(rsvpState)) {
                builder.append("<font>");
                builder.append(resources.getString(Res.Strings.ORGANIZER));
                builder.append("</font>");
            } else {
                builder.append("<font color=#6B6B6B>");
                builder.append(resources.getString(Res.Strings.NO_RESPONSE));
                builder.append("</font>");
            }

            builder.append("</b>");
            builder.append("");

            if (!TextUtils.isEmpty(comment)) {
                builder.append("<br/>&nbsp;&nbsp;&nbsp;<i>&ndash; <small>\"");
                builder.append(comment).append("\"</small></i>");
            }

            return builder.toString();
        }

        /**
         * Joins the names with a space only when both are present. For example, "Ann" and "Lee"
         * give "Ann Lee", only "Lee" gives "Lee", and two nulls give "".
         */
        public String getDisplayName() {
            String s = "";
            if (firstName != null) {
                s += firstName;
                if (lastName != null) s += " ";
            }
            if (lastName != null) s += lastName;
            return s;
        }

        public Invitee() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The write order must match the read order in Invitee(Parcel).
         */
        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(userId);
            parcel.writeString(rsvpState);
            parcel.writeString(comment);
            parcel.writeString(firstName);
            parcel.writeString(lastName);
        }

        public static final Creator<Invitee> CREATOR = new Creator<Invitee>() {
            @Override
            public Invitee createFromParcel(Parcel parcel) {
                return new Invitee(parcel);
            }

            @Override
            public Invitee[] newArray(int i) {
                return new Invitee[i];
            }
        };

        public Invitee(Parcel parcel) {
            userId = parcel.readString();
            rsvpState = parcel.readString();
            comment = parcel.readString();
            firstName = parcel.readString();
            lastName = parcel.readString();
        }
    }

    public static String formatTimeUntil(Context context, long time) {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        return formatRelativeTime(context, time, currentTime);

    }

    /**
     * delta and minutes are signed. Division truncates toward zero, so anything up to 59,999 ms in
     * the past still gives minutes 0 and takes the "from now" branch. Ninety minutes ago gives
     * minutes -90 and returns "". Thirty minutes ago gives a "time ago" label.
     */
    public static String formatRelativeTime(Context context, long time, long currentTime) {
        String label;

        long delta = time - currentTime;
        long minutes = delta / 60000L;
        // -60 itself is not below -60, so a meeting 60 minutes and a few seconds ago still gets a
        // label.
        if (minutes < -60) return "";
        String s = CoordinateFormat.formatDuration(context, Math.abs(delta), true);
        if (minutes < 0) {
            label = AppContext.instance.context.getString(Res.Strings.TIME_AGO, s);
        } else {
            label = AppContext.instance.context.getString(Res.Strings.TIME_FROM_NOW, s);
        }

        return label;
    }

    public String getRelativeTime(Context context) {
        return formatTimeUntil(context, time);
    }

    /**
     * Expects the parser to sit on the "app" start tag. A missing string attribute becomes null,
     * but a missing or empty place keeps the old value, and a missing number keeps its old value.
     * A number that fails to parse throws NumberFormatException.
     */
    public synchronized void parseAttributes(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
        appId = xmlPullParser.getAttributeValue(null, "appid");
        state = xmlPullParser.getAttributeValue(null, "state");
        appRevision = xmlPullParser.getAttributeValue(null, "apprev");
        hostId = xmlPullParser.getAttributeValue(null, "hostid");
        title = xmlPullParser.getAttributeValue(null, "title");
        comment = xmlPullParser.getAttributeValue(null, "comment");
        mapId = xmlPullParser.getAttributeValue(null, "mapid");
        // Cleared because the coordinates may change below, so getLocation must rebuild its
        // result.
        locationCached = false;
        String s = xmlPullParser.getAttributeValue(null, "place");
        if (!TextUtils.isEmpty(s)) {
            place = s;
        }
        s = xmlPullParser.getAttributeValue(null, "x");
        if (s != null) mapX = Double.parseDouble(s);
        s = xmlPullParser.getAttributeValue(null, "y");
        if (s != null) mapY = Double.parseDouble(s);
        s = xmlPullParser.getAttributeValue(null, "lat");
        if (s != null) latitude = Double.parseDouble(s);
        s = xmlPullParser.getAttributeValue(null, "lon");
        if (s != null) longitude = Double.parseDouble(s);
        s = xmlPullParser.getAttributeValue(null, "time");
        if (s != null) time = Long.parseLong(s);

        // Remember our own comment before we wipe out all invitee comments
        Invitee ownInvitee = getOwnInvitee();

        invitees = new ArrayList();

        // Starts as START_TAG because the parser is still on "app". The loop reads invitee
        // children until the closing "app" tag or the end of the document.
        int eventType = XmlPullParser.START_TAG;
        do {
            if (eventType == XmlPullParser.END_TAG) {
                if ("app".equals(xmlPullParser.getName())) {
                    break;
                }
            } else if (eventType == XmlPullParser.START_TAG) {
                String name = xmlPullParser.getName();
                if ("invitee".equals(name)) {
                    Invitee i = new Invitee();
                    i.userId = xmlPullParser.getAttributeValue(null, "userid");
                    i.rsvpState = xmlPullParser.getAttributeValue(null, "state");
                    i.comment = xmlPullParser.getAttributeValue(null, "comment");
                    i.firstName = xmlPullParser.getAttributeValue(null, "firstname");
                    i.lastName = xmlPullParser.getAttributeValue(null, "lastname");
                    invitees.add(i);
                }
            }

        } while ((eventType = xmlPullParser.next()) != XmlPullParser.END_DOCUMENT);

        // The new list holds fresh Invitee objects, so the local user's earlier comment is copied
        // onto the matching new entry. If either side lacks that user, nothing is copied.
        Invitee ownInvitee2 = getOwnInvitee();
        if ((ownInvitee != null) && (ownInvitee2 != null)) {
            ownInvitee2.comment = ownInvitee.comment;
        }
    }

    /**
     * Builds the path from the meetings directory plus appId plus ".mtng" on the first call, then
     * keeps it. Changing appId later does not change the file. load sets this to the file it read.
     */
    public synchronized File getFile() {
        if (cachedFile == null) {
            cachedFile = new File(AppDirectories.INSTANCE.getMeetingsDir().getAbsolutePath() + File.separator + appId + ".mtng");
        }
        return cachedFile;
    }

    /**
     * Long date with short time, then the relative time after "<br />". The relative part is left
     * out for cancelled meetings and when it is empty, that is, more than an hour past.
     */
    public String getDisplayText(Context context) {
        StringBuilder builder = new StringBuilder();

        Date date = new Date(time);
        builder.append(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(date));

        if (!this.isCancelled()) {
            String relativeTime = getRelativeTime(context);
            if (!TextUtils.isEmpty(relativeTime)) {
                builder.append("<br />").append(relativeTime);
            }
        }
        return builder.toString();
    }

    /**
     * Latitude and longitude are used when either is non-zero. Otherwise the map is looked up by
     * mapId among the user's maps, and a new Location is passed to its isInside together with mapX
     * and mapY. When no map is found, null is cached and returned until the cache is cleared.
     */
    public Location getLocation() {
        if (!locationCached) {
            locationCached = true;
            if (latitude != 0 || longitude != 0) {
                this.cachedLocation = new Location("");
                cachedLocation.setLatitude(latitude);
                cachedLocation.setLongitude(longitude);
            } else {
                MapInfo mapInfo = MapRepository.INSTANCE.getMyMaps().findById(mapId);
                if (mapInfo != null) {
                    this.cachedLocation = new Location("");
                    mapInfo.isInside(mapX, mapY, cachedLocation);
                }
            }
            if (cachedLocation != null) {
                // The meeting time is stamped on the Location, whichever way it was built.
                cachedLocation.setTime(time);
            }
        }

        return cachedLocation;
    }

    public Invitee getOwnInvitee() {
        return findInvitee(AppState.instance.getUserId());
    }

    /**
     * Linear scan that returns the first match. Entries with a null userId are skipped, and a null
     * argument never matches, so it returns null.
     */
    public Invitee findInvitee(String userId) {
        for (Object invitee1 : invitees) {
            Invitee invitee = (Invitee) invitee1;
            if ((invitee.userId != null) && invitee.userId.equals(userId)) {
                return invitee;
            }
        }

        return null;
    }

    /**
     * Negative once the start time has passed.
     */
    public long getTimeUntilStart() {
        return time - Calendar.getInstance().getTimeInMillis();
    }

    public String getTitleHtml() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(title);
        if (isCancelled()) {
            stringBuilder.append(" <font color=#d50000> - ");
            stringBuilder.append(AppContext.instance.context.getString(Res.Strings.CANCELLED));
            stringBuilder.append("</font>");
        }
        return stringBuilder.toString();
    }

    public boolean isPending() {
        return !isCancelled() && !isStarted();
    }

    public boolean isCancelled() {
        return "C".equals(state);
    }

    /**
     * True until one hour (3,600,000 ms) after the start. For example, 59 minutes after the start
     * gives -3,540,000, which is still recent.
     */
    public boolean isRecent() {
        return getTimeUntilStart() > -60 * 60 * 1000;
    }

    public boolean isHost() {
        return AppState.instance.getUserId().equals(hostId);
    }

    /**
     * A meeting counts as started at its exact start millisecond.
     */
    public boolean isStarted() {
        return time <= Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Sets cachedFile first so that a later save writes back to this same file. Each "app" start
     * tag found is parsed in turn. The reader is closed by try-with-resources even when parsing
     * throws.
     */
    public void load(File file) throws IOException, XmlPullParserException {
        cachedFile = file;
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();

        try (Reader reader = new FileReader(file)) {
            parser.setInput(reader);

            int state = parser.getEventType();
            do {
                if (state == XmlPullParser.START_TAG) {
                    if ("app".equals(parser.getName())) {
                        parseAttributes(parser);
                    }
                }
            } while ((state = parser.next()) != XmlPullParser.END_DOCUMENT);
        }
    }

    /**
     * Overwrites the file from getFile with the same document that toXmlString builds. Any
     * exception is swallowed, so the caller cannot tell whether the write succeeded.
     */
    public synchronized void save() {
        XmlSerializer serializer = Xml.newSerializer();


        try (Writer fw = new FileWriter(getFile().getAbsolutePath())) {

            serializer.setOutput(fw);
            serializer.startDocument("UTF-8", Boolean.TRUE);
            serializer.startTag("", "app");

            writeAttributes(serializer);

            serializer.endTag("", "app");
            serializer.endDocument();
            fw.close();
        } catch (Exception e) {
            // Saving is best effort; errors are ignored
        }
    }

    /**
     * Stores the coordinates as well, so they are saved and parceled. A null location throws
     * NullPointerException.
     */
    public void setLocation(Location location) {
        cachedLocation = location;
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    /**
     * Null strings are left out and read back as null. The numeric fields are always written, so 0
     * survives a round trip. Attributes must come before the invitee child tags, because
     * XmlSerializer accepts attributes only right after startTag.
     */
    public synchronized void writeAttributes(XmlSerializer serializer) throws IOException {
        if (appId != null) serializer.attribute("", "appid", appId);
        if (state != null) serializer.attribute("", "state", state);
        if (appRevision != null) serializer.attribute("", "apprev", appRevision);
        if (hostId != null) serializer.attribute("", "hostid", hostId);
        if (title != null) serializer.attribute("", "title", title);
        if (comment != null) serializer.attribute("", "comment", comment);
        if (mapId != null) serializer.attribute("", "mapid", mapId);
        if (place != null) serializer.attribute("", "place", place);

        serializer.attribute("", "x", Double.toString(mapX));
        serializer.attribute("", "y", Double.toString(mapY));
        serializer.attribute("", "lat", Double.toString(latitude));
        serializer.attribute("", "lon", Double.toString(longitude));
        serializer.attribute("", "time", Long.toString(time));
        for (Object invitee1 : invitees) {
            Invitee invitee = (Invitee) invitee1;
            serializer.startTag("", "invitee");
            if (invitee.userId != null) serializer.attribute("", "userid", invitee.userId);
            if (invitee.rsvpState != null) serializer.attribute("", "state", invitee.rsvpState);
            if (invitee.comment != null) serializer.attribute("", "comment", invitee.comment);
            if (invitee.firstName != null) serializer.attribute("", "firstname", invitee.firstName);
            if (invitee.lastName != null) serializer.attribute("", "lastname", invitee.lastName);
            serializer.endTag("", "invitee");
        }
    }


    /**
     * I/O failures are logged and rethrown as ServerException carrying a server-error string.
     */
    public synchronized String toXmlString() throws ServerException {
        XmlSerializer serializer = Xml.newSerializer();
        try {
            StringWriter stringWriter = new StringWriter();
            serializer.setOutput(stringWriter);
            serializer.startDocument("UTF-8", Boolean.TRUE);
            serializer.startTag("", "app");
            writeAttributes(serializer);
            serializer.endTag("", "app");
            serializer.endDocument();
            stringWriter.close();

            return stringWriter.toString();
        } catch (IOException e) {
            SylatraLog.logErrorWithThrowable("MeetingInfo", "toXmlString failed", e);
            throw new ServerException(Res.Strings.SERVER_ERROR, e);
        }
    }

    /**
     * Returns false and changes nothing when both revisions are equal and non-null. Otherwise it
     * copies every field and returns true.
     */
    synchronized boolean update(MeetingInfo meetingInfo) {
        if ((appRevision != null) && appRevision.equals(meetingInfo.appRevision)) {
            return false;
        }
        appId = meetingInfo.appId;
        state = meetingInfo.state;
        appRevision = meetingInfo.appRevision;
        hostId = meetingInfo.hostId;
        title = meetingInfo.title;
        comment = meetingInfo.comment;
        mapId = meetingInfo.mapId;

        // place is not copied from the other meeting, so any change to the map position or the
        // coordinates clears it.
        if ((mapX != meetingInfo.mapX)
                || (mapY != meetingInfo.mapY)
                || (latitude != meetingInfo.latitude)
                || (longitude != meetingInfo.longitude)) {
            place = "";
        }
        mapX = meetingInfo.mapX;
        mapY = meetingInfo.mapY;
        latitude = meetingInfo.latitude;
        longitude = meetingInfo.longitude;
        time = meetingInfo.time;
        locationCached = false;

        // Remember our own comment before we wipe out all invitee comments
        Invitee ownInvitee = getOwnInvitee();

        invitees = new ArrayList();
        // addAll copies references, so this meeting and meetingInfo now share the Invitee objects.
        // The comment restored below therefore also changes the matching invitee in meetingInfo.
        invitees.addAll(meetingInfo.invitees);

        Invitee ownInvitee2 = getOwnInvitee();
        if ((ownInvitee != null) && (ownInvitee2 != null)) {
            ownInvitee2.comment = ownInvitee.comment;
        }

        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match the private Parcel constructor. The location cache and cachedFile are
     * not written, so a restored copy rebuilds them on first use.
     */
    @Override
    public synchronized void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(appId);
        parcel.writeString(state);
        parcel.writeString(appRevision);
        parcel.writeString(hostId);
        parcel.writeString(title);
        parcel.writeString(comment);
        parcel.writeString(mapId);
        parcel.writeString(place);
        parcel.writeDouble(mapX);
        parcel.writeDouble(mapY);
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
        parcel.writeLong(time);

        // Each Invitee is written as a Parcelable and read back with Invitee's class loader.
        parcel.writeList(invitees);
    }

    public static final Creator<MeetingInfo> CREATOR = new Creator<MeetingInfo>() {
        @Override
        public MeetingInfo createFromParcel(Parcel parcel) {
            return new MeetingInfo(parcel);
        }

        @Override
        public MeetingInfo[] newArray(int i) {
            return new MeetingInfo[i];
        }
    };

    private MeetingInfo(Parcel parcel) {
        appId = parcel.readString();
        state = parcel.readString();
        appRevision = parcel.readString();
        hostId = parcel.readString();
        title = parcel.readString();
        comment = parcel.readString();
        mapId = parcel.readString();
        place = parcel.readString();
        mapX = parcel.readDouble();
        mapY = parcel.readDouble();
        latitude = parcel.readDouble();
        longitude = parcel.readDouble();
        time = parcel.readLong();
        invitees = parcel.readArrayList(Invitee.class.getClassLoader());
    }

}
