/*
 * Keeps the user's meetings in one cached list backed by .mtng files and keeps it in step with the
 * server. loadMeetings fills the cache once, after moving legacy files into the meetings
 * directory, and later operations look meetings up there by appId. Each server call goes through
 * AppState and scans the XML reply, throwing ServerException on error or cancel tags. It then
 * updates the cached meeting, saves it and informs listeners through meetingsNotifier. Only
 * loadMeetings and refreshMeetings synchronize on the list.
 */
package com.sylatra;

import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class MeetingsManager {
    /**
     * Single shared manager; every caller shares its cache and listeners.
     */
    public static final MeetingsManager instance = new MeetingsManager();
    /**
     * Cache of known meetings; its loaded flag decides whether loadMeetings reads the disk.
     */
    private final MeetingList meetings = new MeetingList();
    private final MeetingList.MeetingObservable meetingsNotifier = new MeetingList.MeetingObservable();

    /**
     * Cancels on the server. It then replaces the cached entry with this appId by this object,
     * marks it C, saves it and reports it as changed.
     */
    public void cancelMeeting(MeetingInfo meeting) throws ServerException {
        String xml;
        try {
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "app");
            // The body is an empty app element, with a comment attribute only when the meeting has
            // a comment.
            if (meeting.comment != null) {
                serializer.attribute("", "comment", meeting.comment);
            }
            serializer.endTag("", "app");
            serializer.endDocument();
            writer.close();
            xml = writer.toString();
        } catch (IOException e) {
            SylatraLog.logErrorWithThrowable("MeetingsManager", "cancelMeeting failed", e);
            throw new ServerException(ErrorCodes.ErrorCode.SERIALIZATION_FAILED, e);
        }
        // ServerException thrown inside this block is not caught below, so server errors reach the
        // caller unchanged while try-with-resources still closes the stream.
        try (InputStream in = AppState.INSTANCE.makeAuthenticatedRequest(new RequestBuilder().post().setAction("APPOINTMENT").putParam("apptype", "APP_CANCEL").putParam("appid", meeting.appId).setXmlBody(xml))) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("error".equals(tag)) {
                        throw ServerException.fromXml(parser);
                    }
                    if ("cancel".equals(tag)) {
                        throw new ServerException(ErrorCodes.ErrorCode.CANCELLED);
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            SylatraLog.logWarningWithThrowable("MeetingsManager", "failed to cancel meeting", e);
            throw new ServerException(ErrorCodes.ErrorCode.REQUEST_FAILED, e);
        }
        // Checked only after the request; without an id the cache is not touched.
        if (meeting.appId == null) {
            SylatraLog.logError("MeetingsManager", "meeting id is null");
            throw new ServerException(ErrorCodes.ErrorCode.NO_MEETING_ID);
        }
        MeetingList meetings = loadMeetings();
        // findById returns the cached instance, which may be a different object; removing it first
        // keeps one entry per appId.
        meetings.remove(meetings.findById(meeting.appId));
        meetings.add(meeting);
        meeting.state = "C";
        meeting.save();
        meetingsNotifier.notifyMeetingChanged(meeting);
    }

    /**
     * The file is deleted even if the list held no such entry; a failed delete is only logged, and
     * listeners still receive the list.
     */
    public void deleteMeeting(MeetingInfo meeting) throws ServerException {
        meetings.remove(meeting);
        if (!meeting.getFile().delete()) {
            SylatraLog.logError("MeetingsManager", "failed to delete meeting");
        }
        meetingsNotifier.notifyListRefreshed(loadMeetings());
    }

    public MeetingList loadMeetings() throws ServerException {
        // Unlocked fast path; the flag is checked again inside the lock so that only one thread
        // reads the files.
        if (meetings.loaded) {
            return meetings;
        }
        synchronized (meetings) {
            // Unregistered users get the list as it is with loaded still false, so a later call
            // can read the disk.
            if (!AppState.INSTANCE.getUserInfo().isRegistered()) {
                return meetings;
            }
            if (meetings.loaded) {
                return meetings;
            }
            File oldMeetingDir = new File(AppDirectories.INSTANCE.getStorageDir(), "meetings");
            // Each legacy file is copied and then deleted. A failed copy is logged, and the loop
            // continues with the old file left in place. The old directory can only be deleted
            // once it is empty; otherwise the failure is logged.
            if (oldMeetingDir.exists()) {
                File[] oldFiles = oldMeetingDir.listFiles(new FileSuffixFilter(new String[]{".mtng"}));
                if (oldFiles != null) {
                    for (File oldFile : oldFiles) {
                        File newFile = new File(AppDirectories.INSTANCE.getMeetingsDir(), oldFile.getName());
                        try {
                            FileUtils.copyFile(oldFile, newFile);
                            if (!oldFile.delete()) {
                                SylatraLog.logError("MeetingsManager", "failed to delete legacy meeting file " + oldFile);
                            }
                        } catch (IOException e) {
                            SylatraLog.logErrorWithThrowable("MeetingsManager", "failed to copy meeting file", e);
                        }
                    }
                }
                if (!oldMeetingDir.delete()) {
                    SylatraLog.logError("MeetingsManager", "failed delete legacy meeting dir " + oldMeetingDir);
                }
            }
            File[] files = AppDirectories.INSTANCE.getMeetingsDir().listFiles(new FileSuffixFilter(new String[]{".mtng"}));
            if (files != null) {
                for (File file : files) {
                    MeetingInfo meeting = new MeetingInfo();
                    try {
                        meeting.load(file);
                        // Files sharing an appId are kept once, with the first one loaded winning.
                        // This also prevents duplicates when a failed load is retried.
                        if (meetings.findById(meeting.appId) == null) {
                            meetings.add(meeting);
                        }
                    } catch (XmlPullParserException | IOException e) {
                        SylatraLog.logErrorWithThrowable("MeetingsManager", "failed to load meetings", e);
                        // A bad file aborts loading with loaded still false, but meetings read
                        // before it stay in the list.
                        throw new ServerException(ErrorCodes.ErrorCode.MEETINGS_LOAD_FAILED, e);
                    }
                }
            }
            meetings.loaded = true;
            return meetings;
        }
    }

    /**
     * Handles a meeting pushed by the server, with the parser on the element carrying appid and
     * the other attributes. A new meeting that is already cancelled is only acknowledged, never
     * stored or saved. Otherwise it is added, or the cached one is updated in place, and then
     * saved and acknowledged.
     */
    public void onMeetingReceived(XmlPullParser parser) throws ServerException, IOException, XmlPullParserException {
        String meetingId = parser.getAttributeValue(null, "appid");
        MeetingInfo meeting = loadMeetings().findById(meetingId);
        if (meeting == null) {
            meeting = new MeetingInfo();
            meeting.parseAttributes(parser);
            if (meeting.isCancelled()) {
                sendAck(meeting);
                return;
            } else {
                loadMeetings().add(meeting);
                // New meetings are announced as updated along with the full list; cancelled known
                // ones as changed; other known ones as an action by their host.
                meetingsNotifier.notifyMeetingUpdated(meeting, loadMeetings());
            }
        } else {
            meeting.parseAttributes(parser);
            if (meeting.isCancelled()) {
                meetingsNotifier.notifyMeetingChanged(meeting);
            } else {
                meetingsNotifier.notifyMeetingAction(meeting, meeting.hostId);
            }
        }
        meeting.save();
        // Ack failures are logged inside sendAck and never reach the caller.
        sendAck(meeting);
    }

    /**
     * Merges the server list into the cache. Known appIds are saved when update reports a change.
     * Unknown ones are added only if their time is later than now in milliseconds. Cached meetings
     * the server omits are kept.
     */
    public void refreshMeetings() throws ServerException {
        SylatraLog.logInfo("MeetingsManager", "start meetings update");
        try (InputStream in = AppState.INSTANCE.makeAuthenticatedRequest(new RequestBuilder().setAction("GETMYAPPS"))) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in, null);
            MeetingList newMeetings = new MeetingList();
            newMeetings.parseFrom(parser);
            boolean changed = false;
            // The merge holds the list lock, but the notification below is sent after the lock is
            // released, and only if something changed.
            synchronized (meetings) {
                for (MeetingInfo meeting : newMeetings) {
                    MeetingInfo info2 = meetings.findById(meeting.appId);
                    if (info2 != null) {
                        if (info2.update(meeting)) {
                            info2.save();
                            changed = true;
                        }
                    } else if (meeting.time > System.currentTimeMillis()) {
                        meetings.add(meeting);
                        meeting.save();
                        changed = true;
                    }
                }
            }
            if (changed) {
                meetingsNotifier.notifyListRefreshed(meetings);
            }
            SylatraLog.logInfo("MeetingsManager", "finish meetings update, changed=" + changed);
        } catch (XmlPullParserException e) {
            SylatraLog.logErrorWithThrowable("MeetingsManager", "failed to parse meetings", e);
            throw new ServerException(ErrorCodes.ErrorCode.MEETINGS_LOAD_FAILED, e);
        } catch (IOException e) {
            SylatraLog.logWarningWithThrowable("MeetingsManager", "failed to get meetings", e);
            throw new ServerException(ErrorCodes.ErrorCode.MEETINGS_LOAD_FAILED, e);
        }
    }

    public void registerObserver(MeetingList.MeetingListener obs) {
        SylatraLog.logDebug("MeetingsManager", "registerMeetingsObserver " + obs);
        meetingsNotifier.addListener(obs);
    }

    /**
     * Sends this user's reply: rsvpState is appended to APP_ to form the apptype, and is stored on
     * the own invitee after the server accepts it.
     */
    public void retryMeetingAck(MeetingInfo meeting, String rsvpState) throws ServerException {
        String xml;
        try {
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true /*standalone*/);
            serializer.startTag("", "app");
            // The body carries the own invitee's comment, not the meeting's.
            if (meeting.getOwnInvitee().comment != null) {
                serializer.attribute("", "comment", meeting.getOwnInvitee().comment);
            }
            serializer.endTag("", "app");
            serializer.endDocument();
            writer.close();
            xml = writer.toString();
        } catch (IOException e) {
            SylatraLog.logErrorWithThrowable("MeetingsManager", "failed to retry meeting ack", e);
            throw new ServerException(ErrorCodes.ErrorCode.SERIALIZATION_FAILED, e);
        }

        try {
            InputStream in = AppState.INSTANCE.makeAuthenticatedRequest(new RequestBuilder().post().setAction("APPOINTMENT").putParam("apptype", "APP_" + rsvpState).putParam("appid", meeting.appId).setXmlBody(xml));
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in, null);

            // Same reply scan as cancelMeeting: error and cancel tags throw ServerException, which
            // passes through the catches below unchanged.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("error".equals(tag)) {
                        throw ServerException.fromXml(parser);
                    } else if ("cancel".equals(tag)) {
                        throw new ServerException(ErrorCodes.ErrorCode.CANCELLED);
                    }
                }
            }
        } catch (XmlPullParserException e) {
            SylatraLog.logErrorWithThrowable("MeetingsManager", "failed to retry meeting ack", e);
            throw new ServerException(ErrorCodes.ErrorCode.REQUEST_FAILED, e);
        } catch (IOException e) {
            SylatraLog.logWarningWithThrowable("MeetingsManager", "failed to retry meeting ack", e);
            throw new ServerException(ErrorCodes.ErrorCode.REQUEST_FAILED, e);
        }

        if (meeting.appId == null) {
            SylatraLog.logError("MeetingsManager", "meeting id is null");
            throw new ServerException(ErrorCodes.ErrorCode.NO_MEETING_ID);
        }

        // Replaces the cached copy with this object, saves it and reports an action by the current
        // user.
        MeetingList meetings = loadMeetings();
        meetings.remove(meetings.findById(meeting.appId));
        meetings.add(meeting);
        meeting.getOwnInvitee().rsvpState = rsvpState;
        meeting.save();

        meetingsNotifier.notifyMeetingAction(meeting, AppState.INSTANCE.getUserId());
    }

    /**
     * Acknowledges a meeting at revision appRevision. An ok tag ends the scan early. Every
     * failure, ServerException included, is logged and swallowed, so callers cannot tell whether
     * the ack succeeded.
     */
    private void sendAck(MeetingInfo meeting) {
        try (InputStream in = AppState.INSTANCE.makeAuthenticatedRequest(new RequestBuilder().post().setAction("APPOINTMENT").putParam("apptype", "APP_ACK").putParam("appid", meeting.appId).putParam("apprev", meeting.appRevision))) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in, null);

            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("error".equals(tag)) {
                        throw ServerException.fromXml(parser);
                    } else if ("cancel".equals(tag)) {
                        throw new ServerException(ErrorCodes.ErrorCode.CANCELLED);
                    } else if ("ok".equals(tag)) {
                        return;
                    }
                }
            }
        } catch (ServerException | XmlPullParserException | IOException e) {
            SylatraLog.logWarningWithThrowable("MeetingsManager", "failed to send meeting ack", e);
        }
    }

    /**
     * Requests a new meeting and takes its appid from the server's ok tag; without one,
     * NO_MEETING_ID is thrown before anything is cached.
     */
    public void createMeeting(MeetingInfo meeting) throws ServerException {
        // State A is set before toXmlString builds the request body.
        meeting.state = "A";

        try {
            InputStream in = AppState.INSTANCE.makeAuthenticatedRequest(new RequestBuilder().post().setAction("APPOINTMENT").putParam("apptype", "APP_REQUEST").setXmlBody(meeting.toXmlString()));
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in, null);

            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("error".equals(tag)) {
                        throw ServerException.fromXml(parser);
                    } else if ("cancel".equals(tag)) {
                        throw new ServerException(ErrorCodes.ErrorCode.CANCELLED);
                    } else if ("ok".equals(tag)) {
                        // If several ok tags arrive, the last one wins; an ok tag without appid
                        // sets the id to null.
                        meeting.appId = parser.getAttributeValue(null, "appid");
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            SylatraLog.logWarningWithThrowable("MeetingsManager", "failed to request meeting ack", e);
            throw new ServerException(ErrorCodes.ErrorCode.REQUEST_FAILED, e);
        }

        if (meeting.appId == null) {
            SylatraLog.logError("MeetingsManager", "meeting id is null");
            throw new ServerException(ErrorCodes.ErrorCode.NO_MEETING_ID);
        }

        Analytics.INSTANCE.logEvent("Create meeting (complete)");

        // The meeting is added, saved and the whole list announced only once a valid id is known.
        loadMeetings().add(meeting);
        meeting.save();

        meetingsNotifier.notifyListRefreshed(loadMeetings());
    }

    public void unregisterObserver(MeetingList.MeetingListener obs) {
        SylatraLog.logDebug("MeetingsManager", "unregisterMeetingsObserver " + obs);
        meetingsNotifier.unregisterObserver(obs);
    }

    /**
     * Sends the edited meeting, then merges it into the cached copy so that the instance already
     * in the list stays the one kept.
     */
    public void updateMeeting(MeetingInfo meeting) throws ServerException {
        try {
            InputStream in = AppState.INSTANCE.makeAuthenticatedRequest(new RequestBuilder().post().setAction("APPOINTMENT").putParam("apptype", "APP_UPDATE").putParam("appid", meeting.appId).setXmlBody(meeting.toXmlString()));
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in, null);

            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("error".equals(tag)) {
                        throw ServerException.fromXml(parser);
                    } else if ("cancel".equals(tag)) {
                        throw new ServerException(ErrorCodes.ErrorCode.CANCELLED);
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            SylatraLog.logWarningWithThrowable("MeetingsManager", "failed to update meeting ack", e);
            throw new ServerException(ErrorCodes.ErrorCode.REQUEST_FAILED, e);
        }

        if (meeting.appId == null) {
            SylatraLog.logError("MeetingsManager", "meeting id is null");
            throw new ServerException(ErrorCodes.ErrorCode.NO_MEETING_ID);
        }

        MeetingInfo oldMeeting = loadMeetings().findById(meeting.appId);
        // Plain fields and the location are copied over. Invitees are matched by userId and only
        // added, never removed, so a dropped invitee stays in the cached copy.
        if (oldMeeting != null) {
            oldMeeting.title = meeting.title;
            oldMeeting.comment = meeting.comment;
            oldMeeting.mapId = meeting.mapId;
            oldMeeting.place = meeting.place;
            oldMeeting.mapX = meeting.mapX;
            oldMeeting.mapY = meeting.mapY;
            oldMeeting.time = meeting.time;
            oldMeeting.setLocation(meeting.getLocation());
            for (MeetingInfo.Invitee invitee : meeting.invitees) {
                if (oldMeeting.findInvitee(invitee.userId) == null) {
                    oldMeeting.invitees.add(invitee);
                }
            }
            // From here on, meeting is the cached object, so state A and the save apply to it
            // rather than to the argument.
            meeting = oldMeeting;
        } else {
            loadMeetings().add(meeting);
        }
        meeting.state = "A";
        meeting.save();

        meetingsNotifier.notifyMeetingAction(meeting, AppState.INSTANCE.getUserId());
    }
}
