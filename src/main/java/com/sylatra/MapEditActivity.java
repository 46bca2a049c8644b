/*
 * Lets the user place, move, delete and undo anchor points that tie a position on a picture map to
 * a geographic position, by centering a picture view and an online map on the same spot. The
 * online map is the Google-backed view when Play services exist and the chosen type is a Google
 * type, otherwise the plain online view. onCreate resolves the map from the intent id or the
 * active map, wires views and buttons, and finishes at once if neither yields a map. Each edit
 * changes the map's point list, pushes an UndoEntry, marks the map unsaved and refreshes the
 * views. Two main-looper handlers coalesce work: syncHandler copies one view's center into the
 * other, and updateHandler retries thumbnail capture until the thumbnail has a size.
 */
package com.sylatra;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;

public class MapEditActivity extends BaseActivity {

  private final static String TAG = "MapEditActivity";

  /**
   * One reversible edit. newAnchor null means a deletion, with oldAnchor a copy of the removed
   * point. oldAnchor null means an addition, with newAnchor the added point. Both set means a
   * move, where newAnchor is the live point and oldAnchor a copy of its earlier state.
   */
  static class UndoEntry {
    AnchorPoint newAnchor;
    AnchorPoint oldAnchor;
  }

  /**
   * Toggled by the all_anchors menu item, after which the views are refreshed.
   */
  protected boolean showAll = false;
  
	/**
	 * Set by each add, move, delete and undo; cleared only by a successful saveMap, so a failed
	 * save is retried on the next save or pause.
	 */
	protected boolean unsaved;
	private MapInfo editMap;
	private AnchorPoint selectedPoint;
	private Button addButton;
	private Button updateButton;
	private Button deleteButton;
  private ImageView thumbView;

  private MapEditPictureView pictureView;
  private MapEditOnlineView onlineView;
  private MapEditView googleView;
  private MapEmptyView emptyView;

  /**
   * Starts as emptyView and becomes pictureView once a map is loaded; the switcher flips it
   * between pictureView and activeMapView().
   */
  private MapView activeView; // currently active view
	
  private MapEditSwitcherLayout	switcherLayout;
  private View switcherView;

  private LocationTracker locationTracker;
	private LocationListener locationListener;

  /*
   * Set to true once the user switched to the online map. Adding anchors is blocked until then unless the screen is split.
   */
  private boolean checkedGoogleMap = false;
  
  /*
   * True to split picture and online maps in two views on screen
   */
  private boolean splitScreen = false;

  /*
   * Stack of undo items
   */
  private final ArrayList undoStack = new ArrayList();

