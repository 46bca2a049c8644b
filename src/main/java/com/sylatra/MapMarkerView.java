/*
 * Draws map-location pins over the GL map rendered by MapPictureView and handles taps on them.
 * setMapMarkers replaces the ClusterDescriptor groups and projects each group's latitude and
 * longitude into its center point. drawOverlays then draws a cluster pin for groups of several
 * maps, a single pin for the others, and a balloon above the selected group. onSingleTapConfirmed
 * either acts on that balloon (zooming to a multi-map group, or opening MapInfoActivity for one
 * map) or hit-tests the pins to choose a new selection. markerGroups, selectedGroup and the
 * inherited balloon are the state these paths share.
 */
package com.sylatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.Iterator;

import javax.microedition.khronos.opengles.GL11;

import com.veltazo.Texture;

public class MapMarkerView extends MapPictureView {
	
	/**
	 * Pin texture for groups holding a single map; created lazily in drawOverlays because it needs
	 * the GL context.
	 */
	private PinMarker pinMarker;
	/**
	 * Pin texture for groups of several maps. It is also used to lift the balloon above any
	 * selected pin.
	 */
	private PinMarker clusterMarker;

    /**
     * Raw list whose elements are always ClusterDescriptor; setMapMarkers replaces it as a whole.
     */
    private ArrayList markerGroups = new ArrayList();
    /**
     * Group whose balloon is shown; null means no balloon is drawn.
     */
    private ClusterDescriptor selectedGroup;

    /**
     * Exists only between onAttachedToWindow and onDetachedFromWindow.
     */
    private ImageLoader thumbLoader;

    public MapMarkerView(Context context) {
        super(context);
    }

    /**
     * Returns the cached balloon when it is anchored to this same group object, or fills
     * balloonLayout and builds a new one. A group of several maps gets a count title, a tap hint
     * and no thumbnail. A single map gets its name, its info text and, when it has a data path, a
     * thumbnail. Returns null until a render context exists.
     */
    private MapPictureView.BalloonOverlay showInfoBubble(ClusterDescriptor group) {
        if (renderContext == null)
            return null;

        // Identity check: setting balloon to null, as the thumbnail callback does, forces a
        // rebuild on the next frame.
        if (balloon != null && balloon.getAnchor() == group)
            return balloon;

        ImageView thumb = (ImageView) balloonLayout.findViewById(R.id.thumb);
        String title;
        CharSequence info;
        if (group.getMaps().size() > 1) {
            title = AppContext.instance.plurals.getQuantityString(
                    R.plurals.lbl_n_maps_here, group.getMaps().size(), group.getMaps().size());
            info = getContext().getString(R.string.lbl_tap_to_zoom_to_this_area);
            thumb.setVisibility(View.GONE);
            // Clears the path tag a previously shown single map may have left on the shared
            // thumbnail view.
            thumb.setTag("");
        } else {
            MapInfo map = (MapInfo) group.getMaps().get(0);
            title = map.getName();
            info = map.getInfoText(3);
            String imagePath = map.getDataPath();
            if (imagePath != null) {
                thumb.setVisibility(View.VISIBLE);
                thumb.setTag(imagePath);
                if (thumbLoader != null) {
                    // While the view is detached no loader exists, so the thumbnail view only gets
                    // its visibility and tag.
                    thumbLoader.displayImage(map.getThumbPath(), imagePath, thumb);
                }
            } else {
                thumb.setVisibility(View.GONE);
                thumb.setTag("");
            }
        }

        balloonLayout.setTitle(title);
        balloonLayout.setInfo(info);

        // Caps the balloon at two thirds of the view width, e.g. 720 px in a 1080 px wide view.
        balloonLayout.setMaxWidth(this.viewWidth * 2 / 3);
        balloonLayout.setMarkerHeight(0);
        balloonLayout.setTipHeight(DisplayUtil.dpToPx(this.getContext(), 10));

        // Measures and lays out at the origin so balloonWidth and balloonHeight match what
        // BalloonOverlay renders.
        balloonLayout.measure(this.viewWidth, this.viewHeight);
        balloonWidth = balloonLayout.getMeasuredWidth();
        balloonHeight = balloonLayout.getMeasuredHeight();
        balloonLayout.layout(0, 0, balloonWidth, balloonHeight);

        return balloon = new BalloonOverlay(renderContext, balloonLayout, group);
    }

