/*
 * Singleton that talks to a paired watch through the Wearable API. connectedNode caches the target
 * node: sendMessage looks it up through a capability query when it is null, and a failed send
 * posts null so the next message repeats the lookup. Settings and the friend list are published as
 * data items that carry assets. syncDataItems reads the stored data items and turns each track
 * item into a track file through importTrack. registerListener keeps connectedNode current when
 * the capability changes.
 */
package com.sylatra;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.wearable.Asset;

import e4.c_2;
import e4.m_2;
import e4.o_2;
import e4.v_2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class WearManager {
	public final MutableLiveData nodeList = new MutableLiveData();
	/**
	 * Holds the chosen node or null; null is what makes sendMessage run the capability lookup.
	 */
	public final MutableLiveData connectedNode = new MutableLiveData();
	/**
	 * Set only by onCapabilityError and cleared by onCommandSent.
	 */
	private boolean apiUnavailable;

	public static final WearManager INSTANCE = new WearManager();

	private void onCapabilityChanged(c_2 capabilityInfo) {
		SylatraLog.logDebug("WearManager", "onCapabilityChanged " + capabilityInfo);
		connectedNode.setValue(pickNearbyNode(capabilityInfo.F0()));
	}

	/**
	 * A successful lookup clears apiUnavailable before sending. If no node was found,
	 * connectedNode stays null and sendCommand drops the message.
	 */
	private void onCommandSent(String name, byte[] data, c_2 capabilityInfo) {
		apiUnavailable = false;
		connectedNode.setValue(pickNearbyNode(capabilityInfo.F0()));
		sendCommand(name, data);
	}

	private void onCapabilityError(Exception e) {
		SylatraLog.logWarning("WearManager", "getCapabilityClient failed, " + e.getMessage());
		if (e.getMessage() != null && e.getMessage().contains("Wearable.API is not available on this device")) {
			apiUnavailable = true;
		}
	}

	private static void logSendSucceeded(Integer i) {
		SylatraLog.logDebug("WearManager", "sendMessage succeeded " + i);
	}

	/**
	 * Uses postValue rather than setValue so it can run from a non-main thread, which LiveData
	 * requires.
	 */
	private void onSendFailed(Exception e) {
		SylatraLog.logWarningWithThrowable("WearManager", "sendMessage failed", e);
		connectedNode.postValue(null);
	}

	/**
	 * Writes the list into memory and sends it as the asset "friendsData" at "/sylatra/friends".
	 * On an IOException it logs the error and sends nothing.
	 */
	private static void saveFriends(FriendList friends) {
		// serialize friend list
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			friends.writeTo(baos);
			final Asset asset = Asset.J0(baos.toByteArray());
			final e4.u_2 req = e4.u_2.b("/sylatra/friends");
			req.c().f("friendsData", asset);

			final v_2 request = req.a();
			e4.w_2.b(AppContext.instance.context).C(request);
		} catch (IOException e) {
			SylatraLog.logErrorWithThrowable("WearManager", "failed to save friends list", e);
		}
	}

	/**
	 * Returns the first node whose P() is true, otherwise the last node visited, or null for an
	 * empty set.
	 */
	private static e4.s_2 pickNearbyNode(Set<e4.s_2> nodes) {
		e4.s_2 node = null;
		for (final e4.s_2 currentNode : nodes) {
			node = currentNode;
			SylatraLog.logDebug("WearManager", "wear node: Id:" + currentNode.a() + " name:" + currentNode.w0() + " nearby:" + currentNode.P());
			// Find a nearby node or pick one arbitrarily
			if (node.P()) {
				break;
			}
		}
		return node;
	}

	public boolean isAvailable() {
		return !apiUnavailable;
	}

	public void sendMessage(String name, byte[] data) {
		if (connectedNode.getValue() == null) {
			e4.w_2.a(AppContext.instance.context).A("sylatra_watch_app", 1)
					.g(f -> onCommandSent(name, data, (c_2) f))
					.e(e -> onCapabilityError(e));
		} else {
			sendCommand(name, data);
		}
	}

	/**
	 * The path is "/sylatra" followed by command unchanged, so "/x" becomes "/sylatra/x".
	 */
	private void sendCommand(String command, byte[] data) {
		SylatraLog.logDebug("WearManager", "send command " + command + " to " + connectedNode.getValue());
		if (connectedNode.getValue() != null) {
			// Send a message to the node
			e4.w_2.c(AppContext.instance.context).z(((e4.s_2) connectedNode.getValue()).a(), "/sylatra" + command, data)
					.g(f -> logSendSucceeded((Integer) f))
					.e(f -> onSendFailed(f));
		}
	}

	public void syncFriends() {
		Friends.instance.withFriends(friends -> saveFriends(friends));
	}

	/**
	 * Sends the two distance-unit strings as UTF-8 JSON in the asset "settingsData" at
	 * "/sylatra/settings".
	 */
	public void sendSettings() {
		try {
			final JSONObject settings = new JSONObject();
			final AppState appState = AppState.INSTANCE;
			settings.put("distance_units_long", appState.getUserInfo().getDistanceUnitsLong());
			settings.put("distance_units_short", appState.getUserInfo().getDistanceUnitsShort());

			final Asset asset = Asset.J0(settings.toString().getBytes(StandardCharsets.UTF_8));
			final e4.u_2 req = e4.u_2.b("/sylatra/settings");
			req.c().f("settingsData", asset);

			final v_2 request = req.a();
			e4.w_2.b(AppContext.instance.context).C(request);
		} catch (JSONException e) {
			SylatraLog.logErrorWithThrowable("WearManager", "failed to save settings", e);
		}
	}

	/**
	 * Skips the item when its track name or asset is missing, or when a file with that name
	 * already exists, so receiving the same item twice imports it once. A failed copy deletes the
	 * partial file. After that, failures are only logged and the file is kept.
	 */
	public void importTrack(e4.k_2 item) {
		final File tracksDir = AppDirectories.INSTANCE.getTracksDataDir();
		// A failed mkdirs is only logged; the FileOutputStream below then fails, and its
		// IOException is caught.
		if (!tracksDir.exists() && !tracksDir.mkdirs()) {
			SylatraLog.logWarning("WearManager", "failed to create " + tracksDir.getAbsolutePath());
		}

		final o_2 dataMapItem = o_2.a(item);
		final String trackName = dataMapItem.b().c("trackFileName");
		if (trackName == null) {
			SylatraLog.logError("WearManager", "onDataChanged: track name is null");
			return;
		}

		final File trackFile = new File(tracksDir, trackName);
		if (trackFile.exists()) {
			SylatraLog.logDebug("WearManager", "onDataChanged: track " + trackName + " already exists");
			return;
		}

		final InputStream inputStream;
		try {
			final Asset asset = dataMapItem.b().b("trackData");
			if (asset == null) {
				SylatraLog.logDebug("WearManager", "onDataChanged: requested an unknown Asset");
				return;
			}

			inputStream = ((e4.h_2.a_2) d4.k_2.a(
				e4.w_2.b(AppContext.instance.context).B(asset))).t();
		} catch (ExecutionException | InterruptedException e) {
			SylatraLog.logErrorWithThrowable("WearManager", "onDataChanged", e);
			return;
		}

		try (final InputStream in = inputStream; final OutputStream outputStream = new FileOutputStream(trackFile)) {
			FileUtils.copyStream(in, outputStream);
		} catch (IOException e) {
			SylatraLog.logErrorWithThrowable("WearManager", "onDataChanged", e);
			trackFile.delete();
			return;
		}

		SylatraLog.logDebug("WearManager", "onDataChanged: track data transferred");

		final TrackDatabase database = new TrackDatabase(trackFile);
		final Context ctx = AppContext.instance.context;
		try {
			database.openDatabase();
			final Track track = database.readTrackInfo();
			if (track != null) {
				database.loadTrack(track, null);
				// fix locations
				if (track.getFirstPoint() != null && track.getLastPoint() != null) {
					track.updateLocationNames(ctx, track.getFirstPoint());
					track.updateLocationNames(ctx, track.getLastPoint());
					database.writeTrackInfo(track);
				}

				TrackManager.instance.addTrack(track);

				final NotificationHelper notificationHelper = NotificationHelper.INSTANCE;
				notificationHelper.showTrackingStopped(ctx, track);
			} else {
				SylatraLog.logError("WearManager", "onDataChanged: track is null");
			}
		} catch (Exception e) {
			SylatraLog.logErrorWithThrowable("WearManager", "onDataChanged: " + trackFile.getName(), e);
		} finally {
			// Runs even when openDatabase threw.
			database.close();
		}
	}

	/**
	 * Every item whose path starts with "/sylatra/track" is passed to importTrack and then its q()
	 * is passed to client.z, even when the import returned early. The buffer is closed in the
	 * finally block.
	 */
	public void syncDataItems() {
		final m_2 resultBuffers;
		final e4.h_2 client = e4.w_2.b(AppContext.instance.context);
		final d4.h_2 result = client.A();
		try {
			resultBuffers = (m_2) d4.k_2.a(result);
		} catch (ExecutionException | InterruptedException e) {
			SylatraLog.logWarning("WearManager", "sync failed, " + e.getMessage());
			return;
		}

		try {
			SylatraLog.logDebug("WearManager", "sync data items: count=" + resultBuffers.getCount());
			for (e4.k_2 item : (Iterable<e4.k_2>) resultBuffers) {
				SylatraLog.logDebug("WearManager", "data item " + item.q() + " valid=" + item.T());
				final String path = item.q().getPath();
				if (path != null && path.startsWith("/sylatra/track")) {
					importTrack(item);
					client.z(item.q());
				}
			}
		} finally {
			resultBuffers.close();
		}
	}

	public void registerListener() {
		e4.w_2.a(AppContext.instance.context).z(capabilityInfo -> onCapabilityChanged(capabilityInfo), "sylatra_watch_app");
	}
}
