/*
 * Shows an online map in the map editor, draws the map's anchor points and a cross for the other
 * editor view's center, and turns taps into point selection. The view needs both the online map
 * source (setMap) and the map being edited (setEditMap), and it fits the viewport to the anchor
 * points once the GL surface first gets a size. Marker textures are created lazily while overlays
 * are drawn and dropped when a new GL surface is created. The owning activity is told about
 * selection and position changes.
 */
package com.sylatra;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.veltazo.Texture;

import javax.microedition.khronos.opengles.GL11;

public class MapEditOnlineView extends MapPictureView implements EditMapView {

	protected MapEditActivity activity;
	private MapInfo editMap;
	/**
	 * Cleared by the first onGlSurfaceChanged so the automatic fit to the points happens only
	 * once.
	 */
	private boolean needsFit = true;
	private MapEditOnlineMarker redMarker;
	private MapEditOnlineMarker blueMarker;
	private MapEditOnlineMarker grayMarker;
	private MapEditOnlineMarker crossMarker;
	/**
	 * Map coordinates of the other view's center, or null when there is none; the same object is
	 * reused across updates.
	 */
	private MapInfo.MapPoint otherViewCenter;

	public MapEditOnlineView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	private void fitToPoints()
	{
		double vmaxLat = 90;
		double vminLat = -90;
		double vmaxLng = 180;
		double vminLng = -180;

		// The loop starts from the world limits of ±90 latitude and ±180 longitude and folds in
		// each anchor point's latitude and longitude.
		for (AnchorPoint pt : editMap.getPoints()) {
			vmaxLat = Math.min(vmaxLat, pt.lat);
			vminLat = Math.max(vminLat, pt.lat);
			vmaxLng = Math.min(vmaxLng, pt.lon);
			vminLng = Math.max(vminLng, pt.lon);
		}
		// With no anchor points the loop leaves the world limits untouched, so the location read
		// from the stored map file is used instead, and only when one is found.
		if (editMap.getPoints().size() == 0) {
			// no points yet: fall back to the location stored with the map
			Location geo = ExifHelper.readLocation(editMap.getStoragePath());
			if (geo != null)
				isWithinView(geo);
		} else {
			zoomToBox(vmaxLat, vminLat, vmaxLng, vminLng);
		}
	}

	@Override
	protected void drawOverlays(GL11 gl, int level) {
		super.drawOverlays(gl, level);
		if (editMap == null)
			return;
		// Textures need a live GL context, so they are built here on first draw rather than in the
		// constructor.
		if (redMarker == null)
			redMarker = new MapEditOnlineMarker(gl, getResources().getDrawable(R.drawable.ic_marker_target_red));
		if (blueMarker == null)
			blueMarker = new MapEditOnlineMarker(gl, getResources().getDrawable(R.drawable.ic_marker_target_blue));
		if (grayMarker == null)
			grayMarker = new MapEditOnlineMarker(gl, getResources().getDrawable(R.drawable.ic_marker_target_gray));
		if (crossMarker == null)
			crossMarker = new MapEditOnlineMarker(gl, getResources().getDrawable(R.drawable.ic_marker_cross));

		if (otherViewCenter != null) {
			int px = (int) tileScreenX(otherViewCenter.x);
			int py = (int) tileScreenY(otherViewCenter.y);

			crossMarker.draw(px, py);
		}
		// One scratch point is reused for every anchor point, and findNearest overwrites it each
		// time.
		MapInfo.MapPoint pt2 = new MapInfo.MapPoint(0, 0);
		for (AnchorPoint pt : editMap.getPoints()) {
			// Points that are not local are skipped unless the activity's showAll flag is set.
			if (!(pt.local || activity.showAll))
				continue;
			map.findNearest(pt.lat, pt.lon, pt2);
			int px = (int) tileScreenX(pt2.x);
			int py = (int) tileScreenY(pt2.y);

			// Non-local points are gray, the selected local point is blue, and every other local
			// point is red.
			if (!pt.local) {
				grayMarker.draw(px, py);
			} else if (pt == activity.getSelectedPoint()) {
				blueMarker.draw(px, py);
			} else {
				redMarker.draw(px, py);
			}
		}
	}

	@Override
	protected void onLongPressed(MotionEvent evt) {
	}