  /**
   * Retries the thumbnail capture while the thumbnail view is not laid out yet
   */
  private final Handler updateHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
    @Override
    public boolean handleMessage(Message m) {
      // update thumbnail
      if (activeView == pictureView) {
        // Only while the picture is in front does the hidden map supply the thumbnail; after a
        // switch to the map, a pending retry captures nothing.
        captureThumbnail(activeMapView());
      }
      return true;
    }
  });

  /**
   * For synchronization of views scheduling by this handler
   */
  private final Handler syncHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
      // Nothing is synced before a map is loaded.
      if (editMap != null) {
        // Message 1 hands the active map's center to the picture view; any other message hands the
        // picture's center to whichever map view is in use.
        if (msg.what == 1) {
          // update picture
          pictureView.setOtherViewCenter(activeMapView().getCenter());
        } else {
          if (googleView != null && OnlineMapSource.isGoogleMapType(OnlineMapSource.INSTANCE.getCurrentId())) {
            googleView.setOtherViewCenter(pictureView.getCenter());
          } else {
            onlineView.setOtherViewCenter(pictureView.getCenter());
          }
        }
      }
      return true;
    }
  });

  /**
   * Pushes selectedPoint into the picture and the map view in use, then recaptures the thumbnail
   * from whichever of the two is behind the other.
   */
  private void refreshSelection() {
    pictureView.setSelectedPoint(selectedPoint);
    if (googleView != null && OnlineMapSource.isGoogleMapType(OnlineMapSource.INSTANCE.getCurrentId())) {
      googleView.setSelectedPoint(selectedPoint);
    } else {
      onlineView.setSelectedPoint(selectedPoint);
    }
    if (activeView == pictureView) {
      captureThumbnail(activeMapView());
    } else {
      captureThumbnail(pictureView);
    }
  }

  /**
   * The title shows the map name and the subtitle a pluralized anchor count, or a no-map label
   * with an empty subtitle.
   */
  private void updateStatus() {
		String name = null;
		String descr = "";
		
		if (editMap == null) {
			name = getResources().getString(R.string.lbl_no_map_selected);
		} else {
			name = editMap.getName();
			int count = editMap.getPointCount();
      descr = AppContext.INSTANCE.plurals.getQuantityString(R.plurals.lbl_n_anchors_added, count, count);
		}
		
    ActivityUtils.setActivityTitle(this, name);
    ActivityUtils.setTitleText(this, descr);

    // Dropping pending sync messages before sending both avoids duplicates. Messages 1 and 2 then
    // run in that order on the main looper, so the picture first gets the map's center and then
    // the map gets the picture's.
    syncHandler.removeMessages(1);
    syncHandler.removeMessages(2);
    syncHandler.sendEmptyMessage(1);
    syncHandler.sendEmptyMessage(2);
  }

	/**
	 * Add anchor to map and update status
	 * @param geo
	 */
	private void addAnchor(AnchorPoint geo) {
		// Marking the point local makes it count in the duplicate check and lets it be updated or
		// deleted once selected.
		geo.local = true;
		this.editMap.getPoints().add(geo);
    refreshSelection();

 		// The undo entry holds the same object that was added, so undo removes it from the list
 		// again.
 		UndoEntry undo = new UndoEntry();
		undo.oldAnchor = null;
		undo.newAnchor = geo;
		undoStack.add(undo);
		
		updateStatus();
		unsaved = true;
    Toast.makeText(getApplicationContext(), getString(R.string.toast_anchor_added), Toast.LENGTH_SHORT).show();
	}

  /**
   * The Google view is returned only when it exists and the current online type is a Google type;
   * every other case falls back to onlineView, and the same test recurs throughout the class.
   */
  private EditMapView activeMapView() {
    if (googleView != null && OnlineMapSource.isGoogleMapType(OnlineMapSource.INSTANCE.getCurrentId())) {
      return this.googleView;
    } else {
      return this.onlineView;
    }
  }

  private void refreshActive() {
    captureThumbnail(activeView);
  }

  private void captureThumbnail(MapView view) {
    final int thumbWidth = thumbView.getWidth();
    final int thumbHeight = thumbView.getHeight();
    MapEditActivity activity;
    // Until the thumbnail view is laid out its size is 0, so the capture is re-posted after 100 ms
    // through updateHandler; any pending retry is removed first so only one is queued.
    if (thumbWidth == 0 || thumbHeight == 0) {
      updateHandler.removeMessages(1);
      updateHandler.sendEmptyMessageDelayed(1, 100);
      return;
    }
    // Crops a thumbnail-sized region centered in the source view: a 1080x1920 view and a 200x200
    // thumbnail give dx 440 and dy 860.
    final int dx = (view.getView().getWidth() - thumbWidth) / 2;
    final int dy = (view.getView().getHeight() - thumbHeight) / 2;
    activity = this;
    // The tile arrives through a callback, which overlays the reticle and shows the bitmap.
    view.loadTile(dx, dy, thumbWidth, thumbHeight, 0, bitmap -> activity.drawReticle(thumbWidth, thumbHeight, bitmap));
  }

  /**
   * Draws straight into the supplied bitmap, which Canvas requires to be mutable; a null bitmap
   * leaves the previous thumbnail in place.
   */
  private void drawReticle(int thumbWidth, int thumbHeight, Bitmap bitmap) {
    if (bitmap == null) return;
    Canvas canvas = new Canvas(bitmap);
    
    Drawable d = Preconditions.requireNonNull(ContextCompat.getDrawable(this, R.drawable.reticle));
    
    int rw = d.getIntrinsicWidth();
    int rh = d.getIntrinsicHeight();
    // Centers the drawable at its intrinsic size: a 48 px reticle on a 200 px thumbnail lands at
    // 76..124.
    int rx = (thumbWidth - rw) / 2; 
    int ry = (thumbHeight - rh) / 2;
    d.setBounds(rx, ry, rx + rw, ry + rh);
    d.draw(canvas);
    thumbView.setImageBitmap(bitmap);
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    SylatraLog.logScreenCreate(TAG);

    super.onCreate(savedInstanceState);
    
    MapRepository mapRepository = MapRepository.INSTANCE;
    mapRepository.refreshMapStorage();

    // get intent-passed map to edit
    String mapId = getIntent().getStringExtra("id");
    // An id extra takes precedence; if it is missing or unknown, the repository's active map is
    // used instead.
    if (mapId != null) {
      this.editMap = mapRepository.getMyMaps().findById(mapId);
    }
    // or choose active map otherwise
    if (this.editMap == null) {
      mapId = mapRepository.getActiveMap();
      this.editMap = mapRepository.getMyMaps().findById(mapId);
    }

  	if (this.editMap != null) {
      try {
        // A failure to load points is reported but not fatal, and the activity still opens.
        this.editMap.ensurePoints();
      } catch (ServerException e) {
        SylatraLog.logErrorWithThrowable(TAG, "failed to ensure points", e);
        Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
      }
    }

    View mainView = getLayoutInflater().inflate(R.layout.map_editor, null);

    MapEditActivity activity;
    activity = this;

    thumbView = mainView.findViewById(R.id.thumb);
    switcherView = mainView.findViewById(R.id.switcher);
    switcherView.setOnClickListener(v -> activity.onSwitcherClick(v));
    // splitScreen is still false here, so the switcher starts visible; setSplitScreen near the end
    // of onCreate adjusts it.
    switcherView.setVisibility(splitScreen ? View.GONE : View.VISIBLE);

    // emptyView stays in front until a map is confirmed.
    activeView = emptyView = mainView.findViewById(R.id.emptyview);

    // prepare picture map
    pictureView = (MapEditPictureView) mainView.findViewById(R.id.pictureview);
    pictureView.container = mainView.findViewById(R.id.pictureviewholder);
    pictureView.activity = this;

    // prepare online map
    onlineView = (MapEditOnlineView) mainView.findViewById(R.id.onlineview);
    onlineView.container = mainView.findViewById(R.id.onlineviewholder);
    onlineView.activity = this;

    // prepare google map
    AppContext appState = AppContext.INSTANCE;
    // Without Play services googleView stays null, and every Google branch in the class falls
    // through to onlineView.
    if (appState.checkPlayServices()) {

      v3.e_2.b(this, v3.e_2.a_2.LEGACY, (renderer) -> {
        SylatraLog.logInfo(TAG, "map renderer version: " + renderer);
      });

      GoogleMapOptions options = new GoogleMapOptions();

      // create map view
      googleView = new MapEditView(this, options);
      googleView.activity = this;
      googleView.container = mainView.findViewById(R.id.googleviewholder);
      googleView.container.addView(googleView);
      googleView.b(savedInstanceState);

      googleView.initMap();
    }
    
    // set map type to last used
    SharedPreferences prefs = appState.getPrefs();
    // Only the view that activeMapView() will return gets auto zoom; the other has it switched
    // off.
    OnlineMapSource.INSTANCE.setMapType(prefs.getInt("online_map_type", OnlineMapSource.getDefaultMapId()));
    if (googleView != null && OnlineMapSource.isGoogleMapType(OnlineMapSource.INSTANCE.getCurrentId())) {
      googleView.setAutoZoom(true);
      onlineView.setAutoZoom(false);
    } else {
      if (googleView != null) googleView.setAutoZoom(false);
      onlineView.setAutoZoom(true);
    }


    switcherLayout = (MapEditSwitcherLayout)mainView.findViewById(R.id.combinedholder);

    // prepare add button
    addButton = (Button)mainView.findViewById(R.id.add_anchor);
    addButton.setOnClickListener(v -> activity.onAddAnchorClick(v));

    // prepare update button
    updateButton = (Button)mainView.findViewById(R.id.update_anchor);
    updateButton.setOnClickListener(v -> activity.onUpdateAnchorClick(v));
    updateButton.setVisibility(View.GONE);

    // prepare delete button
    deleteButton = (Button)mainView.findViewById(R.id.delete_anchor);
    deleteButton.setOnClickListener(v -> activity.onDeleteAnchorClick(v));
    deleteButton.setVisibility(View.GONE);

    // validate map object
    if (this.editMap == null) {
      // no map to edit
      finish();
      return;
    }
    
    emptyView.setVisibility(View.GONE);
    
    // set main view
    activeView = pictureView;
    setContentView(mainView);

    ActivityUtils.ignoreActivity(this);
    
    // create location listener
    locationListener = new EmptyLocationListener() {
      @Override
      public void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        // Redraws whichever view is in front on each location fix.
        activeView.invalidate();
      }
    };
    
    // initialize location tracking
    locationTracker = new LocationTracker(this);
    // Seeds the shared current location from the last known fix before updates start in onResume.
    AppState.INSTANCE.updateCurLocation(locationTracker.getLastLocation());
    updateStatus();
    
    // The help dialog appears only for a map with no anchors.
    if (this.editMap.getPointCount() == 0) {
      showMapHelp();
    }

    // initialize split screen mode
    int split = prefs.getInt("split", -1);
    // -1 means no stored choice: large and extra-large screens start split, and others stay
    // unsplit. setSplitScreen stores a choice only when it changes the mode, so an unsplit default
    // is never written.
    if (split == -1) {
      // default mode, depends on device size
      int r = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
      if (r >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
        setSplitScreen(true);
      }
    } else {
      setSplitScreen(split == 1);
    }

    // a delayed update
    mainView.postDelayed(() -> activity.refreshThumbnail(), 500);
    
  }

  @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.map_edit_menu, menu);
		return true;
	}

	@Override
	public void onDestroy() {
    SylatraLog.logScreenDestroy(TAG);
    super.onDestroy();
    if (googleView != null) {
      googleView.c();
    }
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
      if (googleView != null) {
        googleView.d();
      }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
    case R.id.all_anchors:
      // XOR with true flips the flag.
      showAll ^= true;
      refreshSelection();
      return true;
		case R.id.undo:
			// undo last anchor change
			int count = undoStack.size();
			// Undo pops only the newest entry. A deleted point comes back as its stored copy, and
			// a move is reverted in place by copying the old state back into the live point.
			if (count - 1 >= 0) {
				// something to undo
				UndoEntry undo = (UndoEntry)undoStack.get(count - 1);
				if (undo.oldAnchor == null && undo.newAnchor != null) {
					// removing anchor
					this.editMap.getPoints().remove(undo.newAnchor);
				} else if (undo.oldAnchor != null && undo.newAnchor == null) {
					// adding anchor
	  			this.editMap.getPoints().add(undo.oldAnchor);
				} else if (undo.oldAnchor != null && undo.newAnchor != null) {
					// changing anchor
					undo.newAnchor.copyFrom(undo.oldAnchor);
				}
				
				// remove undo item
				undoStack.remove(count - 1);
				
				// setSelectedPoint(null) returns early when nothing is selected, so in that case
				// the views are refreshed directly; otherwise clearing the selection updates them.
				if (selectedPoint == null) {
					refreshSelection();
				} else {
					setSelectedPoint(null);
				}

				// push unsaved flag
				unsaved = true;

				// update status
				updateStatus();
			}
			return true;
		case R.id.save:
			// save map if needed
			saveMap();
			return true;

		case R.id.map_type:
			// ask map type
			chooseMapType();
			return true;
		case R.id.locate_me:
			locateUser();
			return true;
		case R.id.split_screen:
			setSplitScreen(!splitScreen);
			return true;
		case R.id.help:
			ActivityUtils.openHelpPage(this, "editmap.htm");
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onPause() {
    if (googleView != null) {
      googleView.e();
    }
		// Saving on every pause writes edits whenever the activity leaves the foreground; location
		// updates stop here and restart in onResume.
		saveMap();
		locationTracker.removeLocationUpdates(locationListener);
		super.onPause();
	}

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.undo);
    if (item != null) {
      // Undo is enabled only while the stack holds entries.
      item.setEnabled(!undoStack.isEmpty());
    }
    item = menu.findItem(R.id.all_anchors);
    if (item != null) {
      item.setVisible(false);
    }
    return true;
  }

  @Override
	public void onResume() {
		super.onResume();

		// request location updates
		locationTracker.requestBestLocationUpdates(0, 0, locationListener);

    if (googleView != null) {
      googleView.f();
    }
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
    if (googleView != null) {
      googleView.g(outState);
    }
	}

	@Override
	public void onStart() {
    SylatraLog.logInfo(TAG, "onStart");
		super.onStart();
    // The maps are bound to the views on every start, so the map view in use matches the online
    // type current at that moment.
    pictureView.setMap(editMap);
    activeMapView().setEditMap(editMap);
    activeMapView().setMap(OnlineMapSource.INSTANCE);
    if (googleView != null) {
      googleView.h();
    }
	}

	@Override
	public void onStop() {
    SylatraLog.logInfo(TAG, "onStop");
		super.onStop();
    if (googleView != null) {
      googleView.i();
    }
	}
	

	/**
	 * Applies the type picked in the dialog, moves auto zoom to the view that now serves as
	 * activeMapView(), and binds the edit map and source to it, since switching between Google and
	 * non-Google types changes which view that is.
	 */
	private void onMapTypeChanged(OnlineMapSource.MapType type) {
    OnlineMapSource.INSTANCE.setMapType(type.id);

    if (googleView != null && OnlineMapSource.isGoogleMapType(OnlineMapSource.INSTANCE.getCurrentId())) {
      googleView.setAutoZoom(true);
      onlineView.setAutoZoom(false);
    } else {
    if (googleView != null) {
      googleView.setAutoZoom(false);
    }
      onlineView.setAutoZoom(true);
    }

    EditMapView view = activeMapView();
    view.setEditMap(editMap);
    view.setMap(OnlineMapSource.INSTANCE);
	}
	
	/**
	 * Locate currently to center on it
	 */
	private void locateUser() {
    activeView.hasLocation();
	}
	
	/**
	 * Ask map type from dialog
	 */
	private void chooseMapType() {
    MapEditActivity activity;
    activity = this;

    OnlineMapModeDialog.showMapTypes(this, null, false, false, options -> activity.onMapTypeChanged(options));
	}
	
	/**
	 * Save modified map
	 */
	private void saveMap() {
		if (editMap != null && unsaved) {
			// save my map state
      setResult(Activity.RESULT_OK);
			try {
        // unsaved is cleared only after save succeeds, and the backup upload is queued only for a
        // saved map.
        editMap.refreshPoints();
        editMap.save();
				unsaved = false;
        Toast.makeText(getApplicationContext(), getString(R.string.toast_map_saved), Toast.LENGTH_LONG).show();

        DriveBackupWorkers.enqueueUploadFiles(this, editMap);
			} catch (Exception e) {
        Toast.makeText(getApplicationContext(), getString(R.string.toast_map_save_failure), Toast.LENGTH_LONG).show();
        SylatraLog.logErrorWithThrowable(TAG, "failed to save map", e);
			}
		}
	}

	/**
	 * @return Selected point in edited map or null
	 */
	public AnchorPoint getSelectedPoint() {
		return this.selectedPoint;
	}
	
  /** Schedule update of the picture view center */
	protected void scheduleCenterUpdate() {
    // Removing both message kinds makes the latest request win, so a pending sync in the opposite
    // direction is dropped.
    syncHandler.removeMessages(1);
    syncHandler.removeMessages(2);
    syncHandler.sendEmptyMessage(1);
	}

  /** Schedule update of the online map view center */
  protected void scheduleThumbnailUpdate() {
    syncHandler.removeMessages(1);
    syncHandler.removeMessages(2);
    syncHandler.sendEmptyMessage(2);
  }

  public void setSelectedPoint(AnchorPoint point) {
		// Reselecting the same point does nothing; this also makes null to null skip all
		// refreshing.
		if (selectedPoint == point) {
			return;
		}
		
		// save new point
		this.selectedPoint = point; 
    // Only local points can be updated or deleted; a remote point or no selection shows the add
    // button instead.
    if (point != null && point.local) {
      addButton.setVisibility(View.GONE);
      updateButton.setVisibility(View.VISIBLE);
      deleteButton.setVisibility(View.VISIBLE);

      // move selected anchor to the end of the list
      this.editMap.getPoints().remove(selectedPoint);
      this.editMap.getPoints().add(selectedPoint);
    } else {
      addButton.setVisibility(View.VISIBLE);
      updateButton.setVisibility(View.GONE);
      deleteButton.setVisibility(View.GONE);
    }

    pictureView.setSelectedPoint(selectedPoint);
    if (googleView != null && OnlineMapSource.isGoogleMapType(OnlineMapSource.INSTANCE.getCurrentId())) {
      googleView.setSelectedPoint(selectedPoint);
    } else {
      onlineView.setSelectedPoint(selectedPoint);
    }

    if (selectedPoint != null) {
      // adjust view center
      Location loc = new Location("");
      loc.setLatitude(selectedPoint.lat);
      loc.setLongitude(selectedPoint.lon);
      // The view behind the front one is positioned on the point and supplies the thumbnail, and
      // the front view is then asked whether the point is on screen.
      if (activeView == pictureView) {
        activeMapView().isWithinView(loc);
        captureThumbnail(activeMapView());
        pictureView.isOnScreen(loc);
      } else {
        pictureView.isWithinView(loc);
        captureThumbnail(pictureView);
        activeMapView().isOnScreen(loc);
      }
    } else {
      if (activeView == pictureView) {
        captureThumbnail(activeMapView());
      } else {
        captureThumbnail(pictureView);
      }
    }
	}


	private void setSplitScreen(boolean isSplit) {
		if (this.splitScreen == isSplit) {
			return; // nothing to do
		}

    // The mode is persisted as 1 or 0, the values the split preference read in onCreate expects.
    // The switcher is hidden in split mode, where both views share the screen.
    AppContext.INSTANCE.getPrefs().edit().putInt("split", isSplit ? 1 : 0).apply();

		this.splitScreen = isSplit;
		this.switcherView.setVisibility(isSplit ? View.GONE : View.VISIBLE);
		this.switcherLayout.setSplitted(isSplit);
	}

	private void onAddAnchorClick(View v) {
		addAnchorAtCenter();
	}

	private void onUpdateAnchorClick(View v) {
		moveSelectedAnchor();
	}

	private void addAnchorAtCenter() {
		// get center in picture view coordinates
		if (editMap == null) {
			return;
		}

		// check google map was used prior to adding anchors
		if (!this.checkedGoogleMap && !this.splitScreen) {
      AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
      builder.setMessage(R.string.message_you_did_not_check_google_map_for_correct_anchor_position)
				.setCancelable(true)
        .setPositiveButton(R.string.btn_ok, (dialog, id) -> cancelGoogleCheckDialog(dialog, id));
			AlertDialog alert = builder.create();
      alert.setTitle(getString(R.string.title_ooops_));
			alert.show();
			return;
		}
		
		// position on picture
		final AnchorPoint geo = new AnchorPoint();
    geo.local = true;
    geo.userId = AppState.INSTANCE.getUserIdNumber();
		// The anchor pairs the picture view's center with the center of the map view in use; if
		// that map has no center, nothing is added.
		geo.planarX = this.pictureView.getCenterX();
		geo.planarY = this.pictureView.getCenterY();
		
		Location src = activeMapView().getCenter();
		if (src == null) {
      Toast.makeText(getApplicationContext(), getString(R.string.error_failed_to_update_location), Toast.LENGTH_SHORT).show();
			return;
		}
		// position on globe
		geo.lat = src.getLatitude();
		geo.lon = src.getLongitude();
		
		// check if anchor already exists
		for (AnchorPoint p : (Iterable<AnchorPoint>) this.editMap.getPoints()) {
			// Only local anchors are compared, with exact equality. A match in picture
			// coordinates, geographic coordinates or both picks one of three messages and stops
			// the add.
			if (p.local) {
				boolean similarloc = (p.planarX == geo.planarX && p.planarY == geo.planarY);
				boolean similargeo = (p.lat == geo.lat && p.lon == geo.lon);
				if (similarloc || similargeo) {
					// not add similar anchors
					String message;
					if (similarloc && !similargeo) {
            message = getString(R.string.message_anchor_with_same_picture_coordinates_already_exists);
					} else if (similargeo && !similarloc) {
            message = getString(R.string.message_anchor_with_same_geographic_coordinates_already_exists);
          } else {
            message = getString(R.string.message_the_same_anchor_already_exists);
          }
          AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
          builder.setMessage(message)
						.setCancelable(true)
            .setPositiveButton(R.string.btn_ok, (dialog, id) -> cancelDuplicateAnchorDialog(dialog, id));
					AlertDialog alert = builder.create();
          alert.setTitle(getString(R.string.title_cannot_add_anchor));
					alert.show();
					return;
				}
			}
		}

			// check anchor overlap
			if (this.editMap.distanceRatio(geo) > 0.25) {
				// very far, ask user first
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
        MapEditActivity activity;
        activity = this;
        // When distanceRatio is above 0.25, Yes adds the anchor through confirmAddAnchor and No
        // only closes the dialog.
        builder.setMessage(R.string.message_this_anchor_seems_a_little_bit_off)
					.setCancelable(true)
          .setPositiveButton(R.string.btn_yes, (dialog, id) -> activity.confirmAddAnchor(geo, dialog, id))
          .setNegativeButton(R.string.btn_no, (dialog, id) -> cancelOffAnchorDialog(dialog, id));
				AlertDialog alert = builder.create();
        alert.setTitle(getString(R.string.title_please_confirm));
				alert.show();
			} else {
				// add immediately
				addAnchor(geo);
			}
	}

  private void confirmAddAnchor(AnchorPoint geo, DialogInterface dialog, int which) {
    addAnchor(geo);
  }

  private static void cancelOffAnchorDialog(DialogInterface dialog, int id) {
    dialog.cancel();
  }

  private static void cancelGoogleCheckDialog(DialogInterface dialog, int id) {
    dialog.cancel();
  }

  private static void cancelDuplicateAnchorDialog(DialogInterface dialog, int id) {
    dialog.cancel();
  }

  private static void cancelNoSelectionDeleteDialog(DialogInterface dialog, int id) {
    dialog.cancel();
  }

  private static void cancelNoSelectionMoveDialog(DialogInterface dialog, int id) {
    dialog.cancel();
  }

  private static void cancelHelpDialog(DialogInterface dialog, int id) {
    dialog.cancel();
  }

  private void onDeleteAnchorClick(View v) {
		deleteSelectedAnchor();
	}


	/**
	 * Delete selected anchor
	 */
	private void deleteSelectedAnchor() {
		if (editMap == null) {
			return; // nothing to delete
		}
		
		if (selectedPoint == null) {
      AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
      builder.setMessage(R.string.message_no_anchors_selected)
				.setCancelable(true)
        .setPositiveButton(R.string.btn_ok, (dialog, id) -> cancelNoSelectionDeleteDialog(dialog, id));
			AlertDialog alert = builder.create();
      alert.setTitle(getString(R.string.title_ooops_));
			alert.show();
			return;
		}
		
		// delete the anchor immediately
		this.editMap.getPoints().remove(selectedPoint);
		
 		// The removed point is copied into the undo entry, so undo re-adds an equal copy rather
 		// than the removed object.
 		UndoEntry undo = new UndoEntry();
		undo.oldAnchor = new AnchorPoint();
		undo.oldAnchor.copyFrom(selectedPoint);
		undo.newAnchor = null;
		undoStack.add(undo);
		
		// Clearing the selection brings back the add button and refreshes the views and thumbnail.
		setSelectedPoint(null);
		updateStatus();
		unsaved = true;
    Toast.makeText(getApplicationContext(), getString(R.string.toast_anchor_deleted), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Move selected anchor to the map center
	 */
	private void moveSelectedAnchor() {
		if (editMap == null) {
			return; // nothing to move
		}
		
		if (selectedPoint == null) {
      AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
      builder.setMessage(R.string.message_no_anchors_selected)
				.setCancelable(true)
        .setPositiveButton(R.string.btn_ok, (dialog, id) -> cancelNoSelectionMoveDialog(dialog, id));
			AlertDialog alert = builder.create();
      alert.setTitle(getString(R.string.title_ooops_));
			alert.show();
			return;
		}
	
	  // save undo item
 		UndoEntry undo = new UndoEntry();
		// The old state is copied before any field changes. If the map has no center, the method
		// returns before the entry is pushed, so nothing is moved or recorded.
		undo.oldAnchor = new AnchorPoint();
		undo.oldAnchor.copyFrom(selectedPoint);
		
		Location src = activeMapView().getCenter();
		// Without an online map center nothing is moved.
		if (src == null) {
      Toast.makeText(getApplicationContext(), getString(R.string.error_failed_to_update_location), Toast.LENGTH_SHORT).show();
			return;
		}
		// moving selected anchor
		// position on picture
		selectedPoint.planarX = this.pictureView.getCenterX();
		selectedPoint.planarY = this.pictureView.getCenterY();
		
		// position on map
		selectedPoint.lat = src.getLatitude();
		selectedPoint.lon = src.getLongitude();
				
    refreshSelection();

    // newAnchor is the live selected point, so undo copies the old state back into it in place.
    undo.newAnchor = selectedPoint;
		undoStack.add(undo);
		unsaved = true;
    Toast.makeText(getApplicationContext(), getString(R.string.toast_anchor_position_changed), Toast.LENGTH_SHORT).show();
	}

  private void showMapHelp() {
    AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
    builder.setMessage(getString(R.string.message_map_creation_help))
      .setCancelable(true)
      .setPositiveButton(R.string.btn_ok, (dialog, id) -> cancelHelpDialog(dialog, id));
    AlertDialog alert = builder.create();
    alert.setTitle(getString(R.string.title_few_tips));
    alert.show();
  }
	
	private void onSwitcherClick(View v) {
		if (activeView == pictureView) {
			switchToGoogleMap();
		} else {
			switchToPictureMap();
		}
	}
	
	/**
	 * Setting checkedGoogleMap unlocks adding anchors outside split mode. The thumbnail is
	 * captured from the picture view before the map comes to the front, so it shows the view being
	 * left.
	 */
	private void switchToGoogleMap() {
		this.checkedGoogleMap = true;
		
		// capture thumbnail of the current view
		refreshActive();

		// switch to it
		switcherLayout.setPrimaryIndex(1);

		activeView = activeMapView();
	}

	private void switchToPictureMap() {
		// capture thumbnail of the current view
		refreshActive();
		
		// switch to it
		switcherLayout.setPrimaryIndex(0);

		activeView = pictureView;
	}

  /**
   * Run by the delayed post in onCreate, when the picture is in front, so the thumbnail comes from
   * the map view.
   */
  private void refreshThumbnail() {
    captureThumbnail(activeMapView());
  }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
    // A result for request code 21 carries name and descr extras, which overwrite the name and
    // description in the map info.
    if (resultCode == Activity.RESULT_OK && requestCode == 21 && data != null) {
      // update edited map properties
      editMap.getInfo().name = data.getStringExtra("name");
      editMap.getInfo().description = data.getStringExtra("descr");
      Toast.makeText(getApplicationContext(), getString(R.string.toast_map_updated), Toast.LENGTH_SHORT).show();
    }
	}

}
