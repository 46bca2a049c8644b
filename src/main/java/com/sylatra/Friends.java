package com.sylatra;

import android.location.Location;
import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Process-wide friends and location-sharing service. It keeps the friend list (one cache file per
 * friend in the users folder), sends the friend actions to the server and tells listeners about
 * changes. It also supplies the notification the location service runs under; the application
 * installs the one instance through setForegroundConfig, and the static fields are its names.
 */
public abstract class Friends {
    public static Friends instance;
    public static Friends friends;
    public static Friends locationClients;
    public static Friends shared;

    public static void setForegroundConfig(Friends config) {
        instance = config;
        friends = config;
        locationClients = config;
        shared = config;
    }

    /**
     * Server events about friendships, read from the msg elements of a position update.
     */
    public interface FriendEventListener {
        void onInvitationAccepted(Friend friend);

        void onInvitationRejected(Friend friend);

        void onFriendRequest(Friend friend);

        void onRemovedFromFriends(Friend friend);
    }

    /**
     * The friend-list observers. notifyListeners follows a position update or a cleared list: the
     * observers redraw what they show (onCleared). Added, removed and answered friends go out
     * through notifyFriendChanged.
     */
    public class Listeners extends FriendList.FriendListObservable {
        public void notifyListeners() {
            notifyCleared();
        }
    }

    public class Cache {
        /**
         * Makes sure the list is read from the cache files, so callers that then use withFriends
         * get it. It does not go to the server: when sharing has just been turned off, a fetch
         * would log in again right after the logout.
         */
        public void refresh() {
            loadFriendList();
        }
    }

    public final Listeners listeners = new Listeners();
    public final Cache cache = new Cache();

    private final List<FriendEventListener> eventListeners = new CopyOnWriteArrayList<>();
    /**
     * Filled lazily from the cache files by loadFriendList; also the lock for changing it.
     */
    private final FriendList list = new FriendList();
    private volatile boolean loaded;
    private long lastPushTime;
    /**
     * Non-zero lets the location service use GPS for its periodic updates. There is no setting for
     * it, so GPS is always allowed.
     */
    private int gpsMode = 1;

    public abstract IdNotification getNotification();

    public IdNotification getForegroundNotification() {
        return getNotification();
    }

    public int getGpsMode() {
        return gpsMode;
    }

    public void setLastPushTime(long time) {
        this.lastPushTime = time;
    }

    /**
     * Loads the cache files once. While the user is not registered the list is returned
     * as it is and stays unloaded, so a call after login reads the folder. A file that cannot be
     * read is skipped.
     */
    public FriendList loadFriendList() {
        if (loaded) {
            return list;
        }
        synchronized (list) {
            if (loaded || !AppState.INSTANCE.isRegistered()) {
                return list;
            }
            File[] files = AppDirectories.INSTANCE.getUsersDir().listFiles(new FileSuffixFilter(new String[]{".frnd"}));
            if (files != null) {
                for (File file : files) {
                    Friend friend = new Friend();
                    try {
                        friend.load(file);
                        if (list.findByUserId(friend.getUserId()) == null) {
                            list.add(friend);
                        }
                    } catch (IOException | XmlPullParserException e) {
                        SylatraLog.logErrorWithThrowable("Friends", "failed to load " + file, e);
                    }
                }
            }
            // Position updates read their answer only while this is set.
            list.hasChanges = true;
            loaded = true;
        }
        SylatraLog.logInfo("Friends", "loaded " + list.size() + " friends");
        return list;
    }

    public FriendList getFriendList() {
        return loadFriendList();
    }

    public FriendList getFriends() {
        return loadFriendList();
    }

    /**
     * @return The list, or null when it has not been loaded yet.
     */
    public FriendList getCachedFriendList() {
        return loaded ? list : null;
    }

    /**
     * Runs the callback with the list: at once when it is loaded, otherwise on a background thread
     * after loading it.
     */
    public void withFriends(Consumer<FriendList> callback) {
        if (loaded) {
            callback.accept(list);
        } else {
            AsyncTaskRunner.executeRunnable(() -> callback.accept(loadFriendList()));
        }
    }

    public void whenLoaded(Consumer<FriendList> callback) {
        withFriends(callback);
    }

    public void addListener(FriendList.FriendListListener listener) {
        listeners.addListener(listener);
    }

    public void removeListener(FriendList.FriendListListener listener) {
        listeners.unregisterObserver(listener);
    }

    public void registerListener(FriendList.FriendListListener listener) {
        addListener(listener);
    }

    public void unregisterListener(FriendList.FriendListListener listener) {
        removeListener(listener);
    }

