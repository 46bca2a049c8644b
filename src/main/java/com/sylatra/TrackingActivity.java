/*
 * Lists the recorded tracks together with the track now being recorded, and lets the user start,
 * stop, resume, view, rename, delete, share, export and import tracks. On each resume it registers
 * as a TrackManager observer and runs a TrackLoaderTask, which streams tracks into the shared
 * tracks list in batches and then replaces that list with the final result. TrackListAdapter shows
 * that list, narrowed by TrackFilter from the search box, with the recording track pinned at
 * position 0. While a track is current, RefreshHandler redraws its row every ten seconds until
 * onPause, and observer callbacks redraw it on location and data changes. Starting or resuming
 * recording sets RESULT_OK and finishes, opening a map sets result code 3 with the map id, and a
 * status line follows WebSessionManager's session state.
 */
package com.sylatra;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.TwoLineListItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.io.File;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements TrackObserver so that TrackManager can push recording changes here; the observer is
 * registered in onResume and removed in onPause.
 */
public class TrackingActivity extends BaseListActivity implements TrackObservable.TrackObserver {
   /**
    * The three floating buttons; updateButtons swaps their visibility with the tracking state, and
    * the scroll listener shrinks or extends them.
    */
   private ExtendedFloatingActionButton startButton;
   private ExtendedFloatingActionButton stopButton;
   private ExtendedFloatingActionButton waypointButton;

   /**
    * A single row view kept for the recording track; getView hands it out only for the current
    * track and never recycles it for other rows.
    */
   private TwoLineListItem currentTrackView;
   private TrackListAdapter trackAdapter;
   private Menu optionsMenu;
   private final RefreshHandler refreshHandler = new RefreshHandler();
   /**
    * The full loaded list as raw Track objects. Copies and bulk changes take tracksLock because
    * TrackFilter reads it from a filtering worker thread.
    */
   private final List tracks = new ArrayList();
   private final Object tracksLock = new Object();
   /**
    * Set by showTrackMenu and read by onTrackMenuItem, and again by the resume path after the
    * location permission is granted (request 54), so it must still be the track whose menu was
    * shown.
    */
   private Track selectedTrack;

   /**
    * Repeats message 1 every 10 000 ms while running. stop clears the flag and removes queued
    * messages, so a message that was already taken off the queue does nothing.
    */
   private class RefreshHandler extends Handler {
      private boolean running;
      public void start() {
         running = true;
         // The first redraw comes ten seconds after start; onResume draws the row at once right
         // after calling start.
         sendEmptyMessageDelayed(1, 10 * 1000);
      }
      public void stop() {
         running = false;
         removeMessages(1);
      }
      @Override
      public void handleMessage(Message msg) {
         if (msg.what == 1) {
            // A message still pending after stop is ignored and not rescheduled, which ends the
            // loop.
            if (running) {
               updateCurrentTrackView();
               sendEmptyMessageDelayed(1, 10 * 1000);
            }
         }
      }
   }

   /**
    * Loads a track's points from its database file when they are not loaded yet, then hands the
    * track to the map screen by result. It is static, so the activity is passed in and handed back
    * through onResult and is not captured by the class.
    */
   private static class OpenTrackMapTask extends AsyncProgressTask {
      final Track track;
      final String mapId;

      OpenTrackMapTask(TrackingActivity activity, Track track, String mapId) {
         super(activity);
         this.track = track;
         this.mapId = mapId;
      }

      @Override
      public String getProgressMessage(Context context) {
         // A null message is returned when the points are already present, which is exactly the
         // case where computeResult does no loading.
         return track.hasPoints() ? null : context.getString(R.string.progress_loading_track_);
      }

      @Override
      protected Exception computeResult() {
         if (track.hasPoints()) {
            return null;
         }

         // The database is closed in finally even when loading throws; the error is returned as
         // the result rather than thrown, so the UI thread can show it.
         TrackDatabase trackDb = new TrackDatabase(track.getFile());
         try {
            trackDb.openDatabase();
            trackDb.loadTrack(track, null);
         } catch (Exception err) {
            return err;
         } finally {
            trackDb.close();
         }

         // Elevation and speed smoothing run only after a fresh load; a track that already had
         // points is passed on unchanged.
         track.applyElevation();
         track.smoothSpeeds();
         return null;
      }

      @Override
      protected void onResult(Activity activity, Object result) {
         onMapTaskResult((TrackingActivity) activity, (Exception) result);
      }

      protected void onMapTaskResult(final TrackingActivity activity, Exception err) {
         if (err != null) {
            Toast.makeText(
               activity.getApplicationContext(),
               err.getLocalizedMessage(),
               Toast.LENGTH_LONG).show();
         } else {
            // Marking the track as last stopped makes bindTrackView draw it in the selected
            // colours.
            TrackManager.instance.setLastStoppedTrack(track);

            Intent result = new Intent();
            result.putExtra("map_id", mapId);
            // Result code 3 with the "map_id" extra tells the caller which map to show; the track
            // itself travels through TrackManager.
            activity.setResult(3, result);
            activity.finish();
         }
      }
   }

   /**
    * Adapts the visible track list to rows; when a current track exists, position 0 is that track
    * and every other position shifts down by one.
    */
   private class TrackListAdapter extends BaseAdapter implements Filterable {
      /**
       * This starts out as the same list object as tracks, so loader updates show directly until
       * the first publishResults puts a filtered copy in its place.
       */
      private List visibleTracks = tracks;
      /**
       * The lowercased words of the last search, or null when the search is empty; bindTrackView
       * uses them to highlight name prefixes.
       */
      List filterWords;
      TrackFilter filter;