    @Override
    protected void drawOverlays(GL11 gl, int orientation) {
    	// The base map and overlays draw first, so pins and the balloon end up on top.
    	super.drawOverlays(gl, orientation);
    	
        if (map == null) {
            return;
        }

		// Both textures are rebuilt here after onGlSurfaceCreated drops them.
		if (pinMarker == null) {
			pinMarker = new PinMarker(gl, ResourcesCompat.getDrawable(getResources(), R.drawable.ic_marker_map_pin, null));
		}
		
		if (clusterMarker == null) {
			clusterMarker = new PinMarker(gl, ResourcesCompat.getDrawable(getResources(), R.drawable.ic_marker_maps_pin, null));
        }

        // Each group is drawn at its projected center; a group with more than one map gets the
        // cluster icon.
        for (ClusterDescriptor g : (ArrayList<ClusterDescriptor>) this.markerGroups) {
            int x = (int) tileScreenX(g.center.x);
            int y = (int) tileScreenY(g.center.y);
            if (g.getMaps().size() > 1) {
                clusterMarker.draw(x, y);
            } else {
                pinMarker.draw(x, y);
            }
        }

        // Drawn after all pins so it covers them. The tip is raised by the cluster pin's height
        // plus a 2 dp gap.
        if (this.selectedGroup != null && this.selectedGroup.center != null) {
            int x = (int) tileScreenX((float) this.selectedGroup.center.x);
            int y = (int) tileScreenY((float) this.selectedGroup.center.y);
            MapPictureView.BalloonOverlay overlay = showInfoBubble(this.selectedGroup);
            if (overlay != null)
                overlay.draw(x, y - clusterMarker.height - DisplayUtil.dpToPx(getContext(), 2));
        }
    }