    public void addFriendEventListener(FriendEventListener listener) {
        eventListeners.add(listener);
    }

    /**
     * Accepted friends, the ones that can appear on the map.
     */
    public int getFriendCount() {
        int count = 0;
        FriendList friendList = loadFriendList();
        synchronized (friendList) {
            for (Friend friend : friendList) {
                if (friend.status == 1) count++;
            }
        }
        return count;
    }

    /**
     * Accepted friends this user shares the location with.
     */
    public int getSharingFriendCount() {
        int count = 0;
        FriendList friendList = loadFriendList();
        synchronized (friendList) {
            for (Friend friend : friendList) {
                if (friend.status == 1 && friend.isShared()) count++;
            }
        }
        return count;
    }

    /**
     * Fetches the list from the server. A failure is logged and the list held so far is returned.
     */
    public FriendList fetchFriends() {
        try {
            refreshFriends();
        } catch (ServerException e) {
            SylatraLog.logWarningWithThrowable("Friends", "failed to fetch friends", e);
        }
        return loadFriendList();
    }

    /**
     * Merges the server's list of accepted friends (GETFRIENDS) into the cached one. Invitations
     * still waiting for an answer (status 2 and 3) are not in that list, so they are kept out of
     * the merge and put back unless the server now lists the user as a friend.
     */
    public void refreshFriends() throws ServerException {
        FriendList friendList = loadFriendList();
        boolean changed;
        try (InputStream in = AppState.INSTANCE.makeAuthenticatedRequest(new RequestBuilder().setAction("GETFRIENDS"))) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in, null);
            synchronized (friendList) {
                FriendList pending = new FriendList();
                for (Friend friend : friendList) {
                    if (friend.status == 2 || friend.status == 3) pending.add(friend);
                }
                friendList.removeAll(pending);
                try {
                    changed = friendList.updateFromXml(parser);
                } finally {
                    for (Friend friend : pending) {
                        if (friendList.findByUserId(friend.getUserId()) == null) friendList.add(friend);
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            SylatraLog.logWarningWithThrowable("Friends", "failed to get friends", e);
            throw new ServerException(ErrorCodes.ErrorCode.REQUEST_FAILED, e);
        }
        SylatraLog.logInfo("Friends", "friends updated, changed=" + changed);
        if (changed) {
            listeners.notifyFriendChanged(friendList, null);
        }
    }

    /**
     * Asks the server for people to invite (FINDFRIENDS): users whose e-mail address is among the
     * given ones, and users near the current location who allow nearby invitations. Someone who is
     * already in the friend list is returned as that entry.
     * @param emails Addresses separated by spaces, as ContactEmailCollector gives them; may be empty.
     */
    public FriendList findFriends(String emails) throws ServerException {
        FriendList found = new FriendList();
        try {
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "contacts");
            serializer.attribute("", "emails", emails);
            serializer.endTag("", "contacts");
            serializer.endDocument();
            writer.close();

            RequestBuilder request = new RequestBuilder().post().setAction("FINDFRIENDS").setXmlBody(writer.toString());
            Location location = AppState.INSTANCE.getCurLocation();
            if (location != null) {
                request.putDouble("lat", location.getLatitude());
                request.putDouble("lon", location.getLongitude());
            }
            try (InputStream in = AppState.INSTANCE.makeAuthenticatedRequest(request)) {
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(in, null);
                found.loadFromXml(parser);
            }
        } catch (XmlPullParserException | IOException e) {
            SylatraLog.logWarningWithThrowable("Friends", "failed to find friends", e);
            throw new ServerException(ErrorCodes.ErrorCode.REQUEST_FAILED, e);
        }
        FriendList friendList = loadFriendList();
        synchronized (friendList) {
            for (int i = 0; i < found.size(); i++) {
                Friend known = friendList.findByUserId(found.get(i).getUserId());
                if (known != null) found.set(i, known);
            }
        }
        return found;
    }