      @Override
      public int getCount() {
         // While tracking, one extra row is counted for the recording track, so 5 visible tracks
         // give a count of 6.
         int count = visibleTracks.size();
         if (TrackManager.instance.isTracking()) {
            ++count;
         }

         return count;
      }

      @Override
      public Track getItem(int position) {
         // With a current track, position 0 returns it and position 3 maps to visibleTracks index
         // 2; without one, positions map directly.
         Track current = TrackManager.instance.getCurrentTrack();
         if (current != null) {
            if (position == 0) {
               return current;
            } else {
               return (Track) visibleTracks.get(position - 1);
            }
         } else {
            return (Track) visibleTracks.get(position);
         }
      }

      @Override
      public long getItemId(int position) {
         Track track = getItem(position);
         // The start time serves as the row id, which hasStableIds relies on; a null item gives id
         // 0.
         return track == null ? 0 : track.startTime;
      }

      @Override
      public boolean hasStableIds() {
         return true;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         Track track = getItem(position);
         TwoLineListItem view;
         // Compared by identity with TrackManager's current track, the same test that
         // bindTrackView uses for the active style.
         if (track == TrackManager.instance.getCurrentTrack()) {
            view = currentTrackView;
         } else {
            // A recycled view that is the reserved current-track row is not reused for a normal
            // track; a fresh row is inflated instead.
            if (convertView == null || convertView == currentTrackView) {
               view = (TwoLineListItem) getLayoutInflater().inflate(R.layout.track_list_item, parent, false);
            } else {
               view = (TwoLineListItem) convertView;
            }
         }

         bindTrackView(view, track);
         return view;
      }

      void filterTracks(String searchText) {
         getFilter().filter(searchText);
      }

