/*
 * Keeps the in-memory list of friends and reconciles it with the server's list of user elements.
 * updateFromXml updates existing friends, creates, saves and fetches pictures for new ones, and
 * removes friends missing from the response along with their files. loadFromXml instead rebuilds
 * the list from parsed elements without touching disk. writeTo and writeEntries write the list
 * back in the same user-element form, and FriendListObservable passes change notifications to
 * registered listeners.
 */
package com.sylatra;

import android.database.Observable;
import android.location.Location;
import android.util.Xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class FriendList extends ArrayList<Friend> {

    public FriendList() {
        super();
    }

    /**
     * Each notify method calls the matching listener method on every registered observer while
     * holding the observer list lock, so registering from another thread waits until the round
     * ends. Android's Observable rejects null and already-registered observers.
     */
    public static class FriendListObservable extends Observable<FriendListListener> {
        @Override public void registerObserver(FriendListListener observer) {
            addListener(observer);
        }

        public void notifyFriendChanged(FriendList sender, Friend friend) {
            synchronized(this.mObservers) {
                Iterator iterator = this.mObservers.iterator();

                while(iterator.hasNext()) {
                    FriendListListener s = (FriendListListener)iterator.next();
                    s.onFriendChanged(sender, friend);
                }

            }
        }

        public void notifyLocationChanged(Friend sender) {
            synchronized(this.mObservers) {
                Iterator iterator = this.mObservers.iterator();

                while(iterator.hasNext()) {
                    FriendListListener s = (FriendListListener)iterator.next();
                    s.onLocationChanged(sender);
                }

            }
        }

        public void notifyCleared() {
            synchronized(this.mObservers) {
                Iterator iterator = this.mObservers.iterator();

                while(iterator.hasNext()) {
                    FriendListListener s = (FriendListListener)iterator.next();
                    s.onCleared();
                }

            }
        }

        public void notifyFriendUpdated(FriendList sender, Friend friend) {
            synchronized(this.mObservers) {
                Iterator iterator = this.mObservers.iterator();

                while(iterator.hasNext()) {
                    FriendListListener s = (FriendListListener)iterator.next();
                    s.onFriendUpdated(sender, friend);
                }

            }
        }

        /**
         * Both entry points end in the base registration, so the same checks apply whichever one a
         * caller uses.
         */
        public void addListener(FriendListListener listener) {
            super.registerObserver(listener);
        }
    }

    /**
     * Receives notifications about the friend list.
     */
    public interface FriendListListener {
        void onFriendChanged(FriendList sender, Friend friend);

        void onLocationChanged(Friend friend);

        void onFriendUpdated(FriendList sender, Friend friend);

        void onCleared();
    }

    public boolean hasChanges;
    public boolean needsSave;

    /**
     * Orders friends that have a location by distance to point, nearest first, and puts those
     * without one after them. Two without locations compare by first name plus last name, so
     * "AnnLee" comes before "BobKay".
     */
    private static int compareByDistance(Location point, Friend b1, Friend b2)
    {
        Location l1 = b1.location;
        Location l2 = b2.location;
        if ((l1 == null) && (l2 == null))
        {
            // sort alphabetically by name
            return (b1.firstName + b1.lastName).compareTo(b2.firstName + b2.lastName);
        }
        else if (l1 == null)
        {
            // always put invalid locations at the end of the list
            return 1;
        }
        else if (l2 == null)
        {
            return -1;
        }
        else
        {
            return Double.compare(point.distanceTo(l1), point.distanceTo(l2));
        }
    }

    /**
     * Writes a cache file.
     */
    public void writeTo(OutputStream out) throws IOException
    {
        // Produces a users element of user elements under a UTF-8 declaration. Each carries the
        // attributes Friend.save writes, so parseAttributes can read them back.
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(out, "UTF-8");
        serializer.startDocument("UTF-8", Boolean.TRUE);
        serializer.startTag("", "users");
        this.writeEntries(serializer);
        serializer.endTag("", "users");
        serializer.endDocument();
    }

    /**
     * Used to persist in cache file. Assumes xml serializer is inside a tag called "users".
     */
    public void writeEntries(XmlSerializer serializer) throws IOException
    {
        for (int i = 0; i < this.size(); i++)
        {
            Friend user = this.get(i);
            serializer.startTag("", "user");
            user.writeAttributes(serializer);
            serializer.endTag("", "user");
        }
    }

    /**
     * Updates the list from the server's user elements.
     * @return True if anything changed.
     */
    public boolean updateFromXml(XmlPullParser parser) throws ServerException, IOException, XmlPullParserException
    {
        // Snapshot of the current friends. Each one matched in the response is taken out, so what
        // remains afterwards are friends the server no longer lists.
        ArrayList<Friend> visiblePreviousMatches = new ArrayList<>(this);

        boolean updated = false;

        // parse xml
        int tag = parser.getEventType();
        while (tag != XmlPullParser.END_DOCUMENT)
        {
            if (tag == XmlPullParser.START_TAG)
            {
                String name = parser.getName();
                if ("error".equals(name))
                {
                    String code = parser.getAttributeValue(null, "code");
                    SylatraLog.logInfo("UserList", "error 306 (no friends)");
                    // Code 306 is tolerated; any other error aborts with its ServerException, and
                    // changes made before it stay in place.
                    if ("306".equals(code)) // no friends
                    {
                        // nothing to update
                    }
                    else
                    {
                        throw ServerException.fromXml(parser);
                    }
                }
                else if ("user".equals(name))
                {
                    // update/create users
                    String userId = parser.getAttributeValue(null, "userid");
                    Friend user = findByUserId(userId);
                    if (user != null)
                    {
                        // update
                        visiblePreviousMatches.remove(user);
                        // Friend.updateFromXml reports a changed revision. Status 2 is then turned
                        // into 1 and saved, and a missing picture file for the current revision is
                        // downloaded.
                        if (user.updateFromXml(parser))
                            updated = true; // picture changed flag
                        if (user.status == 2)
                        {
                            user.status = 1;
                            user.save();
                            updated = true;
                        }
                        if (!user.getCurrentFile().exists())
                        {
                            // picture file is missing
                            user.downloadPicture();
                            updated = true;
                        }
                    }
                    else
                    {
                        // user not found in cache
                        user = new Friend();
                        // A new friend gets status 1 and is saved to disk, and its picture is
                        // fetched, before it joins the list.
                        user.parseAttributes(parser);
                        user.status = 1;
                        user.save();
                        user.downloadPicture();
                        this.add(user);
                        updated = true;
                    }
                }
            }
            tag = parser.next();
        }

        // delete unmatched user files
        if (!visiblePreviousMatches.isEmpty())
        {
            // Removal uses object identity, as Friend does not override equals, and each removed
            // friend's profile and picture files are deleted. A response with only error 306
            // therefore removes every friend.
            removeAll(visiblePreviousMatches);
            for (Friend friend : visiblePreviousMatches)
            {
                boolean deleted = friend.deleteCache();
                SylatraLog.logInfo("UserList", friend + " deleted " + deleted);
            }
            updated = true;
        }
        return updated;
    }

    public String buildFriendIdList() throws IOException
    {
        // build friends list
        XmlSerializer friendIdSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        friendIdSerializer.setOutput(writer);
        friendIdSerializer.startDocument("UTF-8", Boolean.TRUE);

        friendIdSerializer.startTag("", "friends");

        // Joins the ids of shared friends with colons: shared "a" and "b" with unshared "c" give
        // friendid="a:b". With none shared, the attribute is empty.
        StringBuilder sb = new StringBuilder();
        for (Friend friend : this)
        {
            if (!friend.isShared()) continue;
            if (sb.length() != 0) sb.append(':');
            sb.append(friend.getUserId());
        }
        friendIdSerializer.attribute("", "friendid", sb.toString());

        friendIdSerializer.endTag("", "friends");

        friendIdSerializer.endDocument();
        writer.close();
        return writer.toString();
    }

    public Friend findByUserId(String userId)
    {
        if (userId == null) return null;
        for (Friend friend : this)
        {
            // Returns the first friend whose id matches exactly; a null input or no match gives
            // null.
            if (friend.getUserId() != null && friend.getUserId().equals(userId))
            {
                return friend;
            }
        }
        return null;
    }

    public Friend findByDisplayName(String name)
    {
        if (name == null) return null;
        for (Friend friend : this)
        {
            // Compares against getDisplayName ignoring case; the first match wins.
            if (name.equalsIgnoreCase(friend.getDisplayName()))
            {
                return friend;
            }
        }
        return null;
    }

    public void loadFromXml(XmlPullParser parser) throws ServerException, IOException, XmlPullParserException
    {
        // Cleared first, so an error element thrown mid-way leaves only the users parsed before
        // it. Friends are added without saving them or fetching pictures.
        this.clear();
        // parse xml
        int tag = parser.getEventType();
        while (tag != XmlPullParser.END_DOCUMENT)
        {
            if (tag == XmlPullParser.START_TAG)
            {
                String name = parser.getName();
                if ("error".equals(name))
                {
                    throw ServerException.fromXml(parser);
                }
                else if ("user".equals(name))
                {
                    Friend user = new Friend();
                    user.parseAttributes(parser);
                    this.add(user);
                }
            }
            tag = parser.next();
        }
    }

    protected int countVisible()
    {
        int count = 0;
        for (Friend user : this)
        {
            // Counts friends whose active flag is set.
            if (user.active) count++;
        }
        return count;
    }

    protected boolean hasSharedFriend()
    {
        for (Friend user : this)
        {
            if (user.isShared()) return true;
        }
        return false;
    }

    /**
     * @param location Users current location. Nearby friends will be at top of list.
     */
    public void sortByDistance(Location location)
    {
        if (location == null) return; // can't sort without location
        // Sorts in place with compareByDistance, using distances in meters from location; ties
        // keep their order because Collections.sort is stable.
        Collections.sort(this, (b1, b2) -> FriendList.compareByDistance(location, b1, b2));
    }

}