	@Override
	protected void onPositionChanged() {
		super.onPositionChanged();
		// The activity may not be attached yet, so the update is scheduled only when it is.
		if (activity != null)
			activity.scheduleCenterUpdate();
	}

	@Override
	public void onGlSurfaceChanged(int w, int h) {
		super.onGlSurfaceChanged(w, h);
		if (needsFit) {
			needsFit = false;
			fitToPoints();
		}
	}

	@Override
	public boolean onGlSurfaceCreated(GL11 gl) {
		// A new surface means a new GL context, so the old textures are dropped and drawOverlays
		// rebuilds them on the next frame.
		redMarker = null;
		blueMarker = null;
		grayMarker = null;
		crossMarker = null;
		super.onGlSurfaceCreated(gl);
		return true;
	}


	@Override
	public boolean onSingleTapConfirmed(MotionEvent evt) {
		if (activity == null)
			return true;
		// Points are compared in world coordinates: each one is projected with findNearest, and
		// the nearest is found by squared distance.
		int cx = (int) screenToWorldX(evt.getX());
		int cy = (int) screenToWorldY(evt.getY());
		AnchorPoint selp = null;
		double selDist = 0;
		MapInfo.MapPoint tmp = new MapInfo.MapPoint(0, 0);
		for (AnchorPoint pt : editMap.getPoints()) {
			if (!(pt.local || activity.showAll))
				continue;
			map.findNearest(pt.lat, pt.lon, tmp);
			double px = tmp.x;
			double py = tmp.y;
			double distSq = (px - cx) * (px - cx) + (py - cy) * (py - cy);
			if (selp == null || distSq < selDist) {
				selp = pt;
				selDist = distSq;
			}
		}
		// a tap within 32dp of the nearest point selects it
		if (selp != null && Math.sqrt(selDist) * zoom < DisplayUtil.getDensity(getContext()) * 32) {
			activity.setSelectedPoint(selp);
		} else {
			// A miss clears the selection; if the tap landed within the same radius of the cross,
			// the view scrolls to center on it.
			activity.setSelectedPoint(null);
			
			if (otherViewCenter != null) {
				double px = otherViewCenter.x;
				double py = otherViewCenter.y;
				double distSq = (px - cx) * (px - cx) + (py - cy) * (py - cy);
				
				if (Math.sqrt(distSq) * zoom < DisplayUtil.getDensity(getContext()) * 32) {

					int mx = (int) tileScreenX(otherViewCenter.x);
					int my = (int) tileScreenY(otherViewCenter.y);

					// mx minus half the width is the cross's offset from the view center; adding
					// it to scrollX brings the cross to the middle.
					animateScrollTo(scrollX + (mx - viewWidth / 2f), scrollY + (my - viewHeight / 2f));
				}	
			}
		}
		return true;
	}
	
	
	@Override
	public void setEditMap(MapInfo map) {
		this.editMap = map;
		fitToPoints();
	}

	@Override
	public void setMap(MapInfo map) {
		OnlineMapSource state = OnlineMapSource.INSTANCE;
		// Only the shared online map source is accepted, and it is what gets passed on to the
		// superclass.
		Preconditions.checkArgument(map == state);
		super.setMap(state);
		fitToPoints();
	}

	protected void setOtherViewCenter(Location location) {
		if (location != null) {
			if (otherViewCenter == null)
				otherViewCenter = new MapInfo.MapPoint(0, 0);
			// Converts the latitude and longitude into the current map's coordinates.
			map.findNearest(location.getLatitude(), location.getLongitude(), otherViewCenter);
		} else {
			otherViewCenter = null;
		}
		redraw();
	}

	/**
	 * The argument is not used; the markers read the selection from the activity when they are
	 * redrawn.
	 */
	public void setSelectedPoint(AnchorPoint activePoint) {
		redraw();
	}
	
	class MapEditOnlineMarker extends Texture {
		MapEditOnlineMarker(GL11 gl, Drawable drawable) {
			super(gl, drawable);
		}

		@Override
		public void draw(int cx, int cy) {
			this.offsetX = cx;
			this.offsetY = cy;
			// The marker is centered horizontally, and the y value is counted up from the view's
			// bottom: with viewHeight 800, cy 300 and height 40 the value is 800 − 280 = 520.
			super.draw(cx - width / 2, viewHeight - (offsetY - height / 2));
		}
	}


}