      /**
       * Fills one row: colours first, then the title (fixed label, plain name or highlighted
       * name), then the description.
       */
      private void bindTrackView(TwoLineListItem view, Track track) {
         // updateCurrentTrackView passes the current track, which is null when nothing is
         // recording; in that case the row is left as it is.
         if (track == null) {
            return;
         }

         // Apply active style
         boolean isActive = (track == TrackManager.instance.getCurrentTrack());
         // The selected check comes first, so a last stopped track that is also current gets the
         // selected colours.
         boolean isSelected = (track == TrackManager.instance.getLastStoppedTrack());

         TextView text1 = view.getText1();
         TextView text2 = view.getText2();

         if (isSelected) {
            text1.setTextColor(ContextCompat.getColor(view.getContext(), R.color.colorTrackTitleSelected));
            text2.setTextColor(ContextCompat.getColor(view.getContext(), R.color.colorTrackDescriptionSelected));
         } else if (isActive) {
            text1.setTextColor(ContextCompat.getColor(view.getContext(), R.color.colorTrackTitleActive));
            text2.setTextColor(ContextCompat.getColor(view.getContext(), R.color.colorTrackDescriptionActive));
         } else {
            text1.setTextColor(ContextCompat.getColor(view.getContext(), R.color.colorTrackTitleNormal));
            text2.setTextColor(ContextCompat.getColor(view.getContext(), R.color.colorTrackDescriptionNormal));
         }

         // The active row always shows the fixed current-track label instead of the name, so no
         // highlighting applies to it.
         if (isActive) {
            text1.setText(R.string.lbl_current_track);
         } else {
            List filterWords = this.filterWords;
            if (filterWords == null || filterWords.isEmpty()) {
               text1.setText(track.getName(getBaseContext()));
            } else {
               // Highlight filter words in track name
               BreakIterator boundary = BreakIterator.getWordInstance();
               boundary.setText(track.getName(getBaseContext()));
               int start = boundary.first();

               SpannableString text = null;
               for (int end = boundary.next(); end != BreakIterator.DONE; start = end, end = boundary.next()) {
                  if (end > start) {
                     // The segment is lowercased to match filterWords, which splitWords also
                     // lowercases.
                     String word = track.getName(getBaseContext()).substring(start, end).toLowerCase();
                     for (String filterWord : (List<String>) filterWords) {
                        if (word.startsWith(filterWord)) {
                           // Create spannable on demand
                           if (text == null) {
                              text = new SpannableString(track.getName(getBaseContext()));
                           }

                           // A span can be added for each matching filter word, so one segment may
                           // get more than one span.
                           text.setSpan(
                              new ForegroundColorSpan(0xff33b5e5),
                              start,
                              Math.min(end, start + filterWord.length()),
                              Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                     }
                  }
               }

               if (text != null) {
                  text1.setText(text);
               } else {
                  text1.setText(track.getName(getBaseContext()));
               }
            }
         }

         // A recording track with no points yet shows a waiting-for-GPS line instead of its
         // statistics.
         if (isActive && track.getPointCount() == 0) {
            text2.setText(R.string.lbl_waiting_for_gps_);
         } else {
            text2.setText(track.describe(getBaseContext(), AppState.INSTANCE.getUserInfo().getFormatOptions(), true));
         }
      }

      @Override
      public Filter getFilter() {
         // Created lazily and then reused for every search.
         if (filter == null) {
            filter = new TrackFilter();
         }

         return filter;
      }
   }

   /**
    * Filters tracks by word prefixes. performFiltering works on a locked copy of tracks off the UI
    * thread, and publishResults installs the result in the adapter.
    */
   private class TrackFilter extends Filter {
      /**
       * Returns null for null or empty text; otherwise it returns every segment between word
       * boundaries, lowercased. Spaces and punctuation come out as segments too: "Hill Run" gives
       * ["hill", " ", "run"].
       */
      private List splitWords(CharSequence searchText) {
         if (TextUtils.isEmpty(searchText)) {
            return null;
         }

         List words = new ArrayList();

         BreakIterator boundary = BreakIterator.getWordInstance();
         String value = searchText.toString();
         boundary.setText(value);
         int start = boundary.first();
         for (int end = boundary.next(); end != BreakIterator.DONE; start = end, end = boundary.next()) {
            if (end > start) {
               words.add(value.substring(start, end).toLowerCase());
            }
         }

         return words;
      }

      @Override
      protected FilterResults performFiltering(CharSequence searchText) {
         FilterResults results = new FilterResults();

         List words = splitWords(searchText);

         // An empty search yields a copy of every track, so visibleTracks stops being the live
         // list.
         if (words == null) {
            // No filter text
            List tracksSnapshot;
            synchronized (tracksLock) {
               tracksSnapshot = new ArrayList(tracks);
            }

            results.values = tracksSnapshot;
            results.count = tracksSnapshot.size();
         } else {
            List tracksSnapshot;
            synchronized (tracksLock) {
            tracksSnapshot = new ArrayList(tracks);
            }

            int count = tracksSnapshot.size();
            List filteredTracks = new ArrayList();
            for (int i = 0; i < count; ++i) {
               final Track track = (Track) tracksSnapshot.get(i);

               // The name is split the same way as the search text, so segments compare like with
               // like.
               List trackWords = new ArrayList();

               BreakIterator boundary = BreakIterator.getWordInstance();
               boundary.setText(track.getName(getBaseContext()));
               int start = boundary.first();
               for (int end = boundary.next(); end != BreakIterator.DONE; start = end, end = boundary.next()) {
                  if (end > start) {
                     trackWords.add(track.getName(getBaseContext()).substring(start, end).toLowerCase());
                  }
               }

               // Check that every search word starts some word of the track name
               boolean all = true;
               for (String word : (List<String>) words) {
                  boolean matched = false;
                  for (String trackWord : (List<String>) trackWords) {
                     if (trackWord.startsWith(word)) {
                        matched = true;
                     }
                  }

                  if (!matched) {
                     // This word did not match
                     all = false;
                  }
               }

               if (all) {
                  // All words matched
                  filteredTracks.add(track);
               }
            }

            results.values = filteredTracks;
            results.count = filteredTracks.size();
         }

         return results;
      }

      @Override
      protected void publishResults(CharSequence searchText, FilterResults results) {
         // Update adapter
         trackAdapter.visibleTracks = (List) results.values;
         trackAdapter.filterWords = splitWords(searchText);

         if (results.count > 0) {
            trackAdapter.notifyDataSetChanged();
         } else {
            trackAdapter.notifyDataSetInvalidated();
         }
      }
   }

   private void sendTrack(Track track) {
      TrackDialogs.shareTrack(this, track);
   }

   private void shareTrack(Track track) {
      TrackDialogs.shareTrackOnline(this, track);
   }

   /**
    * The order of checks is permission first, then location services, then startTracking; only
    * success leads to the toast, RESULT_OK and finish. Without permission, the request uses code
    * 44, which onPermissionsGranted and onPermissionsDenied handle.
    */
   private void requestStartTracking() {
      String[] permissions = new String[] {
         "android.permission.ACCESS_FINE_LOCATION"
      };
      if (EasyPermissions.hasPermissions(TrackingActivity.this, permissions)) {
         if (TrackDialogs.ensureLocationEnabled(TrackingActivity.this)) {
            if (TrackManager.instance.startTracking(TrackingActivity.this)) {
               Toast.makeText(TrackingActivity.this, R.string.toast_tracking_started, Toast.LENGTH_SHORT).show();

               // Notify parent that track was started
               setResult(RESULT_OK);
               finish();
            }
         }
      } else {
         // Ask for permission
         EasyPermissions.requestPermissions(TrackingActivity.this,
            getString(R.string.tracking_location_permission_rationale), 44, permissions);
      }
   }

   private void stopTracking() {
      // Periodic redraws stop before the save dialog, so the recording row is no longer refreshed
      // while the track is being saved.
      refreshHandler.stop();
      TrackDialogs.showSaveTrackDialog(TrackingActivity.this);
   }

   /**
    * Remembers the track for onTrackMenuItem. The recording track gets waypoint and stop actions;
    * every track gets view; other tracks get share, send, export, rename and delete, plus resume
    * only when nothing is recording and this is the last track, and stats only when isInPlace is
    * true.
    */
   private void showTrackMenu(final Track track) {
      selectedTrack = track;
      ActionMenuBuilder menu = new ActionMenuBuilder(this, 0);
      menu.setListener(this::onTrackMenuItem);

      if (track == TrackManager.instance.getCurrentTrack()) {
         menu.addItem(R.string.select_add_waypoint, R.drawable.ic_menu_add_waypoint, R.id.add_waypoint);
         menu.addItem(R.string.select_stop_tracking, R.drawable.ic_menu_stop, R.id.stop_tracking);
      }

      menu.addItem(R.string.select_view_on_map, R.drawable.ic_menu_view, R.id.view_track);

      if (track != TrackManager.instance.getCurrentTrack()) {
         menu.addItem(R.string.select_share_track, R.drawable.ic_menu_share, R.id.share_track);
         menu.addItem(R.string.select_send_track, R.drawable.ic_menu_send, R.id.send_track);
         menu.addItem(R.string.select_export_to_file, R.drawable.ic_menu_save, R.id.export_track);
         menu.addItem(R.string.select_change_track_name, R.drawable.ic_menu_edit, R.id.change_track_name);
         menu.addItem(R.string.select_delete_track, R.drawable.ic_menu_delete, R.id.delete_track);
         if (!TrackManager.instance.isTracking()
            && TrackManager.instance.isLastTrack(track)) {
            menu.addItem(R.string.select_resume_tracking, R.drawable.ic_menu_start, R.id.resume_track);
         }

         if (track.isInPlace()) {
            menu.addItem(R.string.select_track_stats, R.drawable.ic_menu_track_stats, R.id.track_stats);
         }
      }

      menu.create(track.getName(this)).show();
   }

   /**
    * Dispatches a menu choice to its action for the remembered track; with no remembered track, or
    * an id not listed here, nothing happens.
    */
   public void onTrackMenuItem(int itemId) {
      Track track = selectedTrack;
      if (track == null) {
         return;
      }

      switch (itemId) {
         case R.id.change_track_name:
            renameTrackDialog(track);
            break;
         case R.id.delete_track:
            confirmDeleteTrackDialog(track);
            break;
         case R.id.export_track:
            exportTrack(track);
            break;
         case R.id.resume_track:
            resumeTracking(track);
            break;
         case R.id.send_track:
            sendTrack(track);
            break;
         case R.id.stop_tracking:
            stopTracking();
            break;
         case R.id.share_track:
            shareTrack(track);
            break;
         case R.id.track_stats:
            openTrackStats(track);
            break;
         case R.id.view_track:
            viewTrack(track);
            break;
         case R.id.add_waypoint:
            addWaypoint();
            break;
      }
   }

   private void openTrackStats(Track track) {
      Intent intent = new Intent(this, TrackStatsActivity.class);
      // The stats screen receives the file's absolute path and the raw name field, not the display
      // name from getName.
      intent.putExtra("file", track.getFile().getAbsolutePath());
      intent.putExtra("name", track.name);
      startActivity(intent);
   }

   private void viewTrack(Track track) {
      // The dialog picks a map and calls back startTrackMapTask with the chosen map id.
      TrackDialogs.showViewTrackOnMap(this, track, this::startTrackMapTask);
   }

   private void startTrackMapTask(Track track, String mapId) {
      AsyncTaskRunner.execute(new OpenTrackMapTask(this, track, mapId), new Void[0]);
   }

   private void reloadTracks() {
      // Each call starts a new loader task; the list is replaced only when that task's
      // onPostExecute runs.
      AsyncTaskRunner.execute(new TrackLoaderTask(), new Void[0]);
   }

   /**
    * Only the tracking state is consulted: the current-track row, stop and waypoint buttons show
    * while tracking, and the start button shows otherwise.
    */
   private void updateButtons() {
      if (TrackManager.instance.isTracking()) {
         currentTrackView.setVisibility(View.VISIBLE);
         startButton.setVisibility(View.GONE);
         stopButton.setVisibility(View.VISIBLE);
         waypointButton.setVisibility(View.VISIBLE);
      } else {
         currentTrackView.setVisibility(View.GONE);
         startButton.setVisibility(View.VISIBLE);
         stopButton.setVisibility(View.GONE);
         waypointButton.setVisibility(View.GONE);
      }
   }

   private void updateCurrentTrackView() {
      trackAdapter.bindTrackView(currentTrackView, TrackManager.instance.getCurrentTrack());
   }

   /**
    * Reapplies the export-all and delete-all enabled state after the list changes; nothing happens
    * before onCreateOptionsMenu has stored the menu.
    */
   private void refreshOptionsMenu() {
      Menu menu = optionsMenu;
      if (menu != null) {
         onPrepareOptionsMenu(menu);
      }
   }

   /**
    * Loads tracks off the UI thread, publishing each track as progress so the list fills in
    * gradually, then replaces the list with the full result in onPostExecute.
    */
   private class TrackLoaderTask extends AsyncTask {
      private String errorMessage;
      private final ArrayList pending = new ArrayList();
      private long lastUpdate;

      protected FileEntryList loadInBackground(Void... params) {
         try {
            // The callback runs on the worker thread; publishProgress delivers each track to
            // onProgressUpdate on the UI thread.
            return TrackManager.instance.loadTracks(track -> publishProgress(new Track[] {track}));
         } catch (Exception err) {
            // A failure is kept as text for the empty view, and the null result leaves the current
            // list as it is.
            errorMessage = err.getLocalizedMessage();
            return null;
         }
      }

      @Override
      protected Object doInBackground(Object[] params) {
         return loadInBackground((Void[]) params);
      }

      @Override
      protected void onPostExecute(Object result) {
         showTracks((FileEntryList) result);
      }

      @Override
      protected void onProgressUpdate(Object[] progress) {
         addTrackProgress((Track[]) progress);
      }

      protected void showTracks(FileEntryList tracks) {
         // Once the activity is finishing, the result is ignored and no views are touched.
         if (isFinishing()) {
            // Ignore load result when the activity is being finished
            return;
         }

         if (errorMessage != null) {
            ((TextView) getListView().getEmptyView()).setText(errorMessage);
         } else {
            ((TextView) getListView().getEmptyView()).setText(R.string.lbl_no_tracks_recorded);
         }

         // The list is replaced in one locked step, so a filter snapshot never sees a half-built
         // list; tracks still waiting in the pending batch are covered by this replacement.
         if (tracks != null) {
            synchronized (tracksLock) {
               TrackingActivity.this.tracks.clear();
               TrackingActivity.this.tracks.addAll(tracks);
            }
            ((TrackListAdapter) getListAdapter()).notifyDataSetChanged();
         }

         // Set subtitle to number of loaded tracks
         ActivityUtils.setSubtitle(TrackingActivity.this,
            AppContext.instance.plurals.getQuantityString(R.plurals.lbl_n_tracks, TrackingActivity.this.tracks.size(), TrackingActivity.this.tracks.size()));

         // The list may have gone from empty to non-empty or back, so the bulk menu items are
         // re-enabled or disabled to match.
         refreshOptionsMenu();
      }

      /**
       * Batches streamed tracks: each one waits in pending and is flushed when more than 200 ms
       * have passed since the last flush or while the list holds fewer than 10 tracks. So the
       * first tracks appear one by one, and later tracks arriving within 200 ms wait for a later
       * call or for showTracks.
       */
      protected void addTrackProgress(Track... progress) {
         if (isFinishing()) {
            // Ignore load result when the activity is being finished
            return;
         }

         pending.add(progress[0]);

         final long now = SystemClock.elapsedRealtime();
         if ((lastUpdate + 200 < now) || tracks.size() < 10) {
            lastUpdate = now;
            synchronized (tracksLock) {
               tracks.addAll(pending);
            }
            pending.clear();
            trackAdapter.notifyDataSetChanged();
            // Set subtitle to number of loaded tracks
            ActivityUtils.setSubtitle(TrackingActivity.this,
               AppContext.instance.plurals.getQuantityString(R.plurals.lbl_n_tracks,
                  tracks.size(), tracks.size()));
         }
      }
   }

   private void onTrackItemClick(AdapterView parent, View view, int position, long id) {
      // The item comes through the adapter, so position 0 can be the recording track, which opens
      // the menu with stop and waypoint actions.
      Object o = parent.getItemAtPosition(position);
      showTrackMenu((Track) o);
   }

   private void onStartClick(View v) {
      requestStartTracking();
   }

   private void onStopClick(View v) {
      stopTracking();
   }

   private void onWaypointClick(View v) {
      addWaypoint();
   }

   /**
    * Asks WebSessionService to run action 2 for the current session id.
    */
   private void onDisconnectClick(View v) {
      // Stop current session
      Intent serviceIntent = new Intent(this, WebSessionService.class);
      serviceIntent.putExtra("action", 2);
      serviceIntent.putExtra("session_id", WebSessionManager.INSTANCE.getSessionId());
      startService(serviceIntent);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      SylatraLog.logScreenCreate("TrackingActivity");
      super.onCreate(savedInstanceState);

      setContentView(R.layout.tracking);

      ActivityUtils.setupActionBar(this);

      // Create special list item for current recording track
      currentTrackView = (TwoLineListItem) getLayoutInflater().inflate(R.layout.track_list_item, getListView(), false);
      // "Current track" view uses special color
      currentTrackView.getText1().setTextColor(ContextCompat.getColor(this, R.color.colorTrackTitleActive));
      currentTrackView.getText2().setTextColor(ContextCompat.getColor(this, R.color.colorTrackDescriptionActive));

      // Set default empty view text
      ((TextView) getListView().getEmptyView()).setText(R.string.progress_loading);

      trackAdapter = new TrackListAdapter();
      setListAdapter(trackAdapter);

      AdapterView.OnItemClickListener trackItemListener = (parent, view, position, id) -> onTrackItemClick(parent, view, position, id);
      getListView().setOnItemClickListener(trackItemListener);

      startButton = (ExtendedFloatingActionButton) findViewById(R.id.start_tracking);
      stopButton = (ExtendedFloatingActionButton) findViewById(R.id.stop_tracking);
      waypointButton = (ExtendedFloatingActionButton) findViewById(R.id.add_waypoint);

      startButton.setOnClickListener(v -> onStartClick(v));
      stopButton.setOnClickListener(v -> onStopClick(v));
      waypointButton.setOnClickListener(v -> onWaypointClick(v));

      // Each button shrinks once the list has scrolled away from the first item and extends again
      // back at the top; the isExtended checks mean shrink or extend is called only on a change of
      // state.
      getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
         @Override
         public void onScrollStateChanged(AbsListView view, int scrollState) {}
         @Override
         public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (firstVisibleItem != 0 && startButton.isExtended()) {
               startButton.shrink();
            } else if (firstVisibleItem == 0 && !startButton.isExtended()) {
               startButton.extend();
            }
            if (firstVisibleItem != 0 && stopButton.isExtended()) {
               stopButton.shrink();
            } else if (firstVisibleItem == 0 && !stopButton.isExtended()) {
               stopButton.extend();
            }
            if (firstVisibleItem != 0 && waypointButton.isExtended()) {
               waypointButton.shrink();
            } else if (firstVisibleItem == 0 && !waypointButton.isExtended()) {
               waypointButton.extend();
            }
         }
      });