    /**
     * Sends one friend action with the friend's id. Only an error element in the answer counts.
     */
    private void sendAction(RequestBuilder request, Friend friend) throws ServerException {
        try (InputStream in = AppState.INSTANCE.makeAuthenticatedRequest(request.post().putParam("friendid", friend.getUserId()))) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "error".equals(parser.getName())) {
                    throw ServerException.fromXml(parser);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            SylatraLog.logWarningWithThrowable("Friends", "friend request failed", e);
            throw new ServerException(ErrorCodes.ErrorCode.REQUEST_FAILED, e);
        }
    }

    /**
     * INVITE. The user is then listed with status 2 until the answer arrives.
     */
    public void sendInvitation(Friend friend) throws ServerException {
        sendAction(new RequestBuilder().setAction("INVITE"), friend);
        friend.status = 2;
        friend.save();
        FriendList friendList = loadFriendList();
        synchronized (friendList) {
            if (friendList.findByUserId(friend.getUserId()) == null) friendList.add(friend);
        }
        try {
            friend.downloadPicture();
        } catch (ServerException e) {
            SylatraLog.logWarningWithThrowable("Friends", "failed to download picture of " + friend, e);
        }
        listeners.notifyFriendChanged(friendList, friend);
    }

    /**
     * RESPONDINVITE, answering the invitation message the friend was created from. Accepting
     * makes the user a friend (status 1), rejecting drops the entry.
     */
    public void respondInvitation(Friend friend, boolean accepted) throws ServerException {
        sendAction(new RequestBuilder().setAction("RESPONDINVITE").putParam("msgid", friend.messageId).putInt("accept", accepted ? 1 : 0), friend);
        if (accepted) {
            friend.status = 1;
            friend.messageId = null;
            friend.save();
            listeners.notifyFriendChanged(loadFriendList(), friend);
        } else {
            remove(friend);
        }
    }

    /**
     * CANCELINVITE. Error 315 means the user has already accepted; the entry is then kept.
     */
    public void cancelInvitation(Friend friend) throws ServerException {
        sendAction(new RequestBuilder().setAction("CANCELINVITE"), friend);
        remove(friend);
    }

    /**
     * REMOVEFRIEND, ending the friendship on both sides.
     */
    public void removeFriend(Friend friend) throws ServerException {
        sendAction(new RequestBuilder().setAction("REMOVEFRIEND"), friend);
        remove(friend);
    }

    /**
     * PING: the server pushes a ping to the friend, whose phone then sends a fresh position.
     */
    public void ping(Friend friend) throws ServerException {
        sendAction(new RequestBuilder().setAction("PING"), friend);
    }

    /**
     * Adds the sender of a message to the list. A failed picture download is only logged.
     */
    private Friend addFriend(FriendList friendList, XmlMessage message) {
        Friend friend = new Friend(message);
        try {
            friend.downloadPicture();
        } catch (ServerException e) {
            SylatraLog.logWarningWithThrowable("Friends", "failed to download picture of " + friend, e);
        }
        synchronized (friendList) {
            friendList.add(friend);
        }
        return friend;
    }

    private void remove(Friend friend) {
        FriendList friendList = loadFriendList();
        Friend listed;
        synchronized (friendList) {
            listed = friendList.findByUserId(friend.getUserId());
            if (listed != null) friendList.remove(listed);
        }
        if (listed != null) {
            listed.deleteCache();
            listeners.notifyFriendChanged(friendList, listed);
        }
    }

    /**
     * Applies a msg element of a position update. Types: "invitation" (the sender invites this
     * user), "accepted" and "rejected" (answers to this user's invitation), "cancelled" (the
     * sender withdrew an invitation) and "removed" (the sender ended the friendship).
     */
    public void addMessage(XmlMessage message) {
        SylatraLog.logInfo("Friends", "message " + message);
        FriendList friendList = loadFriendList();
        Friend friend;
        synchronized (friendList) {
            friend = friendList.findByUserId(message.fromUserId);
        }
        if ("invitation".equals(message.msgType)) {
            if (friend != null && friend.status == 1) {
                return;
            }
            if (friend == null) {
                friend = addFriend(friendList, message);
            }
            friend.status = 3;
            friend.messageId = message.msgId;
            friend.save();
            listeners.notifyFriendChanged(friendList, friend);
            for (FriendEventListener listener : eventListeners) {
                listener.onFriendRequest(friend);
            }
        } else if ("accepted".equals(message.msgType)) {
            if (friend == null) {
                friend = addFriend(friendList, message);
            }
            friend.status = 1;
            friend.messageId = null;
            friend.save();
            listeners.notifyFriendChanged(friendList, friend);
            for (FriendEventListener listener : eventListeners) {
                listener.onInvitationAccepted(friend);
            }
        } else if ("rejected".equals(message.msgType) || "removed".equals(message.msgType) || "cancelled".equals(message.msgType)) {
            if (friend != null) {
                remove(friend);
            } else {
                friend = new Friend(message);
            }
            for (FriendEventListener listener : eventListeners) {
                if ("rejected".equals(message.msgType)) {
                    listener.onInvitationRejected(friend);
                } else if ("removed".equals(message.msgType)) {
                    listener.onRemovedFromFriends(friend);
                }
            }
        } else {
            SylatraLog.logWarning("Friends", "unknown message type " + message.msgType);
        }
    }
}
