/*
 * Shows the picture of a map being edited, draws its anchor points at their planar picture
 * coordinates, and selects points by tap. The picture is always loaded at zoom 0 and centered,
 * whatever the caller asks for. Marker textures are built lazily during overlay drawing and
 * dropped when a new GL surface is created. Position changes ask the owning activity to schedule a
 * thumbnail update.
 */
package com.sylatra;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.veltazo.Texture;
import com.veltazo.TileSource;

import javax.microedition.khronos.opengles.GL11;

public class MapEditPictureView extends MapPictureView {

	protected MapEditActivity activity;
	private MapEditPictureMarker redMarker;
	private MapEditPictureMarker blueMarker;
	private MapEditPictureMarker grayMarker;
	private MapEditPictureMarker crossMarker;
	/**
	 * Picture coordinates of the other view's center, or null; the same object is reused across
	 * updates.
	 */
	private MapInfo.MapPoint otherViewCenter;

	public MapEditPictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void setAutoZoom(boolean autoZoom)
	{
		// autoZoom is used only to show or hide the container; zoom is never changed here.
		if (autoZoom)
			container.setVisibility(View.VISIBLE);
		else
			container.setVisibility(View.GONE);
	}

	@Override
	protected void drawOverlays(GL11 gl, int level) {
		super.drawOverlays(gl, level);
		// With no map loaded there are no points to draw, so only the superclass overlays appear.
		if(map == null)
			return;
		
		// Textures need a live GL context, so they are built on the first draw after each surface
		// creation.
		if (redMarker == null) 
			redMarker = new MapEditPictureMarker(gl, ResourcesCompat.getDrawable(getResources(), R.drawable.ic_marker_target_red, null));
		if (blueMarker == null) 
			blueMarker = new MapEditPictureMarker(gl, ResourcesCompat.getDrawable(getResources(), R.drawable.ic_marker_target_blue, null));
		if (grayMarker == null) 
			grayMarker = new MapEditPictureMarker(gl, ResourcesCompat.getDrawable(getResources(), R.drawable.ic_marker_target_gray, null));
		if (crossMarker == null) 
			crossMarker = new MapEditPictureMarker(gl, ResourcesCompat.getDrawable(getResources(), R.drawable.ic_marker_cross, null));

		if (otherViewCenter != null) {
			int px = (int) tileScreenX(otherViewCenter.x);
			int py = (int) tileScreenY(otherViewCenter.y);

			crossMarker.draw(px, py);
		}
		for (AnchorPoint pt : map.getPoints()) {
			// Points that are not local are shown only when the activity's showAll flag is set.
			if (!(pt.local || activity.showAll))
				continue;
			// Anchor points already carry picture coordinates, so no geographic conversion is
			// needed here.
			int px = (int) tileScreenX(pt.planarX);
			int py = (int) tileScreenY(pt.planarY);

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
		if (activity != null)
			activity.scheduleThumbnailUpdate();
	}
	
	@Override
	public void setTileSource(TileSource loader, float zoom, float cx, float cy) {
		// The requested zoom and center are ignored: the picture always opens at zoom 0, centered
		// on half its width and height.
		super.setTileSource(loader, 0, loader.width/2f, loader.height/2f);
	}

	
	@Override
	public int getMarginBottom() {
		// Each margin is half the view in that direction, for example 400 for an 800-pixel-high
		// view.
		return viewHeight / 2;
	}

	@Override
	public int getMarginLeft() {
		return viewWidth / 2;
	}

	@Override
	public int getMarginRight() {
		return viewWidth / 2;
	}

	@Override
	public int getMarginTop() {
		return viewHeight / 2;
	}

	@Override
	public void onGlSurfaceChanged(int w, int h) {
		super.onGlSurfaceChanged(w, h);
	}

	@Override
	public boolean onGlSurfaceCreated(GL11 gl) {
		// A new GL context makes the old textures invalid, so they are rebuilt on the next draw.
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
		// The tap is converted to picture coordinates and compared with each visible point's
		// planarX and planarY.
		int cx = (int) screenToWorldX(evt.getX());
		int cy = (int) screenToWorldY(evt.getY());
		AnchorPoint selp = null;
		double selDist = 0;
		for (AnchorPoint pt : map.getPoints()) {
			if (!(pt.local || activity.showAll))
				continue;
			double px = pt.planarX;
			double py = pt.planarY;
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
			// A miss clears the selection; a tap near the cross scrolls the view so the cross ends
			// up centered.
			activity.setSelectedPoint(null);
			
			if (otherViewCenter != null) {
				double px = otherViewCenter.x;
				double py = otherViewCenter.y;
				double distSq = (px - cx) * (px - cx) + (py - cy) * (py - cy);
				
				if (Math.sqrt(distSq) * zoom < DisplayUtil.getDensity(getContext()) * 32) {

					int mx = (int) tileScreenX(otherViewCenter.x);
					int my = (int) tileScreenY(otherViewCenter.y);

					// The scroll position moves by the cross's offset from the view center.
					animateScrollTo(scrollX + (mx - viewWidth / 2f), scrollY + (my - viewHeight / 2f));
				}	
			}
		}
		return true;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	
	protected void setOtherViewCenter(Location location) {
		if (location != null) {
			if (otherViewCenter == null)
				otherViewCenter = new MapInfo.MapPoint(0, 0);
			// The location is mapped into this picture's coordinates through the current map.
			map.findNearest(location.getLatitude(), location.getLongitude(), otherViewCenter);
		} else {
			otherViewCenter = null;
		}
		redraw();
	}

	/**
	 * The argument is not used; the new selection shows on the redraw because drawing asks the
	 * activity for it.
	 */
	public void setSelectedPoint(AnchorPoint activePoint) {
		redraw();
	}
	
	class MapEditPictureMarker extends Texture {
		MapEditPictureMarker(GL11 gl, Drawable drawable) {
			super(gl, drawable);
		}

		@Override
		public void draw(int cx, int cy) {
			this.offsetX = cx;
			this.offsetY = cy;
			// The marker is centered horizontally; the y value is viewHeight minus the marker's
			// top edge, so cy 300, height 40 and viewHeight 800 give 520.
			super.draw(cx - width / 2, viewHeight - (offsetY - height / 2));
		}
	}
}