      // Sets the initial visibility from the tracking state; later changes come through the
      // observer callbacks.
      updateButtons();

      final TextView webSessionText = (TextView) findViewById(R.id.web_session_info);
      final View disconnectButton = findViewById(R.id.disconnect);
      disconnectButton.setOnClickListener(v -> onDisconnectClick(v));

      WebSessionManager session = WebSessionManager.INSTANCE;
      // The observations use this activity as owner. The sessionId value is treated as a Boolean
      // connected flag, and the location value as the text to show.
      session.sessionId.observe(this, sessionId -> updateWebStatus(webSessionText, disconnectButton, (Boolean) sessionId));
      session.sessionLocation.observe(this, location -> showLocationText(webSessionText, (String) location));

      // The initial state comes from the session as it is now: connected text, with the location
      // if known and up to 3 lines, plus the disconnect button.
      if (session.getSessionId() != null) {
         String sessionLocation = session.getSessionLocation();
         webSessionText.setMaxLines(3);
         if (TextUtils.isEmpty(sessionLocation)) {
            webSessionText.setText(R.string.web_connected);
         } else {
            webSessionText.setText(getString(R.string.web_connected_at_location, sessionLocation));
         }
         disconnectButton.setVisibility(View.VISIBLE);

         // Check the session
         AsyncTaskRunner.execute(new WebSessionTask.CheckSessionTask(session.getSessionId()), new Void[0]);
      } else {
         // Without a session the instruction text may use any number of lines.
         webSessionText.setMaxLines(Integer.MAX_VALUE);
         webSessionText.setText(R.string.web_connect_instruction);

         disconnectButton.setVisibility(View.GONE);
      }
   }

   private static void updateWebStatus(TextView webSessionText, View disconnectButton, Boolean isConnected) {
      // A null value changes nothing; true shows the connected text and button, false shows the
      // instruction and hides the button.
      if (isConnected != null) {
         if (isConnected) {
            webSessionText.setText(R.string.web_connected);
            disconnectButton.setVisibility(View.VISIBLE);
         } else {
            webSessionText.setText(R.string.web_connect_instruction);
            disconnectButton.setVisibility(View.GONE);
         }
      }
   }

   private void showLocationText(TextView webSessionText, String location) {
      WebSessionManager session = WebSessionManager.INSTANCE;
      // A location update is shown only while a session exists, so a late update after disconnect
      // leaves the instruction text in place.
      if (session.hasSession()) {
         webSessionText.setMaxLines(3);
         if (TextUtils.isEmpty(location)) {
            webSessionText.setText(R.string.web_connected);
         } else {
            webSessionText.setText(getString(R.string.web_connected_at_location, location));
         }
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);

      // Code 51 is the import document picker, 53 the single-track export target and 52 the
      // export-all directory tree.
      switch (requestCode) {
         case 51: {
            if (resultCode == RESULT_OK && data != null) {
               ArrayList uris = new ArrayList();
               // A multiple selection arrives as ClipData; a single pick arrives only in getData
               // and is skipped when that is null.
               ClipData clipData = data.getClipData();
               if (clipData != null) {
                  for (int i = 0; i < clipData.getItemCount(); ++i) {
                     ClipData.Item item = clipData.getItemAt(i);
                     uris.add(item.getUri());
                  }
               } else {
                  Uri uri = data.getData();
                  if (uri != null) {
                     uris.add(uri);
                  }
               }

               AsyncTaskRunner.execute(new TrackDialogs.ImportUrisTask(TrackingActivity.this, uris), new Void[0]);
            }
            break;
         }
         case 53: {
            if (resultCode == RESULT_OK && data != null) {
               // The source track path comes from the "file" extra and must be present; the
               // exporter is chosen from the "mime" extra.
               AsyncTaskRunner.execute(new TrackDialogs.ExportTrackTask(this,
                  new File(Preconditions.requireNonNull(data.getStringExtra("file"))),
                  data.getData(),
                  TrackExporter.forMimeType(data.getStringExtra("mime"))), new Void[0]);
            }
            break;
         }
         case 52: {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
               // fromTreeUri can return null, which is logged as a warning and nothing is
               // exported.
               DocumentFile directory = DocumentFile.fromTreeUri(this, data.getData());
               if (directory != null) {
                  SylatraLog.logInfo("TrackingActivity", directory.getName() + " isDirectory:" + directory.isDirectory() + " canRead:" + directory.canRead() + " canWrite:" + directory.canWrite());
                  TrackDialogs.exportToDocument(this, directory);
               } else {
                  SylatraLog.logWarning("TrackingActivity", "directory is null");
               }
            }
            break;
         }
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.tracking_menu, menu);
      // Kept so that refreshOptionsMenu can re-run onPrepareOptionsMenu after the list changes.
      optionsMenu = menu;

      final TextView emptyView = findViewById(android.R.id.empty);
      final SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
      searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
         @Override
         public boolean onQueryTextSubmit(String s) {
            // Submitting only hides the keyboard; filtering already happened as the text changed.
            searchView.clearFocus();
            return true;
         }

         @Override
         public boolean onQueryTextChange(String s) {
            // While a query is typed the empty view is blank; with no query it shows the no-tracks
            // label.
            emptyView.setText(TextUtils.isEmpty(s) ? getString(R.string.lbl_no_tracks) : "");
            trackAdapter.filterTracks(s);
            return false;
         }
      });

      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case R.id.help:
            ActivityUtils.openHelpPage(this, "tracking.htm");
            break;
         case R.id.tracking_settings: {
            Intent intent = new Intent(this, TrackingSettingsActivity.class);
            startActivity(intent);
            break;
         }
         case R.id.import_all: {
            // Below API 23 an in-app picker is built and each pick goes to onDirectoryPicked with
            // one fileSet shared by all picks; from API 23 on, a multi-select document picker
            // returns through request 51.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
               final Set fileSet = new HashSet();

               // Open directory browser
               new u7.h_2(this)
                  .l(true)
                  .B(false, false, "gpx")
                  .D(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath())
                  .C(R.string.title_import_gpx, R.string.btn_choose, R.string.btn_cancel)
                  .A((dir, file) -> onDirectoryPicked(fileSet, dir, file))
                  .i()
                  .x();
            } else {
               Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                  .addCategory(Intent.CATEGORY_OPENABLE)
                  .setType("*/*")
                  .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                  // From API 29 the query hint "gpx" is added to the picker intent.
                  intent.putExtra(Intent.EXTRA_CONTENT_QUERY, "gpx");
               }
               startActivityForResult(intent, 51);
            }
            break;
         }
         case R.id.export_all: {
            // The chosen directory tree comes back through request 52.
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE),
               52);

            break;
         }
         case R.id.delete_all: {
            confirmDeleteAllTracks();
            break;
         }
         case R.id.add_waypoint: {
            addWaypoint();
            break;
         }
         default:
            return super.onContextItemSelected(item);
      }

      return true;
   }

   /**
    * Picking a directory imports every file collected so far; picking a file toggles it in the
    * set. Picks a.gpx, b.gpx, a.gpx leave {b.gpx}.
    */
   private void onDirectoryPicked(Set fileSet, String dir, File file) {
      if (file.isDirectory()) {
         // Import the collected files
         AsyncTaskRunner.execute(new TrackDialogs.ImportFilesTask(TrackingActivity.this, fileSet), new Void[0]);
      } else {
         // Add to batch
         if (!fileSet.add(file)) {
            // File was already in the set, remove
            fileSet.remove(file);
         }
      }
   }

   @Override
   protected void onPause() {
      // Undoes both registrations made in onResume, so no observer callback or periodic redraw
      // reaches the paused screen.
      TrackManager.instance.getNotifier().unregisterObserver(this);
      refreshHandler.stop();
      super.onPause();
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem exportAllItem = menu.findItem(R.id.export_all);
      MenuItem deleteAllItem = menu.findItem(R.id.delete_all);

      Adapter adapter = getListAdapter();
      // BaseAdapter.isEmpty is getCount() == 0, so the recording row alone is enough to enable
      // export-all and delete-all.
      if (adapter == null || adapter.isEmpty()) {
         exportAllItem.setEnabled(false);
         deleteAllItem.setEnabled(false);
      } else {
         exportAllItem.setEnabled(true);
         deleteAllItem.setEnabled(true);
      }

      return true;
   }

   @Override
   protected void onResume() {
      super.onResume();

      // Tracks are reloaded on every resume, so changes made on other screens show up.
      reloadTracks();

      TrackManager.instance.getNotifier().registerObserver(this);
      // Periodic redraws start only when a current track exists; the immediate update draws its
      // row at once.
      if (TrackManager.instance.getCurrentTrack() != null) {
         refreshHandler.start();
         updateCurrentTrackView();
      }
   }

   @Override
   public void onStart() {
      super.onStart();
   }

   @Override
   public void onStop() {
      super.onStop();
   }

   @Override
   public void onTrackFlagged(Track track, boolean flagged) {
      // The refresh is posted to the UI thread because it touches views.
      runOnUiThread(TrackingActivity.this::refreshAll);
   }

   /**
    * Button visibility, the list and the recording row are all refreshed together after a change
    * of recording state.
    */
   private void refreshAll() {
      updateButtons();
      reloadTracks();
      updateCurrentTrackView();
   }

   @Override
   public void onTrackLocated(Track track, Location position) {
      runOnUiThread(TrackingActivity.this::updateCurrentTrackView);
   }

   @Override
   public void onTrackUpdated(Track track) {
   }

   @Override
   public void onTrackSelected(Track track) {
      // The refresh is skipped once the activity is finishing.
      if (!isFinishing()) {
         updateButtons();
         reloadTracks();
         updateCurrentTrackView();
      }
   }

   private void addWaypoint() {
      TrackDialogs.showAddWaypointDialog(this);
   }

   private void confirmDeleteAllTracks() {
      AlertDialog.Builder confirmAGD = new MaterialAlertDialogBuilder(this);
      // Yes deletes every track and reloads; No cancels the dialog.
      confirmAGD.setMessage(R.string.message_are_you_sure_you_want_to_delete_all_your_tracks_)
         .setCancelable(true)
         .setPositiveButton(R.string.btn_yes, (dialog, which) -> TrackingActivity.this.confirmDeleteAll(dialog, which))
         .setNegativeButton(R.string.btn_no, (dialog, which) -> dismissDialog(dialog, which));

      AlertDialog dialog = confirmAGD.create();
      dialog.setTitle(R.string.title_please_confirm);

      dialog.show();
   }

   private void confirmDeleteAll(final DialogInterface dialog, int whichButton) {
      // The list is reloaded afterwards so the screen drops the deleted tracks and updates its
      // subtitle count.
      TrackManager.instance.clearAll(this);
      // Run in background
      reloadTracks();
   }

   private static void dismissDialog(DialogInterface dialog, int whichButton) {
      dialog.cancel();
   }

   private void confirmDeleteTrackDialog(final Track track) {
      AlertDialog.Builder confirmAGD = new MaterialAlertDialogBuilder(this);
      // The message shows the display name from getName, which the deletion confirmation is about.
      confirmAGD.setMessage(getString(R.string.message_are_you_sure_you_want_to_delete_track_, track.getName(this)))
         .setCancelable(true)
         .setPositiveButton(R.string.btn_yes, (dialog, which) -> confirmDeleteTrack(track, dialog, which))
         .setNegativeButton(R.string.btn_no, (dialog, which) -> dismissDeleteDialog(dialog, which));

      AlertDialog dialog = confirmAGD.create();
      dialog.setTitle(R.string.title_please_confirm);

      dialog.show();
   }

   private void confirmDeleteTrack(Track track, final DialogInterface dialog, int whichButton) {
      // Deletes the one track and then reloads the list.
      TrackManager.instance.deleteTrack(this, track);
      // Run in background
      reloadTracks();
   }

   private static void dismissDeleteDialog(DialogInterface dialog, int whichButton) {
      dialog.cancel();
   }

   private void exportTrack(Track track) {
      TrackDialogs.saveTrackAs(this, track);
   }

   private void renameTrackDialog(final Track track) {
      // The dialog view is prefilled with the current display name.
      View view = getLayoutInflater()
         .inflate(R.layout.track_name_dialog, (ViewGroup) findViewById(R.id.layout_root));

      final EditText name = (EditText) view.findViewById(R.id.track_name);
      name.setText(track.getName(this));

      AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
      builder.setView(view);
      builder.setCancelable(true);
      builder.setPositiveButton(R.string.btn_ok, (dialog, whichButton) -> renameTrack(name, track, dialog, whichButton));
      builder.setNegativeButton(R.string.btn_cancel, (dialog, whichButton) -> dismissRenameDialog(dialog, whichButton));

      AlertDialog dialog = builder.create();
      name.setFocusable(true);
      name.requestFocus();
      // Every time the field gains focus, the keyboard is requested to be always visible; the same
      // is done once more after show below.
      name.setOnFocusChangeListener((view1, hasFocus) -> showSoftInputOnFocus(dialog, view1, hasFocus));
      dialog.setTitle(getString(R.string.title_rename_track));
      dialog.show();

      Window window = dialog.getWindow();
      if (window != null) {
         window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
      }
   }

   private static void showSoftInputOnFocus(AlertDialog dialog, View view, boolean hasFocus) {
      if (hasFocus) {
         Window window = dialog.getWindow();
         if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
         }
      }
   }

   private void renameTrack(EditText name, Track track,
      DialogInterface dialog, int whichButton) {
      final String newName = name.getText().toString();
      // Empty names and names equal to the raw name field are ignored, and the dialog stays open
      // in that case.
      if (!TextUtils.isEmpty(newName) && !newName.equals(track.name)) {
         track.name = newName;

         // The new name is written to the track's own database and the tracks version is bumped;
         // close runs in finally, but with no catch an error from open or write still propagates.
         TrackDatabase trackDb = new TrackDatabase(track.getFile());
         try {
            trackDb.openDatabase();
            trackDb.writeTrackInfo(track);
            TrackManager.instance.updateTracksVersion();
         } finally {
            trackDb.close();
         }

         // The dialog is cancelled only after a successful write.
         dialog.cancel();

         // Run in background
         reloadTracks();

         // A backup upload of the changed track file is queued with its track-data MIME type.
         DriveBackupWorkers.enqueueUploadFile(AppContext.instance.context, track.getFile(), "application/vnd.com.sylatra.track-data");
      }
   }

   private static void dismissRenameDialog(DialogInterface dialog, int whichButton) {
      dialog.cancel();
   }

   private void resumeTracking(Track track) {
      // Follows the same permission, location and finish sequence as starting, but uses request
      // code 54, so the resume after a later grant is done on selectedTrack.
      String[] permissions = new String[] {
         "android.permission.ACCESS_FINE_LOCATION"
      };
      if (EasyPermissions.hasPermissions(TrackingActivity.this, permissions)) {
         if (TrackDialogs.ensureLocationEnabled(TrackingActivity.this)) {
            TrackManager.instance.resumeTrack(TrackingActivity.this, track);
            Toast.makeText(TrackingActivity.this, R.string.toast_tracking_started, Toast.LENGTH_SHORT).show();

            // Notify parent that track was started
            setResult(RESULT_OK);
            finish();
         }
      } else {
         // Ask for permission
         EasyPermissions.requestPermissions(TrackingActivity.this,
            getString(R.string.tracking_location_permission_rationale), 54, permissions);
      }
   }

   @Override
   public void onDataChanged(Track track, TrackPoint event) {
      // Each new data point redraws the recording row on the UI thread.
      runOnUiThread(TrackingActivity.this::updateCurrentTrackView);
   }

   @Override
   public void onPermissionsGranted(int requestCode, List perms) {
      // Repeats the action whose permission request just succeeded: 44 starts a new track, 54
      // resumes the remembered selectedTrack. Both stop early if location services are off.
      switch (requestCode) {
         case 44: {
            if (TrackDialogs.ensureLocationEnabled(TrackingActivity.this)) {
               if (TrackManager.instance.startTracking(TrackingActivity.this)) {
                  ActivityUtils.showToastResId(TrackingActivity.this, R.string.toast_tracking_started, Toast.LENGTH_SHORT);

                  // Notify parent that track was started
                  setResult(RESULT_OK);
                  finish();
               }
            }
            break;
         }
         case 54: {
            if (TrackDialogs.ensureLocationEnabled(TrackingActivity.this)) {
               TrackManager.instance.resumeTrack(TrackingActivity.this, selectedTrack);
               ActivityUtils.showToastResId(TrackingActivity.this, R.string.toast_tracking_started, Toast.LENGTH_SHORT);

               // Notify parent that track was started
               setResult(RESULT_OK);
               finish();
            }
            break;
         }
      }
   }

   @Override
   public void onPermissionsDenied(int requestCode, List perms) {
      // A denial for either tracking request shows the location rationale with a way to settings;
      // other request codes go to the base class.
      switch (requestCode) {
         case 44:
         case 54: {
            showSettingsRationale(getString(R.string.tracking_location_permission_rationale));
            break;
         }
         default: {
            super.onPermissionsDenied(requestCode, perms);
         }
      }
   }
}