	@Override
	public boolean onGlSurfaceCreated(GL11 gl) {
        // Textures belong to the previous GL context; nulling them makes drawOverlays recreate
        // them in the new one.
        pinMarker = null;
        clusterMarker = null;

		return super.onGlSurfaceCreated(gl);
	}

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (thumbLoader == null) {
            // The callback drops the cached balloon and asks for a frame, so the bubble is rebuilt
            // with the loaded image.
            this.thumbLoader = new ImageLoader(0, R.drawable.thumb_loading) {
                @Override
                public void onImageLoaded() {
                    balloon = null; // rebuild bubble
                    requestRender();
                }
            };
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A later attach creates a fresh loader, because onAttachedToWindow checks for null.
        this.thumbLoader.destroy();
        this.thumbLoader = null;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        // Taps are ignored until rendering is set up.
        if (this.renderContext == null)
            return false;

        int x = (int) event.getX();
        int y = (int) event.getY();

        // A tap inside the balloon acts on the selected group instead of selecting a new pin.
        if (this.balloon != null && this.balloon.hitTest(x, y) >= 0 && this.selectedGroup != null) {
            if (this.selectedGroup.getMaps().size() > 1) {
                // Bounds start inverted so the first map sets all four of them.
                double minLat = 90.0d;
                double maxLat = -90.0d;
                double minLon = 180.0d;
                double maxLon = -180.0d;
                Iterator iterator = this.selectedGroup.getMaps().iterator();
                while (iterator.hasNext()) {
                    UserMap data = ((MapInfo) iterator.next()).getInfo();
                    minLat = Math.min(minLat, data.lat);
                    maxLat = Math.max(maxLat, data.lat);
                    minLon = Math.min(minLon, data.lon);
                    maxLon = Math.max(maxLon, data.lon);
                }
                // Clearing the selection first keeps the balloon from being drawn over the zoomed
                // area.
                this.selectedGroup = null;

                // Pads the box by a tenth of its span on each side, e.g. latitudes 40 to 41 give a
                // border of 0.1 and a zoom to 39.9 to 41.1.
                double latBorder = (maxLat - minLat) / 10.0;
                double lonBorder = (maxLon - minLon) / 10.0;
                zoomToBox(minLat - latBorder, maxLat + latBorder, minLon - lonBorder, maxLon + lonBorder);
            } else {
                Intent intent = new Intent(getContext(), MapInfoActivity.class);
                intent.putExtra("tag", ServerMapsActivity.isSearchEnabled(getContext()) ? "Map (with search)" : "Map (no search)");
                // The chosen map is handed over through a static field, not through the intent;
                // the result comes back with request code 9.
                MapInfoActivity.currentMap = (MapInfo) this.selectedGroup.getMaps().get(0);
                ((Activity) getContext()).startActivityForResult(intent, 9);
            }
            // Every path returns false.
            return false;
        }

        // Any tap outside the balloon clears the selection, even when no pin is hit.
        this.selectedGroup = null;
        int bestDistance = -1;
        for (ClusterDescriptor g : (ArrayList<ClusterDescriptor>) this.markerGroups) {
            if (g.center == null)
                continue;

            int gx = (int) tileScreenX((float) g.center.x);
            int gy = (int) tileScreenY((float) g.center.y);

            // Before the first draw the textures are null, so no pin can be hit.
            Texture marker = (g.getMaps().size() > 1) ? clusterMarker : pinMarker;
            if (marker == null)
                continue;
            // The hit box is the pin's width centered on gx and runs from gy minus its height up
            // to gy, so the pin's bottom sits on the point.
            if (x > gx - (marker.width / 2) && x < (marker.width / 2) + gx && 
                    y > gy - marker.height && y < gy) {
                    
                // Squared distance to the pin's vertical middle; the nearest overlapping pin wins.
                // E.g. gx 100, gy 200, height 40 and a tap at (104, 185): 16 + 25 = 41.
                int distance = ((gx - x) * (gx - x)) + ((gy - (marker.height / 2) - y) * (gy - (marker.height / 2) - y));
                if (bestDistance < 0 || distance < bestDistance) {
                    this.selectedGroup = g;
                    bestDistance = distance;
                }
            }
        }
        if (this.selectedGroup != null) {
            // Scrolls so the tapped point moves to the view center, e.g. a tap at x 700 in a 1000
            // px view adds 200 to scrollX.
            animateScrollTo(this.scrollX + ((float) x - ((float) this.viewWidth / 2.0f)), (this.scrollY + ((float) y - ((float) this.viewHeight / 2.0f))));
        }
        // Renders even when nothing was hit, so a cleared balloon disappears.
        requestRender();

        return false;    
    }

    /**
     * Replaces the groups, keeps the selection on the new group at the same location, and fills
     * each group's center in map coordinates.
     */
    public void setMapMarkers(ArrayList<ClusterDescriptor> markerGroups) {
        this.markerGroups = markerGroups;
        ClusterDescriptor activeGroup = null;
        for (ClusterDescriptor g : markerGroups) {
            // Locations must match exactly; if none does, the selection is cleared.
            if (this.selectedGroup != null &&
                    this.selectedGroup.getLocation().getLatitude() == g.getLocation().getLatitude() && 
                    this.selectedGroup.getLocation().getLongitude() == g.getLocation().getLongitude()) {
                activeGroup = g;
            }
            // Writes into g.center. Unlike drawOverlays, this does not check whether map is null.
            map.findNearest(g.getLocation().getLatitude(), g.getLocation().getLongitude(), g.center);
        }
        this.selectedGroup = activeGroup;
        requestRender();
    }

    @Override
    public String getPrefKey() {
        return "server_";
    }

    /**
     * Texture drawn with its bottom center on the given point. draw records the anchor point in
     * offsetX and offsetY.
     */
    protected class PinMarker extends Texture {
        public PinMarker(GL11 gl, Drawable drawable) {
            super(gl, drawable);
        }

        @Override
        public void draw(int x, int y) {
            this.offsetX = x;
            this.offsetY = y;
            // Converts to the base draw origin, e.g. x 100, y 300, width 30, height 40 and
            // viewHeight 800 give (85, 540).
            super.draw(x - (this.width / 2), MapMarkerView.this.viewHeight - (y - this.height));
        }
    }
}
