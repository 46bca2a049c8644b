/*
 * Keeps two shared map lists. One holds the installed maps, read from .cmap files in the maps
 * directory. The other holds the server catalog, cached in server_maps.xml with a bundled raw
 * resource as fallback. Reads return the in-memory lists, filling them on first use, while
 * background threads refresh the catalog with GETMAPS and the installed uploaded maps with
 * DOWNLOADMAPSINFO. Catalog entries that are also installed are replaced by the installed MapInfo
 * objects, so both lists share them. Each list object serves as its own lock, and changes reach
 * MapsListener observers through two observables. An MD5 signature of pending map ids, compared
 * with the one saved in preferences, tells a single MapsChangeListener that an update exists.
 */
package com.sylatra;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class MapRepository {

    /**
     * Process-wide instance; every field below is shared by the UI callers and the background
     * threads started here.
     */
    public static final MapRepository INSTANCE = new MapRepository();

    /**
     * Installed maps. After each load, index 0 is OnlineMapSource.INSTANCE, which is why addMap
     * and createOfflineMap insert at index 1. Its changed flag means already loaded into memory,
     * and loadMyMaps skips the disk scan while it is true.
     */
    private final MapList myMaps = new MapList();
    /**
     * Server catalog; its monitor serializes loadServerMaps, refreshServerMaps and the filtering
     * in searchMaps. As with myMaps, changed marks the list as already populated.
     */
    private final MapList serverMaps = new MapList();
    /**
     * Receives notifyMapsReplaced from refreshServerMaps when the server returned new or changed
     * catalog entries.
     */
    private final MapList.MapsObservable myMapsObservers = new MapList.MapsObservable();
    /**
     * Receives per-map notifyMapUpdated calls for progress, upload and sync changes, plus list
     * replacements from addMap, deleteMap and createOfflineMap.
     */
    private final MapList.MapsObservable serverMapsObservers = new MapList.MapsObservable();
    /**
     * Replaced by a new list on each refreshMyMaps that reaches the signature step, never filled
     * in place, so getPendingMaps hands out the last complete result.
     */
    private MapList pendingMaps = new MapList();
    /**
     * Signature acknowledged by saveUpdateSignature, reloaded from the maps_update_signature
     * preference on each refreshMyMaps.
     */
    private String lastUpdateSignature = "";
    /**
     * Signature computed by the latest refreshMyMaps; both fields start equal, so hasMapsUpdate is
     * false until a sync produces a different value.
     */
    private String currentUpdateSignature = "";

    /**
     * Callback fired on the MyMapsThread from refreshMyMaps when hasMapsUpdate is true after a
     * sync.
     */
    public interface MapsChangeListener {
        void onMapsChanged();
    }

    /**
     * Raw resource id of a bundled catalog; with 0 and no usable cache file, loadServerMaps leaves
     * the catalog empty until the server refresh fills it.
     */
    public int serverMapsResId;
    public String message = "";
    /**
     * Path put before "map<id>.jpg" and "map<id>.thumb.jpg" in a map's upload key, which also
     * forms its "usermaps/" URL. Empty keeps the files directly under "usermaps/".
     */
    public String mapPathPrefix = "";
    /**
     * Single slot: setMapsListener overwrites any earlier listener, and null turns the callback
     * off.
     */
    private MapsChangeListener mapsListener;
    /**
     * Wall-clock millis of the last refreshServerMaps that got through its fetch without an
     * exception; loadServerMaps uses it as a two-minute throttle.
     */
    protected long lastServerSync;

    /**
     * Returns the catalog. On first use it fills the catalog from the cache file or the resource,
     * swaps in installed copies and starts a server refresh thread. With forceRefresh it refreshes
     * synchronously on the caller's thread instead, and restores the previous contents if anything
     * fails. No exception actually escapes either path.
     */
    private MapList loadServerMaps(boolean forceRefresh) throws ServerException {
        synchronized (serverMaps) {

            if (forceRefresh) {
                // Snapshot of entries and serverTime so a failed forced refresh can put them back.
                MapList oldServerMaps = new MapList();
                oldServerMaps.addAll(serverMaps);
                oldServerMaps.serverTime = serverMaps.serverTime;

                try {
                    // A zero serverTime makes refreshServerMaps request the whole catalog instead
                    // of only entries newer than the last fetch.
                    serverMaps.clear();
                    serverMaps.serverTime = 0;

                    // Re-enters the serverMaps monitor already held here, which Java's reentrant
                    // monitors allow on the same thread.
                    refreshServerMaps();

                    serverMaps.changed = true;
                } catch (Exception e) {
                    serverMaps.clear();
                    serverMaps.addAll(oldServerMaps);
                    serverMaps.serverTime = oldServerMaps.serverTime;
                }

                return serverMaps;
            }

            // Within 120000 ms of the last sync, a populated list is returned without another
            // refresh thread. For example, a sync at t and a call at t+90 s returns here, while a
            // call at t+130 s goes on to start a thread.
            if (serverMaps.changed && System.currentTimeMillis() < lastServerSync + 1000 * 60 * 2) {
                return serverMaps;
            }

            File serverMapsFile = new File(AppDirectories.INSTANCE.getStorageDir(), "server_maps.xml");

            // Only an unpopulated list is rebuilt from disk; a populated but stale one skips
            // straight to the server refresh.
            if (!serverMaps.changed) {
                serverMaps.clear();
                serverMaps.changed = false;

                // load server maps
                try {
                    // No cache file yet: fall back to the bundled resource when one is configured,
                    // otherwise the list stays empty.
                    if (!serverMapsFile.exists()) {
                        if (serverMapsResId != 0) {
                            InputStream is = AppContext.instance.context.getResources().openRawResource(serverMapsResId);
                            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                            parser.setInput(is, null);
                            serverMaps.parse(parser);
                        }

                        SylatraLog.logInfo("MapsManager", "loaded " + serverMaps.size() + " maps from resource");
                    } else {
                        try {
                            serverMaps.load(serverMapsFile);

                            SylatraLog.logInfo("MapsManager", "loaded " + serverMaps.size() + " maps from SD");
                        } catch (Exception e) {
                            // A cache file that fails to load is forced to version 0, so the
                            // version check below replaces it with the resource.
                            SylatraLog.logErrorWithThrowable("MapsManager", "failed to load server maps from local file", e);

                            serverMaps.version = 0;
                        }

                        // Only cache version 6 is kept; any other version discards what was read
                        // and reloads the bundled resource.
                        if (6 != serverMaps.version) {
                            serverMaps.clear();
                            serverMaps.changed = false;
                            if (serverMapsResId != 0) {
                                InputStream is = AppContext.instance.context.getResources().openRawResource(serverMapsResId);
                                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                                parser.setInput(is, null);
                                serverMaps.parse(parser);
                            }

                            SylatraLog.logInfo("MapsManager", "reloaded " + serverMaps.size() + " maps from resource");
                        }
                    }

                    // Not reached if reading the resource throws; changed then stays false and the
                    // next call retries the disk load.
                    serverMaps.changed = true;
                } catch (IOException e) {
                    SylatraLog.logWarningWithThrowable("MapsManager", "getServerMaps failed", e);
                } catch (XmlPullParserException e) {
                    SylatraLog.logErrorWithThrowable("MapsManager", "getServerMaps failed", e);
                }

                // check local maps sync
                SylatraLog.logInfo("MapsManager", "checking local maps sync");
                // Takes the myMaps lock while serverMaps is held, the same order refreshServerMaps
                // uses.
                final MapList localMaps = getMyMaps();

                for (int i = 0; i < serverMaps.size(); i++) {
                    MapInfo mi = serverMaps.get(i);

                    // An installed map replaces its catalog entry, so both lists hold the same
                    // object and per-map updates show in both.
                    MapInfo local = localMaps.findById(mi.getId());
                    if (local != null) {
                        serverMaps.set(i, local);
                    }
                }
            }

            // call server to update list
            new ServerMapsThread().start();

            // The refresh thread started just above blocks on the serverMaps monitor until this
            // method releases it, so callers get the list before the server data arrives.
            return serverMaps;
        }
    }

    private File getMapsDirectory() {
        return AppDirectories.INSTANCE.getMapsDir();
    }

    /**
     * Tells observers about the map, then returns the caller listener's answer to mi.download;
     * with no listener it returns true.
     */
    private boolean notifyDownloadProgress(MapInfo mi, MapInfo.ProgressListener listener, int done, int total) {
        serverMapsObservers.notifyMapUpdated(mi);

        if (listener != null) {
            return listener.onProgress(done, total);
        }

        return true;
    }

    /**
     * Upload progress only reaches observers; the return value is always true, unlike
     * notifyDownloadProgress.
     */
    private boolean notifyMapProgress(MapInfo mi, int done, int total) {
        serverMapsObservers.notifyMapUpdated(mi);

        return true;
    }

    /**
     * Scans the maps directory for .cmap files once and does nothing while changed is true; it is
     * called only from getMyMaps, under the myMaps lock.
     */
    private void loadMyMaps() {
        if (myMaps.changed) {
            return;
        }

        long startTime = System.currentTimeMillis();

        File myMapsDir = getMapsDirectory();
        // mkdirs can fail without an exception; the exists check below handles that case.
        myMapsDir.mkdirs();
        myMaps.clear();

        // The online source goes first, so installed files always follow it from index 1.
        myMaps.add(OnlineMapSource.INSTANCE);

        // If the directory cannot be created, changed stays false and the next getMyMaps retries
        // the scan; meanwhile only the online source is listed.
        if (!myMapsDir.exists()) {
            return;
        }

        String[] suffix = new String[]{".cmap"};

        // listFiles returns null on an I/O error, so nothing is added in that case but changed is
        // still set.
        File[] myMapFiles = myMapsDir.listFiles(new FileSuffixFilter(suffix));
        if (myMapFiles != null) {
            SharedPreferences prefs = AppContext.instance.getPrefs();

            for (File mapFile : myMapFiles) {
                MapInfo mi = new MapInfo();

                try {
                    mi.load(mapFile);

                    // Offline maps are held as OfflineMapDownloader wrappers around the loaded
                    // info.
                    if (mi.isOffline()) {
                        mi = new OfflineMapDownloader(mi);
                    }

                    // Read from the per-map preference "used" + mapId, with 0 when that preference
                    // is absent.
                    mi.fileTimeCopy = prefs.getLong("used" + mi.getMapId(), 0);

                    myMaps.add(mi);
                } catch (XmlPullParserException | IOException | ServerException e) {
                    SylatraLog.logWarningWithThrowable("MapsManager", "loadMyMaps",
                            e);
                }
            }
        }

        // Set even if some files failed; only refreshMapStorage rescans the directory after this.
        myMaps.changed = true;

        long execTime = System.currentTimeMillis() - startTime;
        SylatraLog.logInfo("MapsManager", "load my maps in " + execTime + "ms, my maps count:" + myMaps.size());
    }

    /**
     * Runs on MyMapsThread. It posts the ids of installed, uploaded maps to DOWNLOADMAPSINFO and
     * merges the returned info into those maps. It then rebuilds pendingMaps and the update
     * signature from maps whose uid is not an installed id, and calls mapsListener if the
     * signature differs from the saved one.
     */
    private void refreshMyMaps() throws ServerException {
        List<MapInfo> myMapsToSync = new ArrayList<>();

        // Iterates an array copy so later changes to myMaps by other threads do not disturb this
        // loop.
        final MapInfo[] mapInfos = getMyMaps().toArray(new MapInfo[0]);
        for (final MapInfo mi : mapInfos) {
            if (mi != OnlineMapSource.INSTANCE && mi.isUploaded()) {
                myMapsToSync.add(mi);
            }
        }

        // With nothing to sync, no request is made and pendingMaps and the signatures keep their
        // old values.
        if (myMapsToSync.isEmpty()) {
            return;
        }

        // request data from server
        String body;

        final XmlSerializer xw = Xml.newSerializer();
        try {
            StringWriter sw = new StringWriter();
            xw.setOutput(sw);

            xw.startDocument("UTF-8", true);
            xw.startTag("", "document");

            for (MapInfo mi : myMapsToSync) {
                final String id = mi.getId();
                // Maps with a null or empty id are left out of the request body, which is one
                // document element holding one map element per id.
                if (id != null && !"".equals(id)) {
                    xw.startTag("", "map");
                    xw.attribute("", "id", id);
                    xw.endTag("", "map");
                }
            }
            xw.endTag("", "document");
            xw.endDocument();
            sw.close();

            body = sw.toString();
            SylatraLog.logInfo("MapsManager", "refreshMyMaps: " + body);
        } catch (IOException e) {
            SylatraLog.logWarningWithThrowable("MapsManager", "refreshMyMaps", e);

            // Serialization failure stops the sync before any network call.
            throw new ServerException(ErrorCodes.MapError.SERIALIZATION_ERROR, e);
        }

        // read response
        MapList serverInfo = new MapList();
        try {
            RequestBuilder requestBuilder = new RequestBuilder().post().setAction("DOWNLOADMAPSINFO").setXmlBody(body);

            InputStream is = requestBuilder.openConnection().getInputStream();
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(is, null);
            serverInfo.parse(parser);
        } catch (XmlPullParserException | IOException e) {
            SylatraLog.logWarningWithThrowable("MapsManager", "refreshMyMaps", e);

            // A network or parse failure stops before any local map is touched; MyMapsThread drops
            // the exception after it is logged here.
            throw new ServerException(ErrorCodes.MapError.SERVER_ERROR, e);
        }

        // update info on local maps
        for (MapInfo my : myMapsToSync) {
            // Maps the server does not return are only logged and stay installed.
            MapInfo updated = serverInfo.findById(my.getId());
            if (updated == null) {
                SylatraLog.logInfo("MapsManager", "refreshMyMaps: no server map id " + my.getId());
            } else if (my.mergeInfo(updated.getInfo())) {
                SylatraLog.logInfo("MapsManager", "refreshMyMaps: updated id " + my.getId());

                serverMapsObservers.notifyMapUpdated(my);
            }

            // Equal lat and lon, for example both 0, recomputes the map's points and saves it,
            // whether or not the server returned the map.
            if (my.getInfo().lat == my.getInfo().lon) {
                my.refreshPoints();
                my.save();
            }
        }

        // collect synced maps whose uid is not among my maps
        StringBuilder sb = new StringBuilder();
        // Shadows the field; filled locally and published in one assignment below so readers never
        // see a half-built list.
        MapList pendingMaps = new MapList();

        for (MapInfo mi : myMapsToSync) {
            final String uid = mi.getInfo().uid;

            // Maps with an empty or null uid never count as pending.
            if (TextUtils.isEmpty(uid)) {
                continue;
            }

            if (getMyMaps().findById(uid) == null) {
                pendingMaps.add(mi);

                // Map ids are appended without separators in myMaps order; for example, pending
                // ids 12 and 34 give the hash input "1234".
                sb.append(mi.getMapId());
            }
        }

        // check if we have update
        lastUpdateSignature = AppContext.instance.getPrefs().getString("maps_update_signature", "");

        try {
            // If hashing throws, currentUpdateSignature keeps its previous value.
            currentUpdateSignature = FileUtils.md5HexOfString(sb.toString());
        } catch (Exception e) {
            SylatraLog.logErrorWithThrowable("MapsManager", "refreshMyMaps", e);
        }

        this.pendingMaps = pendingMaps;

        // Copied to a local so the null check and the call use the same listener even if
        // setMapsListener runs in between.
        MapsChangeListener mapsListener = this.mapsListener;
        if (hasMapsUpdate()) {
            SylatraLog.logInfo("MapsManager", "refreshMyMaps: has maps update");

            if (mapsListener != null) {
                mapsListener.onMapsChanged();
            }
        }
    }

    /**
     * Fetches GETMAPS: the whole catalog when serverTime is 0 or the list is empty, otherwise only
     * entries since serverTime, which are merged in. Then it sorts, writes server_maps.xml, swaps
     * in installed copies, records lastServerSync and notifies myMapsObservers. Fetch and parse
     * failures are logged and rethrown as ServerException before any of those later steps.
     */
    private void refreshServerMaps() throws ServerException {
        MapList updated = null;

        synchronized (serverMaps) {
            try {
                // A 100-second read timeout allows for a large full-catalog reply.
                RequestBuilder requestBuilder = new RequestBuilder().
                        setReadTimeout(100 * 1000).
                        setAction("GETMAPS").
                        putInt("rowcount", 0);

                if (serverMaps.serverTime == 0 || serverMaps.isEmpty()) {
                    serverMaps.clear();

                    SylatraLog.logInfo("MapsManager", "reloading all maps");
                } else {
                    // since limits the reply to entries changed after the stored serverTime.
                    requestBuilder.putLong("since", serverMaps.serverTime);

                    SylatraLog.logInfo("MapsManager", "refresh maps since " + CoordinateFormat.formatTimestamp(serverMaps.serverTime));
                }

                InputStream is = requestBuilder.openConnection().getInputStream();

                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(is, null);

                // An empty list is parsed into directly, so updated is serverMaps itself.
                // Otherwise a separate list is parsed and merged in, and updated holds only the
                // delta.
                if (serverMaps.isEmpty()) {
                    serverMaps.parse(parser);
                    updated = serverMaps;
                } else {
                    updated = new MapList();
                    updated.parse(parser);

                    serverMaps.merge(updated);
                }

                // The server-reported total is written to the total_maps_on_server preference only
                // when it exceeds 14300.
                if (updated.total > 14300) {
                    AppContext.instance.getPrefs().edit().putInt("total_maps_on_server", updated.total).apply();
                }

                SylatraLog.logInfo("MapsManager", "updated " + updated.size() + " maps");
                SylatraLog.logInfo("MapsManager", "total " + serverMaps.size() + " maps");

                serverMaps.changed = true;
            } catch (IOException | XmlPullParserException e) {
                SylatraLog.logWarningWithThrowable("MapsManager", "failed to refresh maps from server", e);
                throw new ServerException(ErrorCodes.MapError.SERVER_ERROR, e);
            } catch (NullPointerException e) {
                SylatraLog.logWarningWithThrowable("MapsManager", "failed to refresh maps from server, npe", e);
                throw new ServerException(ErrorCodes.MapError.INVALID_RESPONSE, e);
            }

            // An empty reply skips sorting, saving and the installed-map swap, but lastServerSync
            // is still updated below.
            if (!updated.isEmpty()) {
                serverMaps.sortByName();

                // save the full list to file
                File serverMapsFile = new File(AppDirectories.INSTANCE.getStorageDir(), "server_maps.xml");

                SylatraLog.logInfo("MapsManager", "saving server maps to file");

                try {
                    // A failed save is only logged; the in-memory list stays updated and the old
                    // cache file remains for the next start.
                    serverMaps.save(serverMapsFile);
                } catch (IOException e) {
                    SylatraLog.logErrorWithThrowable("MapsManager", "failed to save maps", e);
                }

                // check local maps sync
                SylatraLog.logInfo("MapsManager", "checking local maps sync");
                final MapList localMaps = getMyMaps();
                long lastLocalSync = AppContext.instance.getPrefs().getLong("last_my_maps_sync", 0);
                long time = System.currentTimeMillis();

                for (int i = 0; i < serverMaps.size(); i++) {
                    MapInfo server = serverMaps.get(i);

                    MapInfo local = localMaps.findById(server.getId());
                    if (local != null) {
                        // Server info is merged into an installed map only if the last my-maps
                        // sync started more than 180000 ms ago. For example, a sync at t skips
                        // merging here until t+180 s.
                        if (lastLocalSync + 180000L < time) {
                            local.mergeInfo(server.getInfo());
                        }

                        // Shares the installed object with the catalog, as in loadServerMaps.
                        serverMaps.set(i, local);
                    }
                }
            }
        }

        // Set outside the lock and only when no exception was thrown above.
        lastServerSync = System.currentTimeMillis();

        AppContext.instance.getPrefs().edit().putLong("server_maps_update", lastServerSync).apply();

        // notify observers
        if (!updated.isEmpty()) {
            // Observers hear about the catalog only when the server returned at least one entry.
            myMapsObservers.notifyMapsReplaced(serverMaps);
        }
    }

    /**
     * Calls removeMap on the map with uploading set to true for the duration. The finally block
     * clears the flag and notifies observers even when removeMap throws.
     */
    public void updateMap(MapInfo mi) throws ServerException {
        mi.getInfo().uploading = true;
        try {
            mi.removeMap();
        } finally {
            mi.getInfo().uploading = false;

            serverMapsObservers.notifyMapUpdated(mi);
        }
    }

    public void setActiveMap(String mapId) {
        AppContext.instance.getPrefs().edit().putString("active_map", mapId).apply();
    }

    public void setMapsListener(MapsChangeListener listener) {
        this.mapsListener = listener;
    }

    /**
     * Uploads with uploading set to true; progress only updates observers, and the flag is cleared
     * and observers are notified even on failure.
     */
    public void uploadMap(final MapInfo mi) throws ServerException {
        mi.getInfo().uploading = true;
        try {
            mi.upload((done, total) -> notifyMapProgress(mi, done, total));
        } finally {
            mi.getInfo().uploading = false;

            serverMapsObservers.notifyMapUpdated(mi);
        }
    }

    /**
     * Finds the installed entry by id, then by subtitle, and throws MAP_NOT_FOUND if neither
     * matches. It calls delete on the object passed in but removes the entry found in the list,
     * which may be a different object.
     */
    public void deleteMap(final MapInfo deleted) throws ServerException {
        final MapList myMaps = getMyMaps();

        MapInfo mapToRemove = myMaps.findById(deleted.getId());

        if (mapToRemove == null) {
            mapToRemove = myMaps.findById(deleted.getSubtitle());

            if (mapToRemove == null) {
                throw new ServerException(ErrorCodes.MapError.MAP_NOT_FOUND);
            }
        }

        // If delete throws, the entry stays listed and no notification is sent.
        deleted.delete();

        synchronized (myMaps) {
            myMaps.remove(mapToRemove);
        }
        // Notification happens after the lock is released, so observers may take the myMaps lock
        // themselves.
        serverMapsObservers.notifyMapsReplaced(myMaps);

        Analytics.INSTANCE.logEventWithParam("Delete map", "Type", deleted.getDisplayName());
    }


    public void unregisterMyMapsObserver(MapList.MapsListener observer) {
        SylatraLog.logDebug("MapsManager", "unregisterMyMapsObserver " + observer);
        serverMapsObservers.unregisterObserver(observer);
    }

    public void unregisterServerMapsObserver(MapList.MapsListener observer) {
        SylatraLog.logDebug("MapsManager", "unregisterServerMapsObserver " + observer);
        myMapsObservers.unregisterObserver(observer);
    }

    /**
     * Rejects a map whose subtitle matches an installed map's id with MAP_ALREADY_EXISTS.
     * Otherwise it stamps installDateTime, saves the map and lists it at index 1, right after the
     * online source.
     */
    public void addMap(final MapInfo copy) throws ServerException {
        final MapList myMaps = getMyMaps();

        final MapInfo map = myMaps.findById(copy.getSubtitle());
        if (map != null) {
            throw new ServerException(ErrorCodes.MapError.MAP_ALREADY_EXISTS);
        }

        copy.getInfo().installDateTime = System.currentTimeMillis();

        // Saved before listing, so a failed save throws without adding the map.
        copy.save();

        synchronized (myMaps) {
            myMaps.add(1, copy);
        }

        serverMapsObservers.notifyMapsReplaced(myMaps);
    }

    public String getActiveMap() {
        // An empty string when no map was set.
        return AppContext.instance.getPrefs().getString("active_map", "");
    }

    public MapList getPendingMaps() {
        return pendingMaps;
    }

    /**
     * Returns the live list, loading it on first call; the methods here lock it around every
     * change.
     */
    public MapList getMyMaps() {
        synchronized (myMaps) {
            loadMyMaps();

            return myMaps;
        }
    }

    /**
     * Returns the catalog for a null or empty query, otherwise a new list of matches. Each word is
     * lowercased with the default locale and prefixed with a space. For example, "Alps Hike"
     * becomes " alps" and " hike" for matchesSearch.
     */
    public MapList searchMaps(String query, boolean forceRefresh) throws ServerException {
        final MapList mapList = loadServerMaps(forceRefresh);

        if (TextUtils.isEmpty(query)) {
            return mapList;
        }

        // Splitting on a single space keeps empty words; for example, "a  b" yields "a", "" and
        // "b", so one chunk becomes a lone space.
        String[] chunks = query.split(" ");
        for (int i = 0; i < chunks.length; i++) {
            chunks[i] = " " + chunks[i].toLowerCase(Locale.getDefault());
        }

        final MapList sublist = new MapList();

        // Filtering holds the serverMaps lock so a concurrent refresh cannot change the list
        // during iteration.
        synchronized (serverMaps) {
            for (MapInfo mi : mapList) {
                if (mi.matchesSearch(chunks)) {
                    sublist.add(mi);
                }
            }
        }

        return sublist;
    }

    /**
     * True only for an uploaded map other than the online source whose non-empty uid is not the id
     * of any installed map; false for null, the online source, a missing info or an empty uid.
     */
    public boolean isMapMissingOnServer(MapInfo info) {
        if (info != null && info != OnlineMapSource.INSTANCE && info.isUploaded()
                && info.info != null && !TextUtils.isEmpty(info.info.uid)) {
            return getMyMaps().findById(info.info.uid) == null;
        }

        return false;
    }

    /**
     * True only for a local-only source with a non-empty uid that matches no installed map's id.
     */
    public boolean isSourceMissingOnServer(final UserMap source) {
        return source != null && source.isLocalOnly()
                && !TextUtils.isEmpty(source.uid)
                && getMyMaps().findById(source.uid) == null;
    }

    /**
     * True from a sync whose signature differs from the acknowledged one until saveUpdateSignature
     * is called.
     */
    public boolean hasMapsUpdate() {
        return !currentUpdateSignature.equals(lastUpdateSignature);
    }

    /**
     * Lists and downloads a map, then updates the list by outcome. An uploaded map that is already
     * installed is rejected, unless the installed one has a pendingTag. In that case the tag
     * becomes the new map's hashCode and the old entry is dropped. On ServerException, a map that
     * is not offline is unlisted, observers are notified and the exception is rethrown.
     */
    public void createOfflineMap(MapInfo mi, String downloadUrl,
                                 final MapInfo.ProgressListener listener,
                                 String fromScreen) throws ServerException {
        final MapList myMaps = getMyMaps();
        if (mi.isUploaded()) {
            final MapInfo likeMap = myMaps.findById(mi.getId());

            if (likeMap != null) {
                // The pending tag moves to the new map and is cleared, so the replacement is not
                // taken for a second pending one.
                if (likeMap.getInfo().pendingTag != null) {
                    mi.getInfo().hashCode = mi.getInfo().pendingTag;
                    mi.getInfo().pendingTag = null;

                    synchronized (myMaps) {
                        myMaps.remove(likeMap);
                    }
                } else {
                    throw new ServerException(ErrorCodes.MapError.MAP_ALREADY_EXISTS);
                }
            }
        }

        // A new offline map (installDateTime 0) is not listed while downloading. After the
        // download it is removed again if it still has no install time. A resumed map is
        // already listed.
        if ((!mi.isOffline() || mi.getInfo().installDateTime != 0) && !myMaps.contains(mi)) {
            synchronized (myMaps) {
                myMaps.add(1, mi);
            }
            serverMapsObservers.notifyMapsReplaced(myMaps);
        }

        // The start event is logged only for a new offline map whose source resolves to a known
        // map type.
        if (mi.isOffline() && mi.getInfo().installDateTime == 0) {
            final OnlineMapSource.MapType mapType = OnlineMapSource.findMapType(mi.getInfo().source);
            if (mapType != null) {
                Analytics.INSTANCE.logEventWithParam("Create offline map (started)", "Source", mapType.name);
            }
        }

        try {
            // The two values download reports are passed on as done and total to
            // notifyDownloadProgress.
            mi.download(downloadUrl,
                    (date, bytesDownloaded) -> notifyDownloadProgress(mi, listener, date, bytesDownloaded));

            if (mi.isOffline()) {
                if (mi.getInfo().installDateTime == 0) {
                    synchronized (myMaps) {
                        myMaps.remove(mi);
                    }

                    serverMapsObservers.notifyMapsReplaced(myMaps);
                }

                // The completion event is logged only when percentLoaded is exactly 100.
                if (mi.getInfo().percentLoaded == 100) {
                    final OnlineMapSource.MapType mapType = OnlineMapSource.findMapType(mi.getInfo().source);
                    if (mapType != null) {
                        Analytics.INSTANCE.logEventWithParam("Create offline map (done)", "Source", mapType.name);
                    }
                }
            } else {
                // A null fromScreen is reported as "unknown".
                Analytics.INSTANCE.logEventWith3Params("Download map", "Map Id", mi.getMapId(), "Result", "Success", "From screen", fromScreen != null ? fromScreen : "unknown");
            }
        } catch (ServerException e) {
            // Only maps that are not offline are unlisted on failure; observers are notified
            // either way before the rethrow.
            if (!mi.isOffline()) {
                Analytics.INSTANCE.logEventWith3Params("Download map", "Map Id", mi.getMapId(), "Result", "Failure", "From screen", fromScreen != null ? fromScreen : "unknown");

                synchronized (myMaps) {
                    myMaps.remove(mi);
                }
            }

            serverMapsObservers.notifyMapsReplaced(myMaps);

            throw e;
        }
    }

    /**
     * Asks DOWNLOADMAPSINFO for one id on the calling thread and returns the first entry of the
     * reply. It returns null for an empty id or an empty reply, and failures become
     * ServerException.
     */
    public MapInfo fetchMapInfo(String mapId) throws ServerException {
        if (TextUtils.isEmpty(mapId)) {
            return null;
        }

        // request data from server
        String body;

        final XmlSerializer xw = Xml.newSerializer();
        try {
            StringWriter sw = new StringWriter();
            xw.setOutput(sw);

            xw.startDocument("UTF-8", true);
            xw.startTag("", "document");

            xw.startTag("", "map");
            xw.attribute("", "id", mapId);
            xw.endTag("", "map");

            xw.endTag("", "document");
            xw.endDocument();
            sw.close();

            body = sw.toString();
        } catch (IOException e) {
            SylatraLog.logErrorWithThrowable("MapsManager", "failed to load map info", e);

            throw new ServerException("Failed to load map info", e);
        }

        // read response
        MapList serverInfo = new MapList();
        try {
            RequestBuilder requestBuilder = new RequestBuilder().post().setAction("DOWNLOADMAPSINFO").setXmlBody(body);

            InputStream is = requestBuilder.openConnection().getInputStream();
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(is, null);
            serverInfo.parse(parser);
        } catch (XmlPullParserException | IOException e) {
            SylatraLog.logWarningWithThrowable("MapsManager", "failed to load maps info", e);

            throw new ServerException(ErrorCodes.MapError.SERVER_ERROR, e);
        }

        return serverInfo.isEmpty() ? null : serverInfo.get(0);
    }

    /**
     * Acknowledges the current signature in memory and in preferences, so hasMapsUpdate turns
     * false until a sync computes a different value.
     */
    public void saveUpdateSignature() {
        lastUpdateSignature = currentUpdateSignature;

        AppContext.instance.getPrefs().edit().putString("maps_update_signature", currentUpdateSignature).apply();
    }

    /**
     * Reconciles myMaps with the maps directory. Entries with status 3 whose file is gone are set
     * to status 0 and removed, and missing fileTimeCopy values are filled. New .cmap files are
     * added, and listed files whose modification time differs from fileTime are reloaded.
     */
    public void refreshMapStorage() {
        synchronized (myMaps) {
            // Re-enters the myMaps lock to make sure the list has been loaded before reconciling.
            getMyMaps();

            final SharedPreferences prefs = AppContext.instance.getPrefs();

            MapList removed = new MapList();

            for (MapInfo mi : myMaps) {
                if (mi != OnlineMapSource.INSTANCE && mi.getStatus() == 3 && !mi.getMapFile().exists()) {
                    mi.setStatus(0);
                    removed.add(mi);
                } else if (mi.fileTimeCopy == 0) {
                    // Falls back from the "used" + mapId preference to fileTime; for example, with
                    // no preference and fileTime 5000 the result is 5000.
                    mi.fileTimeCopy = prefs.getLong("used" + mi.getMapId(), 0);

                    if (mi.fileTimeCopy == 0) {
                        mi.fileTimeCopy = mi.fileTime;
                    }
                }
            }

            if (!removed.isEmpty()) {
                SylatraLog.logInfo("MapsManager", "refreshMapStorage: removing maps " + removed);

                // Removed after the loop, because removing inside the for-each would throw
                // ConcurrentModificationException.
                myMaps.removeAll(removed);
            }

            // check my maps storage dir
            final File myMapsDir = getMapsDirectory();
            myMapsDir.mkdirs();

            if (!myMapsDir.exists()) {
                return;
            }

            String[] suffix = new String[]{".cmap"};

            File[] myMapFiles = myMapsDir.listFiles(new FileSuffixFilter(suffix));

            if (myMapFiles != null) {
                for (File f : myMapFiles) {
                    final MapInfo found = myMaps.findByFile(f);

                    if (found == null) {
                        MapInfo mi = new MapInfo();

                        SylatraLog.logInfo("MapsManager", "refreshMapStorage: adding map " + f);

                        try {
                            mi.load(f);

                            if (mi.isOffline()) {
                                mi = new OfflineMapDownloader(mi);
                            }

                            // New files take fileTime directly, unlike loadMyMaps, which reads the
                            // usage preference.
                            mi.fileTimeCopy = mi.fileTime;

                            myMaps.add(mi);
                        } catch (XmlPullParserException | IOException | ServerException e) {
                            SylatraLog.logErrorWithThrowable("MapsManager", "failed to refresh maps storage when adding map", e);
                        }
                    } else {
                        // Any difference in modification time, older or newer, reloads into the
                        // same object, so references held elsewhere stay valid.
                        if (f.lastModified() != found.fileTime) {
                            try {
                                found.load(f);
                            } catch (XmlPullParserException | IOException | ServerException e) {
                                SylatraLog.logErrorWithThrowable("MapsManager", "failed to refresh maps storage when updating map", e);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs refreshMyMaps one step below normal priority; a ServerException is dropped because
     * refreshMyMaps logs before throwing.
     */
    private class MyMapsThread extends Thread {

        @Override
        public void run() {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);

            try {
                refreshMyMaps();
            } catch (ServerException ignored) {
            }
        }
    }

    /**
     * Runs refreshServerMaps one step below normal priority; a ServerException is dropped because
     * refreshServerMaps logs before throwing.
     */
    private class ServerMapsThread extends Thread {

        @Override
        public void run() {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);

            try {
                refreshServerMaps();
            } catch (ServerException ignored) {
            }
        }
    }

    /**
     * Starts at most one my-maps sync per 180000 ms. The timestamp is stored before the thread
     * starts, so a second call inside that window does nothing even if the first sync fails. For
     * example, a sync at 0 s blocks calls at 100 s and allows one at 200 s.
     */
    public void syncMyMaps(String mapId) {
        final SharedPreferences prefs = AppContext.instance.getPrefs();

        long lastLocalSync = prefs.getLong("last_my_maps_sync", 0);

        if (lastLocalSync + 180000L < System.currentTimeMillis()) {
            prefs.edit().putLong("last_my_maps_sync", System.currentTimeMillis()).apply();

            new MyMapsThread().start();
        }
    }


    public void registerMyMapsObserver(final MapList.MapsListener observer) {
        SylatraLog.logDebug("MapsManager", "registerMyMapsObserver " + observer);
        serverMapsObservers.addListener(observer);
    }

    public void registerServerMapsObserver(final MapList.MapsListener observer) {
        SylatraLog.logDebug("MapsManager", "registerServerMapsObserver " + observer);
        myMapsObservers.addListener(observer);
    }
}
