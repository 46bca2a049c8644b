/*
 * An OpenGL map view built on ZoomableTileView. Over the tiled map image it draws track polylines,
 * numbered line entries, marker icons for track events, photos, meetings, places, spots, friends
 * and the user's own position, and one info balloon for the current selection. Setters such as
 * setTracks, setPlaces and setSpots take geographic positions, project them onto map-image points
 * with map.findNearest, and keep the results in fields. drawFrame then runs drawOverlays every
 * frame, turning image points into screen pixels with tileScreenX/tileScreenY, while
 * onSingleTapConfirmed hit-tests the same screen positions to fill the selection fields that
 * drawOverlays reads back to build the balloon. Every marker texture is created lazily against the
 * current GL context and set back to null on surface creation, map change and resource release.
 * Track vertex buffers are built off the UI thread by TrackLoadTask and extended in place by
 * addOverlay.
 */
package com.sylatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.veltazo.Texture;
import com.veltazo.TileOverlay;
import com.veltazo.TileSource;
import com.veltazo.ZoomableTileView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class MapPictureView extends ZoomableTileView implements MapView {

	/**
	 * Shared by every TextOverlay and created by the first one, so later labels keep the text size
	 * chosen then. Each constructor switches its colour between the outline and fill passes, so
	 * the colour must be set again before every drawText.
	 */
	private TextPaint labelPaint;
	
	// Text label drawn next to a contour line
	protected class TextOverlay extends Texture {
		
		public TextOverlay(GL11 gl, String text) {
			super(gl);
			// Used both as the paint size on first creation and as the text baseline, so the
			// glyphs fill the top textSize rows of the bitmap.
			float textSize = DisplayUtil.getDensity(getContext()) * 18;
			if (labelPaint == null) {
				labelPaint = new TextPaint();
				labelPaint.setAntiAlias(true);
				labelPaint.setColor(0xFF0000FF);
				labelPaint.setTextSize(textSize);
				labelPaint.setTextSkewX(-0.2f);
				labelPaint.setSubpixelText(true);
				labelPaint.setFakeBoldText(true);
			}
			
			width = (int) labelPaint.measureText(text);
			height = (int) textSize;
			// Both sides grow from 16 by doubling and are then forced to the larger one, giving a
			// square power-of-two texture. Example: text 70 px wide and 36 px high gives
			// 16→32→64→128 and 16→32→64, then 128×128.
			textureWidth = 16;
			while (textureWidth < width) 
				textureWidth *= 2;
			textureHeight = 16;
			while (textureHeight < height) 
				textureHeight *= 2;
			textureWidth = textureHeight = Math.max(textureWidth, textureHeight);
			
			Bitmap bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			
			// The white text is drawn four times, shifted 1.2 px toward each diagonal, so it forms
			// a halo around the glyphs. save/restore puts the canvas back at the origin for the
			// fill pass that follows.
			labelPaint.setColor(0xFFFFFFFF);
			canvas.save();
			canvas.translate(-1.2f, -1.2f);
			canvas.drawText(text, 0, height, labelPaint);
			canvas.translate(1.2f * 2, 0);
			canvas.drawText(text, 0, height, labelPaint);
			canvas.translate(0, 1.2f * 2);
			canvas.drawText(text, 0, height, labelPaint);
			canvas.translate(-1.2f * 2, 0);
			canvas.drawText(text, 0, height, labelPaint);
			canvas.restore();
			
			labelPaint.setColor(0xFF504020);
			canvas.drawText(text, 0, height, labelPaint);
			
			// The bitmap is recycled right after uploadTexture returns, so uploading must be
			// finished with its pixels by then.
			uploadTexture(bitmap);

			bitmap.recycle();
		}
		
		@Override
		public void draw (int x, int y) {
			offsetX = x;
			offsetY = y;
			// Scales the label between 0.6 and 1 of its size, reaching full size at a quarter of
			// the zoom range. Example: minZoom 1, maxZoom 3: zoom 1.2 gives 0.1×4 = 0.4, clamped
			// to 0.6; zoom 1.5 gives 1.0.
			float zoomCoeff = Math.min(1, Math.max(0.6f, (zoom - minZoom) / (maxZoom-minZoom) * 4));
			int scaledX =  (int) (x - width * zoomCoeff / 2); 
			// Turns the top-down screen y into GL's bottom-up window y of the label's top edge,
			// with the label centred vertically on the point.
			int scaledY =  (int) (viewHeight - (offsetY - height * zoomCoeff / 2));
			bind();
			((GL11Ext) MapPictureView.this.gl).glDrawTexfOES(scaledX, scaledY - (int)(textureHeight * zoomCoeff), 0.0f, (int) (textureWidth * zoomCoeff), (int) (zoomCoeff * textureHeight));
		}
	}
	
	// Vertex buffer of a track part
	class PointBuffer {
        /**
         * Points written so far; add writes by absolute index, so the buffer position stays at 0
         * and count alone tells how many vertices are valid.
         */
        protected int count;
        protected float scale = 1.0f;
        protected FloatBuffer buffer;
        protected int capacity;
        
        PointBuffer(int pointCapacity) {
            // Eight bytes per point hold one x and one y float. The buffer is direct and in native
            // order because glVertexPointer reads it as client memory. add does not check
            // capacity, so callers open a new buffer once isFull is true.
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(pointCapacity * 8);
            byteBuffer.order(ByteOrder.nativeOrder());
            buffer = byteBuffer.asFloatBuffer();
            capacity = pointCapacity;
        }
        
        void add (MapInfo.MapPoint imagePoint) {
            // Doubles the coordinate and shifts it so the image centre becomes 0, with y inverted.
            // drawOverlays' projection undoes this. Example: imageWidth 1000, x 250 gives −500 and
            // x 500 gives 0.
            buffer.put(count*2, (float)imagePoint.x * 2.0f - MapPictureView.this.imageWidth);
            buffer.put(count*2 + 1, (float)imagePoint.y * -2.0f + MapPictureView.this.imageHeight);
            count++;
        }
        
        int remaining() {
            return capacity - count;
        }

        boolean isEmpty() {
            return count == 0;
        }
        
        boolean isFull() {
            return remaining() <= 0;
        }
    }
	
	// draws tracks, lines and manages point buffers
	private class TrackHolder {
        /**
         * Index of the first track point not yet processed. It survives between calls, so
         * addLocations only works through points added since the last call.
         */
        protected int nextIndex;
        /**
         * Counts every vertex written, including repeated bridge points. onTracksLoaded takes 0 to
         * mean no point of the track lay on this map.
         */
        protected int pointCount;
        /**
         * Each PointBuffer is drawn as its own line strip, so starting a new buffer breaks the
         * line at that spot.
         */
        protected ArrayList buffers = new ArrayList();
        
        /**
         * Scratch point that still holds the last projection after each loop pass; the bridging
         * code re-adds it when a strip continues in a new buffer.
         */
        private MapInfo.MapPoint tmpPoint = new MapInfo.MapPoint(0, 0);
        
        /**
         * Whether the previous processed point fell inside the map. It is kept across calls so an
         * append continues an open segment properly.
         */
        boolean wasVisible = false;
        
        protected Track track;
        
        TrackHolder(Track track) {
            this.track = track;
        }


        /**
         * Work resumes at nextIndex, and wasVisible keeps its value between calls, so
         * addOverlay appends only the new points. On cancellation the method returns with
         * nextIndex just past the last finished point. Returns true if any point in this call fell
         * inside the map.
         */
        boolean addLocations(TrackLoadTask task) {
        	List pointList = track.getPoints();
            boolean result =  false;
            if (pointList == null) return false;
            // The first buffer is sized for the whole list (at least 10), so one buffer is enough
            // unless the loop below splits the track.
            if (buffers.size() == 0) {
                PointBuffer pb = new PointBuffer(Math.max(10, pointList.size()));
                buffers.add(pb);
            }

            PointBuffer buffer = (PointBuffer)buffers.get(buffers.size() - 1);
            for (int i = nextIndex; i < pointList.size(); i++) {
            	if (task != null && task.isCancelled()) return result;
            	Location l = (Location)pointList.get(i);
            	
            	// A GpsLocation point starts a new strip, so no line joins it to the point before.
            	// An empty current buffer is reused instead. The new buffer is sized for the
            	// points still to come.
            	if (l instanceof GpsLocation && !buffer.isEmpty()) {
            		// start new buffer at gps points
                	buffer = new PointBuffer(Math.max(10, pointList.size() - i));
                    buffers.add(buffer);
            	}

                // Fills tmpPoint with the projection. The leaving-the-map branch below adds
                // tmpPoint even when this returns false, so the strip ends at the position found
                // for the first outside point.
                boolean isInside = map.findNearest(l.getLatitude(), l.getLongitude(), tmpPoint);
                if (isInside) {
                	// Entering the map from outside: the previous point is written first so the
                	// line starts beyond the edge. Then the current point is projected again,
                	// because tmpPoint was just overwritten. Example: point 4 outside, point 5
                	// inside gives P4 then P5 in the buffer.
                	if (!wasVisible && i > 0) {
                		Location prev = (Location)pointList.get(i-1);
                        map.findNearest(prev.getLatitude(), prev.getLongitude(), tmpPoint);
                        buffer.add(tmpPoint);
                        pointCount++;
                        map.findNearest(l.getLatitude(), l.getLongitude(), tmpPoint);
                	}
                    buffer.add(tmpPoint);
                    pointCount++;
                    result = true;
                } else if (wasVisible) {
                    buffer.add(tmpPoint);
                    pointCount++;
                	buffer = new PointBuffer(Math.max(10, pointList.size()));
                    buffers.add(buffer);
                }
                wasVisible = isInside;
                
                // When a buffer fills, the next one starts with a copy of the last visible point,
                // so the drawn line stays continuous across buffers. Example: capacity 10; the
                // 10th point opens the next buffer as its first vertex.
                if (buffer.isFull()) {
                	buffer = new PointBuffer(Math.max(10, pointList.size()));
                    buffers.add(buffer);
                    if (wasVisible) {
                        buffer.add(tmpPoint);
                        pointCount++;
                    }
                }
                
            	// Set after the whole pass, so a cancellation at the top of the loop resumes at
            	// the point that was not finished.
            	nextIndex = i + 1;
            }
            return result;
        }
        
        void draw(GL11 gl) {
            for (Object box : buffers) {
                PointBuffer buffer = (PointBuffer)box;
                
                float red, green, blue, alpha;
                // The current recording track is red and every other track blue, both at 0.4
                // alpha. The components are read from the ARGB constants and scaled to 0..1 for
                // glColor4f.
                if (track == TrackManager.instance.getCurrentTrack()) {
                	red = Color.red(0xFFFF0000) / 255.0f;
                	green = Color.green(0xFFFF0000) / 255.0f;
                	blue = Color.blue(0xFFFF0000) / 255.0f;
                	alpha = 0.4f;
                } else {
                	red = Color.red(0xFF0000FF) / 255.0f;
                	green = Color.green(0xFF0000FF) / 255.0f;
                	blue = Color.blue(0xFF0000FF) / 255.0f;
                	alpha = 0.4f;
                }
                
                if (buffer.count == 0) continue;
                ((Buffer) buffer.buffer).position(0); 
                gl.glVertexPointer(2, GL11.GL_FLOAT, 0, buffer.buffer);
	
                gl.glColor4f(red, green, blue, alpha);
                gl.glDrawArrays(GL11.GL_LINE_STRIP, 0, buffer.count); // draw lines
                // GL_POINTS puts a square of the current point size on every vertex, filling the
                // corners between thick segments.
                gl.glDrawArrays(GL11.GL_POINTS, 0, buffer.count); // draw vertices

                
                gl.glColor4f(red, green, blue, 0.3f);

                // draw line borders, around
                float o = (1.0f / zoom);
                // Extra border passes are as many as the wanted width exceeds the GL line-width
                // limit, and at least one. Example: baseLineWidth 12 and maxLineWidth 8 give 4
                // passes; a limit of 16 gives 1.
                int width = (int)Math.max(1, baseLineWidth-maxLineWidth);
                
                // Each pass redraws the strip shifted diagonally toward all four corners at alpha
                // 0.3, widening the line past what glLineWidth alone allows.
                for (int i = 1; i <= width; i++)  {
                	// upper left
                	gl.glPushMatrix();
                	gl.glTranslatef(i * o, i * o, 0);
                	gl.glDrawArrays(GL11.GL_LINE_STRIP, 0, buffer.count); // draw lines
                	gl.glDrawArrays(GL11.GL_POINTS, 0, buffer.count); // draw vertices
                	gl.glPopMatrix();
                	// upper right
                	gl.glPushMatrix();
                	gl.glTranslatef(-i * o, i * o, 0);
                	gl.glDrawArrays(GL11.GL_LINE_STRIP, 0, buffer.count); // draw lines
                	gl.glDrawArrays(GL11.GL_POINTS, 0, buffer.count); // draw vertices
                	gl.glPopMatrix();
                	// lower right
                	gl.glPushMatrix();
                	gl.glTranslatef(-i * o, -i * o, 0);
                	gl.glDrawArrays(GL11.GL_LINE_STRIP, 0, buffer.count); // draw lines
                	gl.glDrawArrays(GL11.GL_POINTS, 0, buffer.count); // draw vertices
                	gl.glPopMatrix();
                	// lower left
                	gl.glPushMatrix();
                	gl.glTranslatef(i * o, -i * o, 0);
                	gl.glDrawArrays(GL11.GL_LINE_STRIP, 0, buffer.count); // draw lines
                	gl.glDrawArrays(GL11.GL_POINTS, 0, buffer.count); // draw vertices
                	gl.glPopMatrix();
                }
            }
        }
    }
	
	/**
	 * Raw AsyncTask: doInBackground builds the holders off the UI thread and onPostExecute
	 * publishes them on it. Its constructor runs on the thread that creates it, which is
	 * setTracks' thread.
	 */
	private class TrackLoadTask extends AsyncTask {
        private FileEntryList tracks;
        
        public TrackLoadTask(FileEntryList tracks) {
            this.tracks = tracks;
            if (mapObserver != null) {
            	// The observer is told 0 when loading starts and 100 when onTracksLoaded runs.
            	mapObserver.onScroll(0);
            }
        }
        
        protected ArrayList buildTrackHolders(Void... unused) {
            ArrayList trackHolders = new ArrayList();
            for (Track track : (Iterable<Track>) tracks) {
            	// Returns null when cancelled. AsyncTask does not call onPostExecute for a
            	// cancelled task, so onTracksLoaded never receives that null.
            	if (isCancelled()) return null;
                TrackHolder holder = new TrackHolder(track);
                holder.addLocations(this);
                // Inserting at index 0 reverses the input order. drawOverlays draws holders in
                // list order, so the first track given is drawn last, on top.
                trackHolders.add(0, holder);
                map.getPoints().fillSummary(map.getInfo());
            }
            return trackHolders;
        }
        
        protected void onTracksLoaded(ArrayList holders) {
            if (mapObserver != null) {
            	mapObserver.onScroll(100);
            }
            if (isCancelled()) return;
            
            // The list is replaced whole on the UI thread, so drawOverlays never sees a half-built
            // list.
            trackHolders = holders;
            // Counts holders whose track has points but got none projected onto the map. The toast
            // appears only when every holder is such a track.
            int visible = 0;
            for (TrackHolder holder : (ArrayList<TrackHolder>) trackHolders) {
            	List points = holder.track.getPoints();
                if (points != null && points.size() > 0 && holder.pointCount == 0) {
                    visible++;
                }
            }
            if (visible == trackHolders.size()) {
                Toast.makeText(getContext(), R.string.toast_track_is_not_on_current_map, Toast.LENGTH_SHORT).show();
            }

            requestRedraw();
        }
        
        @Override
        protected Object doInBackground(Object[] objects) {
            return buildTrackHolders((Void[]) objects);
        }
        
        @Override
        protected void onPostExecute(Object object) {
            onTracksLoaded((ArrayList) object);
        }
    }
	    
	private class ElevationLoadTask extends AsyncTask {
        
        protected Void loadElevation(Void... unused) {
            // Held in a local so a setMap on the UI thread during loading cannot swap the map
            // object between the null check and the call.
            MapInfo currentMap = map;
            if (currentMap != null) {
                try {
                	// Passes whether the user's elevation unit setting equals 4.
                	currentMap.loadShapes(AppState.INSTANCE.getUserInfo().getElevationUnit() == 4);
                } catch (ServerException e) {
                	SylatraLog.logErrorWithThrowable("MapPictureView", "failed to load elevation", e);
                }
            }
            return null;
        }
        
        protected void onElevationLoaded(Void unused) {
            if (mapObserver != null) {
            	mapObserver.onScroll(100);
            }
        }
        
        @Override
        protected Object doInBackground(Object[] objects) {
            return loadElevation((Void[]) objects);
        }
        
        @Override
        protected void onPostExecute(Object object) {
            onElevationLoaded((Void) object);
        }
        
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, telling the observer 0.
            if (mapObserver != null) {
            	mapObserver.onScroll(0);
            }
        }
    }
	
	protected class SpotOverlay extends Texture {

		public SpotOverlay(GL11 gl, Drawable drawable) {
			super(gl, drawable);
		}

		@Override
		public void draw (int x, int y) {
			// offsetX/offsetY keep the top-down screen position for later hit tests and balloon
			// placement. The icon is centred on the point in both directions, with y flipped to
			// GL's bottom-up axis.
			offsetX = x;
			offsetY = y;
			super.draw (x - width / 2, viewHeight - (offsetY - height / 2));
		}
	}
	
	protected class PlaceOverlay extends Texture {

		public PlaceOverlay(GL11 gl, Drawable drawable) {
			super(gl, drawable);
		}

		@Override
		public void draw (int x, int y) {
			offsetX = x;
			offsetY = y;
			super.draw (x - width / 2, viewHeight - (offsetY - height / 2));
		}
	}

	protected class MeetingOverlay extends Texture {

		public MeetingOverlay(GL11 gl, Drawable drawable) {
			super(gl, drawable);
		}

		@Override
		public void draw (int x, int y) {
			offsetX = x;
			offsetY = y;
			// Passing offsetY − height puts the icon's bottom edge on the point, so the pin stands
			// above it, unlike the centred markers.
			super.draw (x - width / 2, viewHeight - (offsetY - height));
		}
	}

	protected class TrackPhotoOverlay extends Texture {

		public TrackPhotoOverlay(GL11 gl, Drawable drawable) {
			super(gl, drawable);
		}

		@Override
		public void draw (int x, int y) {
			offsetX = x;
			offsetY = y;
			super.draw (x - width / 2, viewHeight - (offsetY - height / 2));
		}
	}

	protected class TrackMarkerOverlay extends Texture {

		public TrackMarkerOverlay(GL11 gl, Drawable drawable) {
			super(gl, drawable);
		}

		@Override
		public void draw (int x, int y) {
			offsetX = x;
			offsetY = y;
			super.draw (x - width / 2, viewHeight - (offsetY - height));
		}
	}

	protected class FriendOverlay extends Texture {
		protected Friend friend;
		protected String friendSignature;

		public FriendOverlay(GL11 gl, Friend friend) {
			super(gl, friend.getIcon(MapPictureView.this.getContext()));
			this.friend = friend;
			// Remembers the friend's revision at creation; drawOverlays compares it with the
			// current one to decide whether to load the icon again.
			friendSignature = friend.getRevision();
		}

		@Override
		public void draw (int x, int y) {
			offsetX = x;
			offsetY = y;
			super.draw(x - width / 2, viewHeight - (offsetY - height));
		}
		
		public int hitTest (int x, int y) {
			// Tests the box the icon occupies above the point (its bottom edge on offsetY). It
			// returns −1 outside the box, or else the squared distance from the icon centre.
			// Example: 40×40 icon at (100,200), tap (110,185) gives 10² + (180−185)² = 125.
			if (x < offsetX - width / 2 || x > offsetX + width / 2) return -1;
			if (y < offsetY - height || y > offsetY ) return -1;
			return (offsetX - x) * (offsetX - x) + (offsetY - height / 2- y) * (offsetY - height / 2- y);
		}
	}
	
	protected class MyLocationOverlay extends Texture {

		public MyLocationOverlay(GL11 gl, Drawable drawable) {
			super(gl, drawable);
		}

		@Override
		public void draw (int x, int y) {
			offsetX = x;
			offsetY = y;
			super.draw(x - width / 2, viewHeight - (offsetY - height / 2));
		}
		
		/**
		 * The box is centred on the point, matching MyLocationOverlay.draw, and the squared
		 * distance is measured from the point itself.
		 */
		public int hitTest (int x, int y) {
			if (x < offsetX - width / 2 || x > offsetX + width / 2) return -1;
			if (y < offsetY - height / 2 || y > offsetY + height / 2) return -1;
			return (offsetX - x) * (offsetX - x) + (offsetY - y) * (offsetY - y);
		}
	}

	protected class DirectionOverlay extends MyLocationOverlay {

		public DirectionOverlay(GL11 gl, Drawable drawable) {
			super(gl, drawable);
			// Builds a 2×2 vertex grid whose corners span 0..textureWidth and 0..textureHeight, so
			// the icon is drawn as geometry under the rotation set up in draw.
			TileOverlay overlay = new TileOverlay(2, 2, false);
			overlay.setVertex(0, 0, 0, 0, 0, 0, 1, null);
			overlay.setVertex(1, 0, textureWidth, 0, 0, 1, 1, null);
			overlay.setVertex(0, 1, 0, textureHeight, 0, 0, 0, null);
			overlay.setVertex(1, 1, textureWidth, textureHeight, 0, 1, 0, null);
			setOverlay(overlay);
		}
		
		@Override
		public void draw (int x, int y) {
			offsetX = x;
			offsetY = y;

			GL11 gl = MapPictureView.this.gl;
			// Replaces the scaled projection that drawOverlays left for track lines with a plain
			// pixel orthographic one, so the translations below are in window pixels.
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			gl.glOrthof (0, viewWidth, 0, viewHeight, 0, 1);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			TileOverlay.beginDraw(gl, true, false);
			
			float a = 0;
			Location location = AppState.INSTANCE.getCurLocation();
			if (location != null) {
				// project a point 30 meters ahead in the compass direction
				// and take the screen angle towards it

				float angle = 0;				
				// Projects a point 30 m ahead along the compass bearing α using the spherical
				// destination-point formulas, then finds where it lands on the map image.
				double α = Math.toRadians (((CompassView.getGlobalOrientation()) ));
				// 30 meters as an angle on the earth's radius
				double R = 4.7088369172814315e-06;				     
				double latA = Math.toRadians (location.getLatitude());
				double lngA = Math.toRadians (location.getLongitude());
				final double latB = Math.asin(Math.sin(latA)*Math.cos(R)+ Math.cos(latA)*Math.sin(R)*Math.cos(α));
				final double lngB = lngA + Math.atan2(Math.sin(α)*Math.sin(R)*Math.cos(latA), Math.cos(R)-Math.sin(latA)*Math.sin(latB));

				MapInfo.MapPoint imagePoint = new MapInfo.MapPoint(0, 0);
				map.findNearest(Math.toDegrees(latB), Math.toDegrees(lngB), imagePoint);

				// tmpPoint must still hold the user's projected position; drawOverlays writes it
				// just before calling draw, so draw depends on that order. atan2 measures in image
				// coordinates, where y grows downward.
				angle = (float) Math.toDegrees(Math.atan2(imagePoint.y - tmpPoint.y, imagePoint.x - tmpPoint.x));
				
				// Adding 90 measures the heading from straight up. Example: a target directly
				// above gives atan2(−1,0) = −90, so a = 0 and there is no rotation. A target to
				// the right gives a = 90, and glRotatef(−90) turns the icon clockwise.
				a = angle + 90;
			}
			bind();
			gl.glPushMatrix();
			gl.glLoadIdentity();
			x = offsetX - width / 2;
			y = viewHeight - (offsetY - height / 2);
			

			// The y term simplifies to y − height/2, which equals viewHeight − offsetY, so the
			// pivot is the location point in GL coordinates. Rotating between the two translations
			// turns the icon about that point.
			gl.glTranslatef(x + width / 2, y - textureHeight + height / 2 +(textureHeight - height), 0);
			gl.glRotatef(-a, 0, 0, 1);
			gl.glTranslatef(- width / 2, -(height / 2 +(textureHeight - height)), 0);
			getOverlay().draw(gl, true, false);
			gl.glPopMatrix();			
			TileOverlay.endDraw(gl);
		}		
	}


	
	/**
	 * Upper bound of aliased line width reported by GL in onGlSurfaceCreated. TrackHolder.draw
	 * adds a border pass for each unit that baseLineWidth exceeds it.
	 */
	private int maxLineWidth;
	private float baseLineWidth;
	/**
	 * Extra scroll room around the image, used by tileScreenX/Y and the scroll limits through the
	 * getters below. A nonzero marginPercent overrides all four values in the getters.
	 */
	private int marginLeft, marginTop, marginRight, marginBottom, marginPercent;
	/**
	 * Margins saved when a finger goes down, so setFingerIsDown can restore them after the drag's
	 * enlarged margins.
	 */
	private int savedMarginLeft, savedMarginTop, savedMarginRight, savedMarginBottom;
	/**
	 * Friend icon textures keyed by friend.getUserId(). They belong to the current GL context and
	 * are cleared whenever it or the map changes.
	 */
	private HashMap friendOverlays = new HashMap();
	/**
	 * Label textures keyed by an entry's vertexCount, so equal numbers share one texture.
	 */
	private SparseArray labelOverlays = new SparseArray();
    private MyLocationOverlay myLocationOverlay, myLocationOverlayAlt;
    private DirectionOverlay directionOverlay, directionOverlayAlt;
    protected BalloonOverlay balloon;
    protected ViewGroup container;
	private TrackMarkerOverlay startOverlay, endOverlay, waypointOverlay;
	private TrackPhotoOverlay trackPhotoOverlay;
	private MeetingOverlay meetingOverlay;
	private PlaceOverlay placeOverlay;
	private SpotOverlay spotOverlay;
	private SpotOverlay trackPosCurrentOverlay, trackPosSelectedOverlay;
	private SpotOverlay trackPosCurrentSyncOverlay, trackPosSelectedSyncOverlay;

	/**
	 * Created with no looper argument, so it posts to the looper of the constructing thread, which
	 * for a view is the UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Runs every second once onGlSurfaceCreated starts it. It flips blinkState, which swaps the
	 * own-location icons, re-centres on selectedUser when that friend is near an edge, and
	 * requests a redraw.
	 */
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			if (blinkState == 0) {
				blinkState = 1;
			} else {
				blinkState = 0;
			}
			if (selectedUser != null && map != null) {
				Location l = selectedUser.getLocation();
				if (l != null) {
					MapInfo.MapPoint mp = new MapInfo.MapPoint(0, 0);
					if (map.findNearest(l.getLatitude(), l.getLongitude(), mp)) {
						float x = tileScreenX(mp.x); 
						float y = tileScreenY(mp.y); 
						float indicatorSize = DisplayUtil.getDensity(getContext()) * 72;
						// The edge band is 72 density units wide. Example: density 2 gives 144 px;
						// in a 1080 px wide view a friend at x 1000 (> 936) triggers re-centring.
						if (x < indicatorSize || y < indicatorSize || x > viewWidth - indicatorSize || y > viewHeight - indicatorSize) {
							// The return value is ignored; the call is made for its side effect of
							// scrolling the location to the view centre.
							isOnScreen(selectedUser.getLocation());
						}
					}
				}
			}
			requestRedraw();
			handler.postDelayed(this, 1000);
		}
	};

	/**
	 * Runs after a delay from onTouchUp. It clears the pressed flag and drops the balloon, so the
	 * next frame rebuilds it in the unpressed look.
	 */
	private Runnable hidePressedRunnable = new Runnable() {
	    @Override
	    public void run() {
	    	balloonPressed = false;
	        balloon = null;    
	        requestRedraw();
	    }
	};

    /**
     * Read by the BalloonOverlay constructor to render the content view pressed, so a balloon must
     * be rebuilt for a change to show.
     */
    private boolean balloonPressed;
    protected int balloonWidth, balloonHeight;
	protected BalloonLayout balloonLayout;
	protected MapInfo map;
	private PlaceList places = new PlaceList();
	private MeetingList meetings = new MeetingList();
	private FriendList friends = new FriendList();
	private SpotList spots = new SpotList();
	private Place selectPlace;
	private MeetingInfo selectMeeting;
	private Friend selectedUser;
	private PhotoThumbnail selectedTrackPhoto;
	private int blinkState;
	private Location selectedLocation;
    private Friend selected;
    private TrackEvent selectMarker;
    private MapMarker selectSpot;
    private Track selectedTrack;
    /**
     * Most recent load task, cancelled when new tracks are set or the map changes.
     */
    private TrackLoadTask trackTask;
    private ArrayList trackHolders = new ArrayList();
    /**
     * Shared scratch point. drawOverlays leaves the user's projected position here for
     * DirectionOverlay.draw, and createShareIntent reuses it.
     */
    private MapInfo.MapPoint tmpPoint = new  MapInfo.MapPoint(0, 0);
    private MapInfo.MapPoint tmpTrackPoint = new  MapInfo.MapPoint(0, 0);
    private MapObserver mapObserver;
    /**
     * Set by setLocked; when false, long presses and taps on the balloon do nothing.
     */
    private boolean clickable = true;

    /**
     * syncOffset in whole seconds, recorded when the time balloon is built, so addOverlay can tell
     * when the balloon's text is out of date.
     */
    private long lastSyncTime;

	public MapPictureView(Context context) {
		this(context, null);
	}

	public MapPictureView(Context context, AttributeSet attributes) {
		super(context, attributes);
		// The balloon layout is inflated once and reused by every show*Balloon method, which
		// refill and re-measure it before making a texture.
		balloonLayout = (BalloonLayout) ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.map_info_balloon, null);
		balloonLayout.setMarkerHeight(0);
		balloonLayout.setTipHeight(0);
		// Example: density 1.5 gives maxZoom 2; density 3 gives 6.
		maxZoom = DisplayUtil.getDensity(context) < 2 ? 2 : DisplayUtil.getDensity(context) * 2;
	}

	public String getPrefKey() {
		// Appended to every preference key in restoreMapState and saveMapState; returning "" here
		// leaves the keys as written.
		return "";
	}
	
	public Object getSelObject() {
		// When several selections are set, the first non-null in this order is returned.
		if (selectPlace != null) return selectPlace;
		if (selectMeeting != null) return selectMeeting;
		if (selected != null) return selected;
		if (selectSpot != null) return selectSpot;
		return null;
	}
	
	@Override
	public boolean onGlSurfaceCreated(GL11 gl) {
		SylatraLog.logDebug("MapPictureView", "onSurfaceCreated");
		// The new surface means a new GL context, so every cached texture is dropped and rebuilt
		// lazily on next use.
		friendOverlays.clear();
		labelOverlays.clear();
		balloon = null;
		myLocationOverlay = null;
		myLocationOverlayAlt = null;
		directionOverlay = null;
		directionOverlayAlt = null;
		startOverlay = null;
		endOverlay = null;
		waypointOverlay = null;
		trackPhotoOverlay = null;
		meetingOverlay = null;
		placeOverlay = null;
		spotOverlay = null;
		trackPosCurrentOverlay = null;
		trackPosSelectedOverlay = null;
		trackPosCurrentSyncOverlay = null;
		trackPosSelectedSyncOverlay = null;
		balloonPressed = false;
		int[] v = new int[2];
		// GL fills two ints, the smallest and largest aliased line width; only the largest is
		// kept.
		gl.glGetIntegerv(GL10.GL_ALIASED_LINE_WIDTH_RANGE, v, 0);
		maxLineWidth = v[1];
		baseLineWidth = DisplayUtil.getDensity(getContext()) * 4.0f;
		// Removing before posting keeps a single refresh loop running when the surface is created
		// again.
		handler.removeCallbacks(refreshRunnable);
		handler.postDelayed(refreshRunnable, 100);
		super.onGlSurfaceCreated(gl);
		// setMap runs for every non-online map, and for an online map only while its scale is
		// still 0.
		if (!(map instanceof OnlineMapSource) || map.scale == 0) {
			setMap(map); // trigger map load
		}
		return true;
	}
	
	
	public Bitmap captureBitmap (int x, int y, int w, int h, int options) {
		if (gl == null) 
			return null;
			
		// Draws a full frame into the current framebuffer and reads it back, so this must run on
		// the GL thread with gl current.
		prepareCapture();
		drawOverlays(gl, options);

		int size = w * h;
		ByteBuffer buffer = ByteBuffer.allocateDirect(size * 4);
		buffer.order(ByteOrder.nativeOrder());
		// GL rows start at the bottom, so the top-down rectangle is flipped. Example: viewHeight
		// 800, y 100, h 200 reads from row 500 counted from the bottom.
		gl.glReadPixels(x, viewHeight - y - h, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
		int pixelsBuffer[] = new int[size];
		// The RGBA bytes are read as ints in native order. On a little-endian device each int then
		// holds red in the low byte where setPixels expects blue, which the loop below swaps back.
		buffer.asIntBuffer().get(pixelsBuffer);

		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		// Offset size − w with stride −w starts at the last row read and walks upward, flipping
		// the image to top-down. Example: w 4, h 3: the first bitmap row takes ints 8..11.
		bitmap.setPixels(pixelsBuffer, size - w, -w, 0, 0, w, h);

		short[] pixels = new short[size];
		ShortBuffer pixelBuffer = ShortBuffer.wrap(pixels);
		bitmap.copyPixelsToBuffer(pixelBuffer);
		// swap red and blue channels
		for (int i = 0;i < size; ++i) {
			short v = pixels[i];
			int b = v & 0x1F;
			int g = v & 0x7E0;
			int r = v & 0xF800;
			pixels[i] = (short)((r >> 11) | ((b << 11) | g));
		}
		((Buffer) pixelBuffer).rewind();
		bitmap.copyPixelsFromBuffer(pixelBuffer);
    	// The capture pass drew into the framebuffer outside the normal cycle, so a regular frame
    	// is requested.
    	requestRedraw();
		return bitmap;
	}
	
	@Override
	public Intent createShareIntent() { 
    	if (map == null) {
    		Toast.makeText(getContext(), R.string.toast_no_map_selected, Toast.LENGTH_LONG).show();
    		return null;
    	}
		Location l = AppState.INSTANCE.getCurLocation();
		if (l == null) {
    		Toast.makeText(getContext(), getResources().getString(R.string.toast_no_location_available), Toast.LENGTH_LONG).show();
	        return null;
	    }
		// Each failed check shows its own toast and returns null: no map, no location, location
		// off the map, then location off screen.
		if (!map.findNearest(l.getLatitude(), l.getLongitude(), tmpPoint)) {
    		Toast.makeText(getContext(), R.string.toast_you_are_not_on_current_map_nothing_to_send, Toast.LENGTH_LONG).show();
	        return null;
	    }
		int x = (int) tileScreenX(tmpPoint.x); 
		int y = (int) tileScreenY(tmpPoint.y); 
		if ((x < 0) || (x > viewWidth) || (y < 0) || (y > viewHeight)) {
    		Toast.makeText(getContext(), R.string.toast_you_are_not_visible_on_current_map_nothing_to_send, Toast.LENGTH_LONG).show();
	        return null;
		}
	    // Option 1 draws the own position as a friend-style icon and leaves out friends and the
	    // direction marker.
	    Bitmap b = captureBitmap(0, 0, viewWidth, viewHeight, 1);
	    
	    if (b == null) {
    		Toast.makeText(getContext(), R.string.toast_internal_error, Toast.LENGTH_LONG).show();
	    	return null;
	    }
	    
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(12);
		paint.setFakeBoldText(false);
		paint.setShadowLayer(1f, 0f, 0f, Color.WHITE);
		// Writes the caption at the bottom-left corner, with a white shadow so it stays readable
		// on any map colour.
		new Canvas(b).drawText(getContext().getString(R.string.powered_by_sylatra), 0, viewHeight - paint.descent() - 1, paint);
		
	    // Always the same file name, so each share overwrites the previous image.
	    File myLocationFile = new File(AppDirectories.INSTANCE.getStorageDir().getAbsolutePath() + File.separator + "mylocation.jpg");
	    FileOutputStream out = null;
	    try {
	        out = new FileOutputStream(myLocationFile);
	        if (!b.compress(Bitmap.CompressFormat.JPEG, 80, out)) {
	    		Toast.makeText(getContext(), R.string.toast_internal_error, Toast.LENGTH_LONG).show();
	    		out.close();
	    		return null;
	        }
	        out.flush();
	        out.close();
	    } catch (Exception e) {
	    	myLocationFile = null;
	    	if (out != null) {
	    		try {
	    			out.close();
	    		} catch (Exception ignored) {
	    		}
	    	}
	    }
	    if (myLocationFile == null) {
    		Toast.makeText(getContext(), R.string.toast_internal_error, Toast.LENGTH_LONG).show();
	    	return null;
	    }
	    Intent shareIntent = new Intent(Intent.ACTION_SEND);     
	    Date date = new Date(System.currentTimeMillis());
	    String timeText = DateFormat.getTimeFormat(getContext()).format(date) + "," + DateFormat.getDateFormat(getContext()).format(date);
	    // Builds a map query URL from the coordinates with a label holding the formatted time.
	    // Spaces are then turned into '+' for the query string.
	    String userLocUrl = "http://maps.google.com/?q=" + l.getLatitude() + "," + l.getLongitude() + 
	    		"(" + getContext().getString(R.string.email_my_location_at_, timeText) + ")" + 
	    		"&t=m";
	    userLocUrl = userLocUrl.replace(' ', '+');
	    shareIntent.setType("image/jpeg"); 
	    if (this.map == OnlineMapSource.INSTANCE) {
		    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.email_subject_i_am_here));
		    shareIntent.putExtra(Intent.EXTRA_TITLE, getContext().getString(R.string.email_subject_i_am_here) + " " + userLocUrl);
		    shareIntent.putExtra(Intent.EXTRA_TEXT, userLocUrl);
	    } else {	
		    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.email_i_am_at) + " " + map.getName());
		    shareIntent.putExtra(Intent.EXTRA_TITLE, getContext().getString(R.string.email_i_am_at) + " " + map.getName() + ".\n" + userLocUrl);
		    shareIntent.putExtra(Intent.EXTRA_TEXT, getContext().getString(R.string.email_i_am_at) + " " + map.getName() +  ".\n" + userLocUrl);
	    }
	    // The authority must match a FileProvider declared in the app manifest, or getUriForFile
	    // throws.
	    Uri u = FileProvider.getUriForFile(getContext(), "com.sylatra", myLocationFile);
		shareIntent.putExtra(Intent.EXTRA_STREAM, u);
	    return shareIntent;
	}

	// options: 1 = my location, 2 = my location as direction marker, 8 = friends
	protected void drawOverlays(GL11 gl, int options) {
		// Tiles are drawn first. Option 0 stops there, and so does a missing map.
		super.drawFrame(gl);
		if (options == 0) return;
		
		if (map == null) return;
		
		// Stores the current zoom and centre in the map, so restoring the map later starts from
		// this view.
		map.scale = zoom;
        map.scaleX = (float) screenToWorldX(viewWidth / 2);
        map.scaleY = (float) screenToWorldY(viewHeight / 2);

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		gl.glLoadIdentity();

		// wrapX is turned off briefly so leftX is the unwrapped screen x of the image's left edge.
		boolean holdWrapX = wrapX;
		wrapX = false;
		float leftX = tileScreenX(0.0);
		wrapX = holdWrapX;
		float topY = tileScreenY(0.0);
		// Undoes PointBuffer's encoding: vertex x = 2x − imageWidth comes out at NDC 2(zoom·x +
		// leftX)/viewWidth − 1, the pixel column zoom·x + leftX. Example: zoom 2, leftX 50, x 100
		// gives pixel 250. y works the same way with topY.
		gl.glScalef(1.0f / viewWidth, 1.0f / viewHeight, 1.0f);
		gl.glTranslatef(leftX * 2 - (viewWidth - imageWidth * zoom), topY * -2 + (viewHeight - imageHeight * zoom), 0);
		gl.glScalef(zoom, zoom, 1.0f);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		
		gl.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		
		gl.glLineWidth(baseLineWidth);
		gl.glPointSize(DisplayUtil.getDensity(getContext()) * 2f);
		// drawTrackLines sets line and point size per entry, and the last sizes it sets stay in
		// effect for the track buffers drawn next.
		if (map.getInfo().elevationFlag) {
			drawTrackLines(gl);
		}
		for (TrackHolder box : (ArrayList<TrackHolder>)trackHolders) {
			box.draw(gl);
		}
		// Restores white, texturing and a disabled vertex array before textured markers are drawn.
		gl.glColor4f(1, 1, 1, 1);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glDisableClientState(GL11.GL_VERTEX_ARRAY);
		if (map.getInfo().elevationFlag) {
			drawClusterMarkers(gl);
		}
		for (TrackHolder holder : (ArrayList<TrackHolder>)trackHolders) {
			 // The last recorded position uses a red icon for the current track and a blue one for
			 // others; the anchor below uses the matching sync icons.
			 if (holder.track.lastLocation != null) {
				if (map.findNearest(holder.track.lastLocation.getLatitude(), holder.track.lastLocation.getLongitude(), tmpTrackPoint)) {
	                int x = (int) tileScreenX((float)tmpTrackPoint.x);
	                int y = (int) tileScreenY((float)tmpTrackPoint.y);
	                SpotOverlay overlay = (holder.track == TrackManager.instance.getCurrentTrack() ? getTrackPosCurrentOverlay() : getTrackPosSelectedOverlay());
	                overlay.draw(x, y);
                }
			 }
			 if (holder.track.anchor != null) {
					if (map.findNearest(holder.track.anchor.getLatitude(), holder.track.anchor.getLongitude(), tmpTrackPoint)) {
		                int x = (int) tileScreenX((float)tmpTrackPoint.x);
		                int y = (int) tileScreenY((float)tmpTrackPoint.y);
		                SpotOverlay overlay = (holder.track == TrackManager.instance.getCurrentTrack() ? getTrackPosCurrentSyncOverlay() : getTrackPosSelectedSyncOverlay());
		                overlay.draw(x, y);
	                }
				 }
		}

		MapInfo.MapPoint mp = new MapInfo.MapPoint(0, 0);
		for (TrackHolder holder : (ArrayList<TrackHolder>)trackHolders) {
			List l = holder.track.getEvents();
			if (l == null) continue;
			for (TrackEvent p : (List<TrackEvent>)l) {
				if (map.findNearest(p.getLatitude(), p.getLongitude(), mp)) {
	                int x = (int) tileScreenX((float)mp.x);
	                int y = (int) tileScreenY((float)mp.y);
	                TrackMarkerOverlay overlay = getTrackMarker(p);
	                overlay.draw(x, y);
	            }
			}
		}
		mp.x = 0;
		mp.y = 0;
		for (MeetingInfo meeting : (Iterable<MeetingInfo>) meetings) {
			if (meeting.isRecent()) {
				if (locateMeeting(meeting, mp)) {
			        int x = (int) tileScreenX((float)mp.x);
			        int y = (int) tileScreenY((float)mp.y);
					MeetingOverlay overlay = getMeetingOverlay();
			        overlay.draw(x, y);
				}
			}
	    }
		// place.latLng and spot.point already hold image coordinates, written by
		// setPlaces/setSpots, so no projection is needed here.
		for (Place place : (Iterable<Place>) places) {
			if (place.latLng != null) {
				int x = (int) tileScreenX((float)place.latLng.x);
				int y = (int) tileScreenY((float)place.latLng.y);
				PlaceOverlay overlay = getPlaceOverlay();
				overlay.draw(x, y);
			}
	    }
		mp.x = 0;
		mp.y = 0;
		for (TrackHolder holder : (ArrayList<TrackHolder>)trackHolders) {
			List l = holder.track.getSegments();
			if (l == null) continue;
			for (PhotoThumbnail p : (List<PhotoThumbnail>)l) {
				if (map.findNearest(p.location.getLatitude(), p.location.getLongitude(), mp)) {
	                int x = (int) tileScreenX((float)mp.x);
	                int y = (int) tileScreenY((float)mp.y);
	                TrackPhotoOverlay overlay = getTrackPhotoOverlay();
	                overlay.draw(x, y);
	            }
			}
		}
		for (MapMarker spot : (Iterable<MapMarker>) spots) {
			if (spot.point != null) {
				int x = (int) tileScreenX((float)spot.point.x);
				int y = (int) tileScreenY((float)spot.point.y);
				SpotOverlay overlay = getSpotOverlay();
				overlay.draw(x, y);
			}
	    }
		
		Texture selectedOverlay = null;
		// Option bit 8 turns friend icons on.
		if ((options & 8) != 0) {
			Region occupied = new Region();
			mp.x = 0;
			mp.y = 0;
		    for (Friend friend : (Iterable<Friend>) friends) {
		    	Location l = friend.getLocation();
		    	if (l != null) {
		    		if (map.findNearest(l.getLatitude(), l.getLongitude(), mp)) {
		    			FriendOverlay overlay = (FriendOverlay) friendOverlays.get(friend.getUserId());
		    			if (overlay == null) {
		    				overlay = new FriendOverlay(gl, friend);
		    				friendOverlays.put(friend.getUserId(), overlay);
		    			} else if (!overlay.friendSignature.equals(friend.getRevision())) {
		    				overlay.loadDrawable(friend.getIcon(getContext()));
		    			}
		                int x = (int) tileScreenX((float)mp.x);
		                int y = (int) tileScreenY((float)mp.y);
		                while (occupied.contains(x, y) && x > 0) x--; // avoid duplications
		                occupied.op(x - 2, y - 2, x + 1, y + 1, Region.Op.UNION);
		                overlay.draw(x, y);
		                if (selected == friend) {
		                	selectedOverlay = overlay;
		                }
	                }
		    	}
		    }
	    }

		Location curLoc = AppState.INSTANCE.getCurLocation();
		boolean drawAsFriend = true;
		if (curLoc != null && ((options & 3) != 0)) {
			if (map.findNearest(curLoc.getLatitude(), curLoc.getLongitude(), tmpPoint)) {
				// Bit 2 uses the blinking or direction marker. With only bit 1, a new
				// FriendOverlay is built on every call instead of being cached.
				if ((options & 2) != 0) {
					MyLocationOverlay overlay = getCurMyLocationOverlay();
					if (overlay != null) {
						overlay.draw((int)tileScreenX(tmpPoint.x), (int)tileScreenY(tmpPoint.y));
					}
					drawAsFriend = false;
					
				} else {
					FriendOverlay overlay = new FriendOverlay(gl, AppState.INSTANCE.getUserInfo());
					overlay.draw((int)tileScreenX(tmpPoint.x), (int)tileScreenY(tmpPoint.y));
				}
			}
		}
		// This local shadows the field; each show*Balloon method updates the field and returns the
		// same object.
		BalloonOverlay balloon = null;
    	// Only the first branch that matches gets a balloon, so when several selection fields are
    	// set, this order decides which one shows.
    	if (selected == AppState.INSTANCE.getUserInfo()) {
    		if (!drawAsFriend) {
    			balloon = getMyBalloonOverlay();
    			if (balloon != null) {
    				MyLocationOverlay overlay = getCurMyLocationOverlay();
    				if (overlay != null) {
    					balloon.draw(overlay.offsetX, overlay.offsetY - DisplayUtil.dpToPx(getContext(), 12));
    				}
    			}
    		}
    	} else if (selected != null) {
	        // A friend balloon needs the friend's icon to have been drawn in this call, because
	        // its offsets position the balloon.
	        if (selectedOverlay != null && (options & 8) != 0) {
                balloon = showFriendBalloon(selected);
                if (balloon != null) {
                	balloon.draw(selectedOverlay.offsetX, selectedOverlay.offsetY - selectedOverlay.height - DisplayUtil.dpToPx(getContext(), 4));
                }    				    			
	        } 
    	} else if (selectedTrackPhoto != null) {
    		if (map.findNearest(selectedTrackPhoto.location.getLatitude(), selectedTrackPhoto.location.getLongitude(), mp)) {
    			int x = (int) tileScreenX((float)mp.x);
    			int y = (int) tileScreenY((float)mp.y);
            	balloon = showPhotoBalloon(selectedTrackPhoto);
                if (balloon != null) {
                	balloon.draw(x, y - DisplayUtil.dpToPx(getContext(), 12));
                }
    		}
	    	
    	} else if (selectMarker != null) {
    		if (map.findNearest(selectMarker.getLatitude(), selectMarker.getLongitude(), mp)) {
    			int x = (int) tileScreenX((float)mp.x);
    			int y = (int) tileScreenY((float)mp.y);
            	balloon = showTrackEventBalloon(selectMarker, selectedTrack);
                if (balloon != null) {
                	balloon.draw(x, y - getTrackMarker(selectMarker).height - DisplayUtil.dpToPx(getContext(), 2));
                }
    		}
    	} else if (selectMeeting != null && selectMeeting.isRecent()) {

    		if (locateMeeting(selectMeeting, mp)) {
    			int x = (int) tileScreenX((float)mp.x);
    			int y = (int) tileScreenY((float)mp.y);
            	balloon = showMeetingBalloon(selectMeeting);
                if (balloon != null) {
                	balloon.draw(x, y - getMeetingOverlay().height - DisplayUtil.dpToPx(getContext(), 2));
                }
    		}
    	} else if (selectPlace != null) {
    		if (selectPlace.latLng != null) {
    			int x = (int) tileScreenX((float)selectPlace.latLng.x);
    			int y = (int) tileScreenY((float)selectPlace.latLng.y);
            	balloon = showPlaceBalloon(selectPlace);
                if (balloon != null) {
                	balloon.draw(x, y - DisplayUtil.dpToPx(getContext(), 8));
                }
    		}
    	} else if (selectSpot != null) {
    		if (selectSpot.point != null) {
    			int x = (int) tileScreenX((float)selectSpot.point.x);
    			int y = (int) tileScreenY((float)selectSpot.point.y);
            	balloon = showSpotBalloon(selectSpot);
                if (balloon != null) {
                	balloon.draw(x, y - DisplayUtil.dpToPx(getContext(), 8));
                }
    		}
    	} else if (selectedLocation != null) {
    		if (map.findNearest(selectedLocation.getLatitude(), selectedLocation.getLongitude(), tmpTrackPoint)) {
    			int x = (int) tileScreenX((float)tmpTrackPoint.x);
    			int y = (int) tileScreenY((float)tmpTrackPoint.y);

            	balloon = showTimeBalloon(selectedLocation);    				    			
                if (balloon != null) {
                	balloon.draw(x, y - DisplayUtil.dpToPx(getContext(), 8));
                }
    		}
    	}
		
		// Skipped during a drag because setFingerIsDown manages the margins then.
		if (!getFingerIsDown()) {
	    	int mleft = marginLeft;
	    	int mtop = marginTop;
	    	int mright = marginRight;
	    	int mbottom = marginBottom;
	    	if (balloon != null) {
				int v = balloon.offsetY - balloon.height; // top edge of the balloon
				// Margins grow by how far the balloon sticks out past the image edge, so scrolling
				// can reveal it. Example: image top at screen y 20 and balloon top at −30 give
				// marginTop 50.
				marginTop = Math.max(0, (int) tileScreenY(0.0) - v);
				if (!wrapX) {
					v = balloon.offsetX - balloon.width / 2; // left edge of the balloon
					marginLeft = Math.max(0, (int) tileScreenX(0.0) - v);
					marginRight = Math.max(0, balloon.offsetX + balloon.width / 2 - (int) tileScreenX(imageWidth));
					// The right margin's change is added to the scroll so the image stays in place
					// on screen.
					scrollX += marginRight - mright;
				}
		    	if (mleft != marginLeft || mtop != marginTop || mright != marginRight || mbottom != marginBottom) {
					updateLimits();
					requestRedraw();
		    	}
	    	} else {
		    	// With no balloon, margins go back to zero through setMargins, which also corrects
		    	// the scroll.
		    	if (mleft != 0 || mtop != 0 || mright != 0 || mbottom != 0) {
					setMargins(0, 0, 0, 0);
		    	}
	    	}
		}
	}

	/**
	 * Picks one of four textures by blinkState and by whether the location marker setting equals 1
	 * (direction arrow). The refresh loop flips blinkState each second, alternating the _1 and _2
	 * icons.
	 */
	private MyLocationOverlay getCurMyLocationOverlay() {
		if (gl == null) return null;
		if (blinkState == 0) {
			if (AppState.INSTANCE.getUserInfo().getLocationMarker() == 1) {
				if (directionOverlay == null) {
					directionOverlay = new DirectionOverlay(gl, getResources().getDrawable(R.drawable.ic_maps_indicator_current_direction_1));
				}
				return directionOverlay;
			}
			if (myLocationOverlay == null) {
				myLocationOverlay = new MyLocationOverlay(gl, getResources().getDrawable(R.drawable.ic_marker_current_location_1));
			}
			return myLocationOverlay;
		}
		if (AppState.INSTANCE.getUserInfo().getLocationMarker() == 1) {
			if (directionOverlayAlt == null) {
				directionOverlayAlt = new DirectionOverlay(gl, getResources().getDrawable(R.drawable.ic_maps_indicator_current_direction_2));
			}
			return directionOverlayAlt;
		}
		if (myLocationOverlayAlt == null) {
			myLocationOverlayAlt = new MyLocationOverlay(gl, getResources().getDrawable(R.drawable.ic_marker_current_location_2));
		}
		return myLocationOverlayAlt;
	}

	/**
	 * Like the other marker getters, this builds its texture on first use with the current gl, and
	 * it is rebuilt after the field is nulled on a context or map change.
	 */
	private MeetingOverlay getMeetingOverlay() {
		if (meetingOverlay == null) {
			meetingOverlay = new MeetingOverlay(gl, getResources().getDrawable(R.drawable.ic_marker_meeting));
		}
		return meetingOverlay;
	}

	private BalloonOverlay getMyBalloonOverlay() {
		if (gl == null) return null;
		// Reused while it is anchored to the user. When there is no current location, the field is
		// returned as it stands.
		if (balloon != null && balloon.getAnchor() == AppState.INSTANCE.getUserInfo()) {
			return balloon;
		}
		AppState provider = AppState.INSTANCE;
		if (provider.getCurLocation() != null) {
	        balloonLayout.setTitle(getContext().getString(R.string.my_location));
	        balloonLayout.setInfo(provider.getUserInfo().getAccuracyText(provider.getUserInfo().getFormatOptions()));
	        balloonLayout.setThumb(null);
	        
	        balloonLayout.setMarkerHeight(0);
	        balloonLayout.setTipHeight(DisplayUtil.dpToPx(getContext(), 10));
	        balloonLayout.setMaxWidth(viewWidth * 2 / 3);
			// Raw sizes passed as measure specs carry mode UNSPECIFIED, so the layout's size
			// follows its content and its max width.
			balloonLayout.measure(viewWidth, viewHeight);
			balloonWidth = balloonLayout.getMeasuredWidth();
			balloonHeight = balloonLayout.getMeasuredHeight();
			balloonLayout.layout(0, 0, balloonWidth, balloonHeight);
			balloon = new BalloonOverlay(gl, balloonLayout, provider.getUserInfo());
		}
		return balloon;
	}

	private PlaceOverlay getPlaceOverlay() {
		if (placeOverlay == null) {
			placeOverlay = new PlaceOverlay(gl, getResources().getDrawable(R.drawable.ic_marker_place));
		}
		return placeOverlay;
	}

	private SpotOverlay getSpotOverlay() {
		if (spotOverlay == null) {
			spotOverlay = new SpotOverlay(gl, getResources().getDrawable(R.drawable.ic_marker_spot));
		}
		return spotOverlay;
	}

	private TrackPhotoOverlay getTrackPhotoOverlay() {
		if (trackPhotoOverlay == null) {
			trackPhotoOverlay = new TrackPhotoOverlay(gl, getResources().getDrawable(R.drawable.ic_marker_track_photo));
		}
		return trackPhotoOverlay;
	}

	private SpotOverlay getTrackPosCurrentOverlay() {
		if (trackPosCurrentOverlay == null) {
			trackPosCurrentOverlay = new SpotOverlay(gl, getResources().getDrawable(R.drawable.ic_marker_track_pos_red));
		}
		return trackPosCurrentOverlay;
	}

	private SpotOverlay getTrackPosCurrentSyncOverlay() {
		if (trackPosCurrentSyncOverlay == null) {
			trackPosCurrentSyncOverlay = new SpotOverlay(gl, getResources().getDrawable(R.drawable.ic_marker_track_pos_sync_red));
		}
		return trackPosCurrentSyncOverlay;
	}

	private SpotOverlay getTrackPosSelectedOverlay() {
		if (trackPosSelectedOverlay == null) {
			trackPosSelectedOverlay = new SpotOverlay(gl, getResources().getDrawable(R.drawable.ic_marker_track_pos_blue));
		}
		return trackPosSelectedOverlay;
	}

	private SpotOverlay getTrackPosSelectedSyncOverlay() {
		if (trackPosSelectedSyncOverlay == null) {
			trackPosSelectedSyncOverlay = new SpotOverlay(gl, getResources().getDrawable(R.drawable.ic_marker_track_pos_sync_blue));
		}
		return trackPosSelectedSyncOverlay;
	}

	private TrackMarkerOverlay getTrackMarker(TrackEvent p) {
		TrackMarkerOverlay overlay;
		// Type 0 gets the start icon, 2 the end icon, and every other type the waypoint icon.
		switch (p.type) {
			case 0: {
	                if (startOverlay == null) {
	                        startOverlay = new TrackMarkerOverlay(gl, getResources().getDrawable(R.drawable.ic_marker_track_start));
	                }
	                overlay = startOverlay;
	                break;
	            }
             case 2: {
                 if (endOverlay == null) {
                         endOverlay = new TrackMarkerOverlay(gl, getResources().getDrawable(R.drawable.ic_marker_track_end));
                 }
                 overlay = endOverlay;
                 break;
             }
             default: {
                 if (waypointOverlay == null) {
                         waypointOverlay = new TrackMarkerOverlay(gl, getResources().getDrawable(R.drawable.ic_marker_track_waypoint));
                 }
                 overlay = waypointOverlay;
                 break;
             }
         }
        return overlay;
	}
	
	@Override
	public void setAutoZoom (boolean zoom) {
		if (zoom) {
			container.setVisibility(View.VISIBLE);
			// The view adds itself only when the container is empty, so calling again does not add
			// it twice.
			if (container.getChildCount() == 0) {
				container.addView(this);
			}
			setVisibility(View.VISIBLE);
		} else {
			setVisibility(View.GONE);
			container.removeView(this);
			container.setVisibility(View.GONE);
		}
	}

	@Override
	public void clearOverlays () {
	}

	@Override
	public boolean isEditing () {
		// Reports editing whenever setPlaces left at least one place on the map.
		return !places.isEmpty();
	}

	@Override
	public void setLocked (boolean locked) {
		clickable = locked;
	}

	@Override
	public void zoomToBox (double lat1, double lng1, double lat2, double lng2) {
		selectedUser = null;
		if (map == null) return;
		MapInfo.MapPoint nw = new MapInfo.MapPoint(0, 0);
		// A corner that cannot be projected falls back to the matching image corner, so the box is
		// clipped to the image.
		if (!map.findNearest(lat1, lng1, nw)) {
			nw.x = 0;
			nw.y = 0;
		}
		MapInfo.MapPoint ne = new MapInfo.MapPoint(0, 0);
		if (!map.findNearest(lat1, lng2, ne)) {
			ne.x = imageWidth;
			ne.y = 0;
		}
		MapInfo.MapPoint sw = new MapInfo.MapPoint(0, 0);
		if (!map.findNearest(lat2, lng1, sw)) {
			sw.x = 0;
			sw.y = imageHeight;
		}
		MapInfo.MapPoint se = new MapInfo.MapPoint(0, 0);
		if (!map.findNearest(lat2, lng2, se)) {
			se.x = imageWidth;
			se.y = imageHeight;
		}
		double minx = Math.min(nw.x, sw.x);
		double maxx = Math.max(ne.x, se.x);
		double miny = Math.min(nw.y, ne.y);
		double maxy = Math.max(sw.y, se.y);

		// When tracks are shown, 128 density units at the bottom are left out of the fit.
		double bottomPadding = !trackHolders.isEmpty() ? DisplayUtil.getDensity(getContext()) * 128.0f : 0;
		// Fits the box to 90% of the view. Example: view 1000×800, box 500×200 image px, no
		// tracks: min(2, 4) × 0.9 = 1.8.
		float zoom = (float) Math.min(viewWidth / (maxx - minx), (viewHeight - bottomPadding) / (maxy - miny)) * 0.9f;

		float newX = (float) (minx + maxx) / 2;
		float newY = (float) (miny + maxy) / 2;
		setZoomAt(zoom, newX, newY);
		// Reads back this.zoom as setZoomAt left it rather than the requested value.
		map.scale = this.zoom;
		map.scaleX = newX;
		map.scaleY = newY;
    	requestRedraw();
	}
	
	@Override
	protected void onLongPressed(MotionEvent e) {
		if (!clickable) return;
		Location l = new Location("");
		// Screen coordinates are clamped into the image before isInside converts them to a
		// Location.
		double x = Math.min(imageWidth, Math.max(0, screenToWorldX((int) e.getX())));
		double y = Math.min(imageHeight, Math.max(0, screenToWorldY((int) e.getY())));
		if (map.isInside(x, y, l)) {
			BalloonUiUtils.showMapLongPressMenu((Activity) getContext(), l, x, y, map);
		}
	}
	
	@Override
	protected void onPositionChanged() {
		super.onPositionChanged();
		if (mapObserver != null) {
			mapObserver.onReady();
		}
	}
	@Override
	protected void onTouchDown(int x, int y, MotionEvent e) {
		super.onTouchDown(x, y, e);
		// Any touch clears selectedUser, so the refresh loop stops following a friend once the
		// user moves the map.
		selectedUser = null;
	    // A press on the balloon drops it so the next frame rebuilds it with the pressed look.
	    if (balloon != null && balloon.hitTest(x, y) >= 0) {
	    	balloonPressed = true;
	        balloon = null;    
	        requestRedraw(); // redraw to show the pressed balloon
	    }
	    
	}
	@Override
	protected void onTouchMove(int x, int y, MotionEvent e) {
		super.onTouchMove(x, y, e);
		selectedUser = null;
	}
	@Override
	protected void onTouchUp(int x, int y, MotionEvent e) {
		super.onTouchUp(x, y, e);
		if (balloonPressed) {
            // The balloon stays pressed for four times the platform's pressed-state duration
            // before the runnable clears it.
            postDelayed(hidePressedRunnable, ViewConfiguration.getPressedStateDuration()*4);
		}		
	}
	@Override
	public boolean onSingleTapConfirmed (MotionEvent e) {
    	if (gl == null) return false;
		int x = (int) e.getX();
	    int y = (int) e.getY();
	    // A tap inside the balloon opens details for the selection. Friend, own-location and photo
	    // cases return at once; the others fall through and select again from the tap.
	    if (balloon != null && (balloon.hitTest(x, y) >= 0) && clickable) {
	    	if (selected != null) {
	    		if (selected != AppState.INSTANCE.getUserInfo()) {
	                Intent friendInfoActivity = new Intent(getContext(), UserInfoActivity.class);
	                UserInfoActivity.friend = selected;
	                ((Activity) getContext()).startActivityForResult(friendInfoActivity, 12);
	    		} else {
		        	BalloonUiUtils.showLocationMenu((Activity)getContext(), this, AppState.INSTANCE.getCurLocation(), map);
	    		}
        		return false;
        	}
	    	if (selectMeeting != null) {
        		if (AppState.INSTANCE.isRegistered()) {
		    		Intent intent = new Intent(getContext(), MeetingInfoActivity.class);
		    		intent.putExtra("meeting_id", selectMeeting.appId);
		            ((Activity) getContext()).startActivityForResult(intent, 30);
        		} else {
		    		Intent popupActivity = new Intent(getContext(), RegistrationPromptActivity.class);
		    		popupActivity.putExtra("prompt_text_id", R.string.lbl_registration_prompt_meetings);
		    		((Activity) getContext()).startActivityForResult(popupActivity, 13);
        		}
        	} else if (selectPlace != null) {
				BalloonUiUtils.showPlaceMenuOrFetch((Activity) getContext(), selectPlace, map);
			} else if (selectSpot != null) {
				BalloonUiUtils.showSpotMenu((Activity) getContext(), selectSpot, map);
			} else if (selectedLocation != null) {
		        BalloonUiUtils.showLocationSettings((Activity) getContext(), selectedLocation, map);
	        } else if (selectedTrackPhoto != null) {
	        	BalloonUiUtils.openImage((Activity) getContext(), selectedTrackPhoto);
	        	requestRedraw();
	        	return false;
	        }
	    }
    	int minDistance = -1;
	    Texture selectedOverlay = null;
	    // Keeps the friend or own-location icon whose hit test gives the smallest squared distance
	    // to the tap.
	    for (Object obj : friendOverlays.values()) {
	    	FriendOverlay overlay = (FriendOverlay) obj;
		    int md = overlay.hitTest(x, y);
	    	if ((md >= 0) && (minDistance < 0 || md < minDistance)) {
	    		selectedOverlay = overlay;
	    		minDistance = md;
	    	}
	    }
	    MyLocationOverlay myLocOverlay = getCurMyLocationOverlay();
	    if (myLocOverlay != null) {
		    int md = myLocOverlay.hitTest(x, y);
	    	if ((md >= 0) && (minDistance < 0 || md < minDistance)) {
	    		selectedOverlay = myLocOverlay;
	    		minDistance = md;
	    	}
	    }
	    // All selections are cleared first; the loops below may then set several fields, and
	    // drawOverlays' branch order decides which balloon appears.
	    selectedUser = null;
	    selected = null;
	    selectMarker = null;
	    selectedTrackPhoto = null;
	    selectMeeting = null;
	    selectPlace = null;
	    selectSpot = null;
	    selectedLocation = null;
	    selectedTrack = null;
	    balloon = null;    
	    if (selectedOverlay != null) {
	    	if (selectedOverlay instanceof FriendOverlay) {
				selected = ((FriendOverlay)selectedOverlay).friend;
		        selectedUser = selected;
		        friends.remove(selected); // put to list end for fast location
		        friends.add(selected);
	    	} else if (selectedOverlay instanceof MyLocationOverlay) {
	    		selected = AppState.INSTANCE.getUserInfo();
		        selectedUser = AppState.INSTANCE.getUserInfo();
	    	}
            // Scrolls so the tapped point moves to the view centre. Example: tap at x 700 in a
            // 1000 px view scrolls right by 200.
            setScroll(scrollX + (x - viewWidth / 2), scrollY + (y - viewHeight / 2));
	    }
    	MapInfo.MapPoint mp = new MapInfo.MapPoint(0, 0);

	    // The waypoint texture's size serves as hit box for every event, whatever icon the event
	    // is drawn with.
	    if (waypointOverlay == null) {
	    	waypointOverlay = new TrackMarkerOverlay(gl, getResources().getDrawable(R.drawable.ic_marker_track_waypoint));
	    }
		for (TrackHolder holder : (ArrayList<TrackHolder>)trackHolders) {
			List l = holder.track.getEvents();
			if (l == null) continue;
			for (TrackEvent p : (List<TrackEvent>)l) {
				if (map.findNearest(p.getLatitude(), p.getLongitude(), mp)) {
	                int trackMarkerX = (int) tileScreenX(mp.x);
	                int trackMarkerY = (int) tileScreenY(mp.y);
	                Texture overlay = waypointOverlay;
	                // The box lies above the point, matching TrackMarkerOverlay's bottom-edge
	                // placement. minDistance holds only the friend result, so the comparison sets
	                // selectMarker either when no friend was hit or when this event is closer than
	                // the nearest friend.
	                if (x > trackMarkerX - overlay.width / 2 && x < trackMarkerX + overlay.width / 2) {
	                	if (y > trackMarkerY - overlay.height && y < trackMarkerY) {
	                		int v = (trackMarkerX - x) * (trackMarkerX - x) + (trackMarkerY - overlay.height / 2- y) * (trackMarkerY - overlay.height / 2- y);
	                		if (minDistance < 0 || v < minDistance) {
	                			selectMarker = p;
	                			selectedTrack = holder.track;
	                		}
	                	}
	                }
	            }
			}
		}
		mp.x = 0;
		mp.y = 0;
		if (trackPhotoOverlay == null) {
			trackPhotoOverlay = getTrackPhotoOverlay();
		}
		for (TrackHolder holder : (ArrayList<TrackHolder>)trackHolders) {
			List l = holder.track.getSegments();
			if (l == null) continue;
			for (PhotoThumbnail p : (List<PhotoThumbnail>)l) {
				if (map.findNearest(p.location.getLatitude(), p.location.getLongitude(), mp)) {
	                int markerX = (int) tileScreenX(mp.x);
	                int markerY = (int) tileScreenY(mp.y);
	                Texture overlay = trackPhotoOverlay;
	                if (x > markerX - overlay.width / 2 && x < markerX + overlay.width / 2) {
	                	if (y > markerY - overlay.height / 2 && y < markerY + overlay.height / 2) {
	                		int v = (markerX - x) * (markerX - x) + (markerY - overlay.height / 2- y) * (markerY - overlay.height / 2- y);
	                		if (minDistance < 0 || v < minDistance) {
	                			selectedTrackPhoto = p;
	                		}
	                	}
	                }
	            }
			}
		}
		
		if (meetingOverlay == null) {
			meetingOverlay = getMeetingOverlay();
		}
		mp.x = 0;
		mp.y = 0;
		for (MeetingInfo meeting : (Iterable<MeetingInfo>) meetings) {
			if (locateMeeting(meeting, mp)) {
				if (meeting.isRecent()) {
			        int meetingMarkerX = (int) tileScreenX((float)mp.x);
		            int meetingMarkerY = (int) tileScreenY((float)mp.y);
	                Texture overlay = meetingOverlay;
	                if (x > meetingMarkerX - overlay.width / 2 && x < meetingMarkerX + overlay.width / 2) {
	                	if (y > meetingMarkerY - overlay.height && y < meetingMarkerY) {
	                		int v = (meetingMarkerX - x) * (meetingMarkerX - x) + (meetingMarkerY - overlay.height / 2- y) * (meetingMarkerY - overlay.height / 2- y);
	                		if (minDistance < 0 || v < minDistance) {
	                			selectMeeting = meeting;
	                		}
	                	}
	                }
				}
	        }
	    }
		if (placeOverlay == null) {
			placeOverlay = getPlaceOverlay();
		}
		for (Place place : (Iterable<Place>) places) {
			if (place.latLng != null) {
                int placeMarkerX = (int) tileScreenX((float)place.latLng.x);
                int placeMarkerY = (int) tileScreenY((float)place.latLng.y);
                Texture overlay = placeOverlay;
                if (x > placeMarkerX - overlay.width / 2 && x < placeMarkerX + overlay.width / 2) {
                	if (y > placeMarkerY - overlay.height / 2 && y < placeMarkerY + overlay.height / 2) {
                		int v = (placeMarkerX - x) * (placeMarkerX - x) + (placeMarkerY - overlay.height / 2- y) * (placeMarkerY - overlay.height / 2- y);
                		if (minDistance < 0 || v < minDistance) {
                			selectPlace = place;
                		}
                	}
                }
			}			
	    }
		if (spotOverlay == null) {
			spotOverlay = getSpotOverlay();
		}
		for (MapMarker spot : (Iterable<MapMarker>) spots) {
			if (spot.point != null) {
                int spotMarkerX = (int) tileScreenX((float)spot.point.x);
                int spotMarkerY = (int) tileScreenY((float)spot.point.y);
                Texture overlay = spotOverlay;
                if (x > spotMarkerX - overlay.width / 2 && x < spotMarkerX + overlay.width / 2) {
                	if (y > spotMarkerY - overlay.height / 2 && y < spotMarkerY + overlay.height / 2) {
                		int v = (spotMarkerX - x) * (spotMarkerX - x) + (spotMarkerY - overlay.height / 2- y) * (spotMarkerY - overlay.height / 2- y);
                		if (minDistance < 0 || v < minDistance) {
                			selectSpot = spot;
                		}
                	}
                }
			}			
	    }

	    if (trackPosSelectedOverlay == null) {
	    	trackPosSelectedOverlay = getTrackPosSelectedOverlay();
	    }
	    selectedLocation = null;
	    // The last position of the last stopped track can be picked only while both a current
	    // track and a last stopped track exist.
	    if (TrackManager.instance.getCurrentTrack() != null && TrackManager.instance.getLastStoppedTrack() != null) {
			for (TrackHolder holder : (ArrayList<TrackHolder>)trackHolders) {
				if (holder.track == TrackManager.instance.getLastStoppedTrack()) {
					if (holder.track.lastLocation != null) {
						if (map.findNearest(holder.track.lastLocation.getLatitude(), holder.track.lastLocation.getLongitude(), tmpTrackPoint)) {
			                int x1 = (int) tileScreenX((float)tmpTrackPoint.x);
			                int y1 = (int) tileScreenY((float)tmpTrackPoint.y);
			                Texture overlay = trackPosSelectedOverlay;
			                if (x > x1 - overlay.width / 2 && x < x1 + overlay.width / 2) {
			                	if (y > y1 - overlay.height / 2 && y < y1 + overlay.height / 2) {
			                		selectedLocation = holder.track.lastLocation;
			                		// Stored in seconds so showTimeBalloon can reuse its balloon
			                		// until the sync offset changes.
			                		lastSyncTime = TrackSyncManager.instance.syncOffset / 1000;
			                	}
			                }
			             }
					 }
				}
			}
		}
		requestRedraw();
		return false;
	}

	boolean locateMeeting(MeetingInfo meeting, MapInfo.MapPoint mp) {
		// When the map id equals the meeting's appId, the stored map coordinates are used
		// directly; otherwise the meeting's location is projected.
		if (map.getMapId().equals(meeting.appId)) {
			mp.x = meeting.mapX;
			mp.y = meeting.mapY;
			return true;
		} else {
	    	Location l = meeting.getLocation();
        	if (l != null) {
        		return map.findNearest(l.getLatitude(), l.getLongitude(), mp);
        	}
    	}
		return false;
	}
	
	@Override
	protected void setFingerIsDown (boolean value) {
		super.setFingerIsDown(value);
		if (!wrapX) {
			if (value) {
				savedMarginLeft = marginLeft;
				savedMarginTop = marginTop;
				savedMarginRight = marginRight;
				savedMarginBottom = marginBottom;
		    	// While a finger is down, each margin grows by a sixth of the view's size so the
		    	// map can be dragged past its edges. Example: a 1080 px wide view gains 180 px on
		    	// each side.
		    	setMargins(savedMarginLeft + viewWidth / 6, savedMarginTop + viewHeight / 6, savedMarginRight + viewWidth / 6, savedMarginBottom + viewHeight / 6);
			} else {
		    	setMargins(savedMarginLeft, savedMarginTop, savedMarginRight, savedMarginBottom);
				requestRedraw();
			}			
		}
	}

	@Override
	public void setFriends(FriendList friendList) {
		// Only a balloon anchored to some other friend is dropped; the own-location and other
		// balloons survive a new friend list.
		if (balloon != null && balloon.getAnchor() != AppState.INSTANCE.getUserInfo() && balloon.getAnchor() instanceof Friend) {
			this.balloon = null;    
		}
		friends = friendList;
		requestRedraw();
	}

	@Override
    public void setMap(MapInfo map) {
    	// A running track load is cancelled only when the map really changes, since its holders
    	// were projected on the old map.
    	if (trackTask != null && this.map != map) {
    		trackTask.cancel(true);
    	}
		if (map != null) {
			SylatraLog.logInfo("MapPictureView", "set Map (" + map.getName() + ") X=" + map.scaleX + " Y=" + map.scaleY + " z=" + map.scale);
		} else {
			SylatraLog.logInfo("MapPictureView", "set Map == null");
		}
		this.map = map;
    	// Runs before the tile source is created, so map.scale, scaleX and scaleY are set when
    	// setTileSource reads them.
    	restoreMapState();
        friendOverlays.clear();
        labelOverlays.clear();
        balloon = null;
		myLocationOverlay = null;
		myLocationOverlayAlt = null;
		directionOverlay = null;
		directionOverlayAlt = null;
		startOverlay = null;
		endOverlay = null;
		waypointOverlay = null;
		trackPhotoOverlay = null;
		meetingOverlay = null;
		placeOverlay = null;
		spotOverlay = null;
		trackPosCurrentOverlay = null;
		trackPosSelectedOverlay = null;
		trackPosCurrentSyncOverlay = null;
		trackPosSelectedSyncOverlay = null;
		balloonPressed = false;
    	if (map != null) {
    		try {
				// If ensurePoints throws, the elevation task is not started either, because both
				// are in the same try.
				map.ensurePoints();
				if (map.getInfo().elevationFlag) {
	        		AsyncTaskRunner.execute(new ElevationLoadTask(), new Void[0]);
				}
			} catch (ServerException e) {
				SylatraLog.logErrorWithThrowable("MapPictureView", "failed to ensure map points", e);
	    		Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			}
    		if (map.isAbsent()) {
    	    	// Builds the missing map data in the background. A null result calls setMap again
    	    	// with the task's mapSource; a non-null result is shown as the error text.
    	    	AsyncTaskRunner.execute(new GenerateTilesTask(getContext(), map) {
    	    		@Override
    	    		protected void dismissDialog(String result) {
    	    			super.dismissDialog(result);
    	    			if (result == null) {
							MapPictureView.this.setMap(mapSource);
						} else {
				    		Toast.makeText(getContext(), result, Toast.LENGTH_LONG).show();
						}
    	    		}
    	    		@Override
    	    		protected void onPostExecute(Object result) {
    	    			dismissDialog((String)result);
    	    		}
    	    	}, new Void[0]);    			
    		} else {
				TileSource tileSource = map.createTileSource();
				if (tileSource != null) {
					setTileSource(tileSource, map.scale, map.scaleX, map.scaleY);
				} else {
		    		Toast.makeText(getContext(), R.string.error_map_data_corrupted, Toast.LENGTH_LONG).show();
				}
    		}
    	}
    }

    public void setMarginsPercent(int percent) {
		// The image origin's screen position is measured before and after the change, and the
		// scroll moves by the difference so the map does not jump.
		float oldLeftX = tileScreenX(0.0);
		float oldTopY = tileScreenY(0.0);
		marginPercent = percent;
        float newLeftX = tileScreenX(0.0);
        float newTopY = tileScreenY(0.0);
        scrollX += newLeftX - oldLeftX;
        scrollY += newTopY - oldTopY;
		updateLimits();
    }
	@Override
	public View getView() {
		return this;
	}

	@Override
	public void setMapObserver(MapObserver mapObserver) {
		this.mapObserver = mapObserver;
	}
	@Override
	public void setMeetings (MeetingList meetings) {
		this.balloon = null;
		this.meetings = meetings;
		requestRedraw();
	}
	
	@Override
	public void setPlaces(PlaceList places) {
		balloon = null;
		this.places.clear();
		Place tmpPlace = selectPlace;
		selectPlace = null;
		
		if (map != null) {
			for (Place place : (Iterable<Place>) places) {
				// findNearest writes the image point into place.latLng. Only places on the map are
				// kept, and the old selection survives if a place with the same placeId comes
				// back.
				if (map.findNearest(place.lat, place.lng, place.latLng)) { 
					place.detailed = true;
					this.places.add(place);
					if (tmpPlace != null && tmpPlace.placeId.equals(place.placeId)) {
						selectPlace = place;
					}
				} else {
					place.detailed = false;
				}
			}
		}
		requestRedraw();
	}

	@Override
	public void setSpots(SpotList spots) {
		balloon = null;
		this.spots.clear();
		MapMarker tmpSpot = selectSpot;
		selectSpot = null;
		
		if (map != null) {
			for (MapMarker spot : (Iterable<MapMarker>) spots) {
				if (map.findNearest(spot.latitude, spot.longitude, spot.point)) { 
					spot.selected = true;
					this.spots.add(spot);
					// Spots are matched by identity, so the selection survives only if the same
					// object is passed in again.
					if (tmpSpot != null && tmpSpot == spot) {
						selectSpot = spot;
					}
				} else {
					spot.selected = false;
				}
			}
		}
		requestRedraw();
	}

	@Override
	public void setTracks(FileEntryList tracks) {
		if (trackTask != null) {
			trackTask.cancel(true);
		}
		selectMarker = null;
		selectedTrack = null;
		
		// Holders are emptied at once, so old tracks vanish before the new load finishes; an empty
		// or null list starts no task.
		trackHolders = new ArrayList();
		if (tracks != null && !tracks.isEmpty()) {
        	AsyncTaskRunner.execute(trackTask = new TrackLoadTask(tracks), new Void[0]);
        	requestRedraw();
		}
	}
	
	public void setMargins (int left, int top, int right, int bottom) {
		// Negative margins are clamped to 0, and the scroll is corrected as in setMarginsPercent
		// so the image stays in place.
		if (left < 0) left = 0;
		if (right < 0) right = 0;
		if (top < 0) top = 0;
		if (bottom < 0) bottom = 0;

		float oldLeftX = tileScreenX(0.0);
		float oldTopY = tileScreenY(0.0);
    	marginLeft = left;
    	marginTop = top;
    	marginRight = right;
    	marginBottom = bottom;
        float newLeftX = tileScreenX(0.0);
        float newTopY = tileScreenY(0.0);
        scrollX += newLeftX - oldLeftX;
        scrollY += newTopY - oldTopY;
		updateLimits();
	}

	@Override
	public void setLocations(List locations) {
		// Finds the selected photo again by imageId in the new track list; the last match wins,
		// and hidden photos clear the selection.
		if (selectedTrackPhoto != null) {
			long imageId = selectedTrackPhoto.imageId; 
			selectedTrackPhoto = null;
			if (AppState.INSTANCE.getUserInfo().isTrackingShowPhotos()) {
		    	for (Track track : (List<Track>)locations) {
					List l = track.getSegments();
					if (l == null) continue;
		            for (PhotoThumbnail p : (List<PhotoThumbnail>)l) {
		                if (imageId == p.imageId) {
		                	selectedTrackPhoto = p;
		                }
		            }
		    	}				
			} else {
				selectedTrackPhoto = null;
			}
		}
    	requestRedraw();
	}

	@Override
	public void drawPath(Location start, Location end, int percent) {
		// Samples the four ends of a centred cross whose size is percent of the shorter side, then
		// writes the smallest lat/lng into start and the largest into end. Example: 1000×600 at
		// 50% gives size 300 and points (500,150), (500,450), (350,300), (650,300).
		int size = Math.min(viewWidth, viewHeight) * percent / 100;
		final Point[] perimeter = new Point[] {
				new Point(viewWidth / 2, viewHeight / 2 - size / 2),
				new Point(viewWidth / 2, viewHeight / 2 + size / 2),
				new Point(viewWidth / 2 - size / 2, viewHeight / 2),
				new Point(viewWidth / 2 + size / 2, viewHeight / 2)
			};
        Location result;
        double minLatitude = 90;
        double maxLatitude = -90;
        double minLongitude = 180;
        double maxLongitude = -180;
        for (Point point : perimeter) {
            result = new Location("");
            double imageX = Math.min(imageWidth, Math.max(0, screenToWorldX(point.x)));
            double imageY = Math.min(imageHeight, Math.max(0, screenToWorldY(point.y)));
            map.isInside(imageX, imageY, result);
            double lat = result.getLatitude();
            double lng = result.getLongitude();
            minLatitude = Math.min(minLatitude, lat);
            maxLatitude = Math.max(maxLatitude, lat);
            minLongitude = Math.min(minLongitude, lng);
            maxLongitude = Math.max(maxLongitude, lng);
        }
        start.setLatitude(minLatitude);
        start.setLongitude(minLongitude);
        end.setLatitude(maxLatitude);
        end.setLongitude(maxLongitude);
	}

	@Override
	public boolean isWithinView(Location location) { 
		if (location == null) {
			return false;
		}
		if (map == null) return false;
		MapInfo.MapPoint mapPoint = new MapInfo.MapPoint(0, 0);
		if (!map.findNearest(location.getLatitude(), location.getLongitude(), mapPoint)) {
			return false;
		}		
		float x = tileScreenX(mapPoint.x); 
		float y = tileScreenY(mapPoint.y); 

		double newScrollX = scrollX + (x - viewWidth / 2);
		scrollX = newScrollX;
		scrollY += y - viewHeight / 2;
		// The new scroll is wrapped or clamped to 0..maxScroll directly, instead of going through
		// setScroll as isOnScreen does.
		scrollX = wrapX ? wrapScrollX(newScrollX) : Math.max(0, Math.min(newScrollX, maxScrollX));
		scrollY = Math.max(0, Math.min(scrollY, maxScrollY));
		map.scale = zoom;
		map.scaleX = (float) mapPoint.x;
		map.scaleY = (float) mapPoint.y;
		requestRedraw();
		return true;
	}

	@Override
	public boolean hasLocation() {
		selected = null;
		// Selects the user and centres on the current location. The result is false when there is
		// no location or it is off the map.
		selectedUser = AppState.INSTANCE.getUserInfo();
		return isOnScreen(AppState.INSTANCE.getCurLocation());
	}

	@Override
	public void zoomToSpan(Location start, Location end) {
		// Samples the four corners and four edge midpoints of the view and writes the lat/lng
		// bounds of what is visible into start and end.
		final Point[] perimeter = new Point[] {
			new Point(0, 0),
			new Point(viewWidth, 0),
			new Point(viewWidth, viewHeight),
			new Point(0, viewHeight),
			new Point(viewWidth / 2, 0),
			new Point(viewWidth / 2, viewHeight),
			new Point(0, viewHeight / 2),
			new Point(viewWidth, viewHeight / 2),
		};
		
        Location result;
        double minLatitude = 90;
        double maxLatitude = -90;
        double minLongitude = 180;
        double maxLongitude = -180;
        for (Point point : perimeter) {
            result = new Location("");
            double imageX = Math.min(imageWidth, Math.max(0, screenToWorldX(point.x)));
            double imageY = Math.min(imageHeight, Math.max(0, screenToWorldY(point.y)));
            map.isInside(imageX, imageY, result);
            double lat = result.getLatitude();
            double lng = result.getLongitude();
            minLatitude = Math.min(minLatitude, lat);
            maxLatitude = Math.max(maxLatitude, lat);
            minLongitude = Math.min(minLongitude, lng);
            maxLongitude = Math.max(maxLongitude, lng);
        }
        start.setLatitude(minLatitude);
        start.setLongitude(minLongitude);
        end.setLatitude(maxLatitude);
        end.setLongitude(maxLongitude);
	}
	
	@Override
	public boolean isOnScreen (Location location) {
		if (location == null) {
			return false;
		}
		if (map == null) return false;
		MapInfo.MapPoint imagePoint = new MapInfo.MapPoint(0, 0);
		if (!map.findNearest(location.getLatitude(), location.getLongitude(), imagePoint)) {
			return false;
		}		
		float x = tileScreenX(imagePoint.x);
		float y = tileScreenY(imagePoint.y);
		// Centres the location through setScroll, then records zoom and centre in the map. Returns
		// true whenever the location projects onto the map.
		setScroll(scrollX + (x - viewWidth / 2), scrollY + (y - viewHeight / 2));
		map.scale = zoom;
		map.scaleX = (float) imagePoint.x;
		map.scaleY = (float) imagePoint.y;
		return true;
	}

	@Override
	public void refresh() {
    	if (places.isEmpty()) {
    		return;
    	}
    	selectedUser = null;
    	if (places.size() == 1) {
			selectItem(places.get(0), false);
    	} else {
    		double minX = imageWidth;
    		double minY = imageHeight;
    		double maxX = 0;
    		double maxY = 0;
    		for (Place place : (Iterable<Place>) places) {
    			minX = Math.min(minX, place.latLng.x);
    			maxX = Math.max(maxX, place.latLng.x);
    			minY = Math.min(minY, place.latLng.y);
    			maxY = Math.max(maxY, place.latLng.y);
    		}
    		// Pads the places' bounding box by a tenth on each side. The right pad is taken after
    		// minX moved, so it is slightly larger. Example: 100..300 becomes 80..322.
    		double space90 = (maxX - minX) / 10;
    		minX = Math.max(0, minX - space90);
    		maxX = Math.min(imageWidth, maxX + (maxX - minX) / 10);
    		space90 = (maxY - minY) / 10;
    		minY = Math.max(0, minY - space90);
    		maxY = Math.min(imageHeight, maxY + (maxY - minY) / 10);
    		// The box is widened to include the current view, so the resulting zoom is never above
    		// the one needed for the visible area.
    		minX = Math.min(minX, screenToWorldX(0.0f));
    		maxX = Math.max(maxX, screenToWorldX(getWidth()));
    		minY = Math.min(minY, screenToWorldY(0.0f));
    		maxY = Math.max(maxY, screenToWorldY(getHeight()));
    		float zoom = (float) Math.min(viewWidth / (maxX - minX), viewHeight / (maxY - minY));

    		float newX = (float) (minX + maxX) / 2;
    		float newY = (float) (minY + maxY) / 2;
    		setZoomAt(zoom, newX, newY);
    		map.scale = this.zoom;
    		map.scaleX = newX;
    		map.scaleY = newY;
        	requestRedraw();    		
    	}
    }

	@Override
	public boolean selectItem (Object item, boolean autoScroll) {
		selectPlace = null;
		selectSpot = null;
		selectMarker = null;
		selectedTrackPhoto = null;
		selected = null;
		selectedUser = null;
		selectMeeting = null;
		selectedLocation = null;
		selectedTrack = null;
		// Every selection is cleared before dispatch, so at most one kind is selected afterwards;
		// unknown item types return false.
		if (item instanceof Place) {
			return selectPlace((Place) item, autoScroll);
		}
		if (item instanceof MapMarker) {
			return selectSpot((MapMarker) item, autoScroll);
		}
		if (item instanceof MeetingInfo) {
			return selectMeeting((MeetingInfo) item, autoScroll);
		}
		if (item instanceof Friend) {
			return selectFriend((Friend) item, autoScroll);
		}
		return false;
	}
	
	private boolean selectFriend(Friend item, boolean autoScroll) {
		boolean onScreen = false;
		if (item != null) {
			if (autoScroll) {
				onScreen = isOnScreen(item.getLocation());
			} else {
				onScreen = isWithinView(item.getLocation());
			}
			// A friend is selected even when its location is off screen. Moving it to the end of
			// the list also draws its icon last, above the others.
			selected = (item);
	        selectedUser = item;
			if (item != AppState.INSTANCE.getUserInfo()) {
				friends.remove(selected); // put to list end for fast location
		        friends.add(selected);
	        }
		} else {
			selected = null;
		    selectedUser = null;
		}
		return onScreen;
	}

	private boolean selectSpot(MapMarker spot, boolean autoScroll) {
		boolean onScreen = false;
		if (spot != null) {
			if (autoScroll) {
				onScreen = isOnScreen(spot.getLocation());
			} else {
				onScreen = isWithinView(spot.getLocation());
			}
			// A spot, like a place, is selected only when it could be brought on screen.
			if (onScreen) {
				selectSpot = spot;
			}
		} else {
			selectSpot = null;
		}
		return onScreen;
	}

	private boolean selectPlace(Place place, boolean autoScroll) {
		boolean onScreen = false;
		if (place != null) {
			if (autoScroll) {
				onScreen = isOnScreen(place.getLocation());
			} else {
				onScreen = isWithinView(place.getLocation());
			}
			if (onScreen) {
				selectPlace = place;
			}
		} else {
			selectPlace = null;
		}
		return onScreen;
	}

	private boolean selectMeeting(MeetingInfo meeting, boolean autoScroll) {
		boolean onScreen = false;
		if (meeting != null) {
			if (autoScroll) {
				onScreen = isOnScreen(meeting.getLocation());
			} else {
				onScreen = isWithinView(meeting.getLocation());
			}
			// A meeting is selected whatever the scroll result, and moved to the list end.
			selectMeeting = meeting;
	        meetings.remove(meeting);
	        meetings.add(selectMeeting);
		} else {
			selectMeeting = null;
		}
		return onScreen;
	}

	@Override
	public void addOverlay(Track track) {
		for (TrackHolder holder : (ArrayList<TrackHolder>) trackHolders) {
			if (holder.track == track) {
				// Appends new points to the matching holder on the caller's thread, using
				// nextIndex to skip those already loaded.
				holder.addLocations(null);
				break;
			}
		}
		// A time balloon is dropped when the sync offset's whole seconds changed, so it is rebuilt
		// with the new value.
		if (balloon != null && balloon.getAnchor() == selectedLocation) {
			long syncOffset = TrackSyncManager.instance.syncOffset;
			if (syncOffset / 1000 != lastSyncTime) {
				lastSyncTime = syncOffset / 1000;
				balloon = null;
			}
		}
		requestRedraw();
	}

	@Override
	public void refreshMyLocation() {
		// Dropping the own balloon makes getMyBalloonOverlay rebuild it with fresh accuracy text.
		if (balloon != null && balloon.getAnchor() == AppState.INSTANCE.getUserInfo()) {
			balloon = null;
		}
		requestRedraw();
	}
	
	// balloons
	private BalloonOverlay showMeetingBalloon(MeetingInfo meeting) {
		if (gl == null) return null;
		// Each show*Balloon method reuses the balloon while its anchor is the same object, and
		// otherwise refills the shared layout and uploads a new texture.
		if (balloon != null && balloon.getAnchor() == meeting) {
			return balloon;
		}
        balloonLayout.setTitle(Html.fromHtml(meeting.getTitleHtml()));
        balloonLayout.setInfo(Html.fromHtml(meeting.getDisplayText(getContext())));
        balloonLayout.setThumb(null);
        
        balloonLayout.setMaxWidth(viewWidth * 2 / 3);
        balloonLayout.setMarkerHeight(0);
        balloonLayout.setTipHeight(0);
		balloonLayout.measure(viewWidth, viewHeight);
		balloonWidth = balloonLayout.getMeasuredWidth();
		balloonHeight = balloonLayout.getMeasuredHeight();
		balloonLayout.layout(0, 0, balloonWidth, balloonHeight);
		return balloon = new BalloonOverlay(gl, balloonLayout, meeting);
	}

	private BalloonOverlay showSpotBalloon(MapMarker spot) {
		if (gl == null) return null;
		if (balloon != null && balloon.getAnchor() == spot) {
			return balloon;
		}
        balloonLayout.setTitle(TextUtils.isEmpty(spot.description) ? 
        		getContext().getResources().getString(R.string.lbl_unnamed_place) : 
            	spot.description);
        balloonLayout.setInfo(spot.category);
        balloonLayout.setThumb(null);
        
        balloonLayout.setMaxWidth(viewWidth * 2 / 3);
        balloonLayout.setMarkerHeight(0);
        balloonLayout.setTipHeight(DisplayUtil.dpToPx(getContext(), 10));
        
		balloonLayout.measure(viewWidth, viewHeight);
		balloonWidth = balloonLayout.getMeasuredWidth();
		balloonHeight = balloonLayout.getMeasuredHeight();
		balloonLayout.layout(0, 0, balloonWidth, balloonHeight);
		return balloon = new BalloonOverlay(gl, balloonLayout, spot);
	}

	private BalloonOverlay showTimeBalloon(Location location) {
		if (gl == null) return null;
		// Reused only if the anchor matches and the sync offset is unchanged in whole seconds.
		if (balloon != null && balloon.getAnchor() == location 
				&& (TrackSyncManager.instance.syncOffset / 1000) == lastSyncTime) {
			return balloon;
		}
		lastSyncTime = TrackSyncManager.instance.syncOffset / 1000;
		Track track = TrackManager.instance.getCurrentTrack();
		Track trackLast = TrackManager.instance.getLastStoppedTrack();
		if (track != null && trackLast != null) {
			String info;
			// A positive offset is shown with '−' and a negative one with '+'. Example:
			// lastSyncTime 75 gives "-01:15". Without both tracks it returns null and leaves the
			// field alone.
			if (lastSyncTime > 0) {
				info = "-" + DateUtils.formatElapsedTime(lastSyncTime);
			} else if (lastSyncTime < 0) {
				info = "+" + DateUtils.formatElapsedTime(-lastSyncTime);
			} else {
				info = DateUtils.formatElapsedTime(0);
			}
	        balloonLayout.setTitle("");
	        balloonLayout.setInfo(info);
	        balloonLayout.setThumb(null);
	        
	        balloonLayout.setMaxWidth(viewWidth * 2 / 3);
	        balloonLayout.setMarkerHeight(0);
	        balloonLayout.setTipHeight(DisplayUtil.dpToPx(getContext(), 10));
	        
			balloonLayout.measure(viewWidth, viewHeight);
			balloonWidth = balloonLayout.getMeasuredWidth();
			balloonHeight = balloonLayout.getMeasuredHeight();
			balloonLayout.layout(0, 0, balloonWidth, balloonHeight);
			return balloon = new BalloonOverlay(gl, balloonLayout, location);
		}
		return null;
    }
    
	private BalloonOverlay showTrackEventBalloon(TrackEvent point, Track track) {
		if (gl == null) return null;
		if (balloon != null && balloon.getAnchor() == point) {
			return balloon;
		}
        balloonLayout.setTitle(point.getTitle(getContext()));
        balloonLayout.setInfo(point.describe(getContext(), AppState.INSTANCE.getUserInfo().getFormatOptions(), track == null ? null : track.locationInfo));
        balloonLayout.setThumb(null); 
        
        balloonLayout.setMaxWidth(viewWidth * 2 / 3);
        balloonLayout.setMarkerHeight(0);
        balloonLayout.setTipHeight(0);
		balloonLayout.measure(viewWidth, viewHeight);
		balloonWidth = balloonLayout.getMeasuredWidth();
		balloonHeight = balloonLayout.getMeasuredHeight();
		balloonLayout.layout(0, 0, balloonWidth, balloonHeight);
		return balloon = new BalloonOverlay(gl, balloonLayout, point);
	}
    
	private BalloonOverlay showFriendBalloon(Friend friend) {
		if (gl == null) return null;
		if (balloon != null && balloon.getAnchor() == friend) {
			return balloon;
		}
        balloonLayout.setTitle(friend.getDisplayName());
        // The info text is the age of the friend's fix, then speed after a comma, then accuracy on
        // a new line, with each part skipped when empty.
        String info = getResources().getString(R.string.lbl_ago,
    			CoordinateFormat.formatDuration(getContext(), System.currentTimeMillis() - friend.location.getTime()));
        AppState lp = AppState.INSTANCE;
        String speed = friend.getSpeedText(lp.getUserInfo().getFormatOptions());
        if (!TextUtils.isEmpty(speed)) {
        	info = info + ", " + speed;
        }
        String accuracy = friend.getAccuracyText(lp.getUserInfo().getFormatOptions());
        info = !TextUtils.isEmpty(accuracy) ? info + "\n" + accuracy : info;
        balloonLayout.setInfo(info);
        balloonLayout.setThumb(null);
        balloonLayout.setMaxWidth(viewWidth * 2 / 3);
        
        balloonLayout.setMarkerHeight(0);
        balloonLayout.setTipHeight(0);
        
		balloonLayout.measure(viewWidth, viewHeight);
		balloonWidth = balloonLayout.getMeasuredWidth();
		balloonHeight = balloonLayout.getMeasuredHeight();
		balloonLayout.layout(0, 0, balloonWidth, balloonHeight);
		return balloon = new BalloonOverlay(gl, balloonLayout, friend);
	}
	
	private BalloonOverlay showPlaceBalloon(Place place) {
		if (gl == null) return null;
		if (balloon != null && balloon.getAnchor() == place) {
			return balloon;
		}
        balloonLayout.setTitle(place.name);
        balloonLayout.setInfo("");
        balloonLayout.setThumb(null);
        
        balloonLayout.setMaxWidth(viewWidth * 2 / 3);
        balloonLayout.setMarkerHeight(0);
        balloonLayout.setTipHeight(DisplayUtil.dpToPx(getContext(), 10));
        
		balloonLayout.measure(viewWidth, viewHeight);
		balloonWidth = balloonLayout.getMeasuredWidth();
		balloonHeight = balloonLayout.getMeasuredHeight();
		balloonLayout.layout(0, 0, balloonWidth, balloonHeight);
		return balloon = new BalloonOverlay(gl, balloonLayout, place);
	}

	private BalloonOverlay showPhotoBalloon(PhotoThumbnail photo) {
		if (gl == null) return null;
		if (balloon != null && balloon.getAnchor() == photo) {
			return balloon;
		}
        balloonLayout.setTitle(null);
        balloonLayout.setInfo(null);
        // A photo balloon shows only the thumbnail; title and info are set to null.
        balloonLayout.applyThumb(photo.getThumbnail(getContext()), getContext().getResources().getDimensionPixelSize(R.dimen.track_photo_thumb));
        balloonLayout.setMaxWidth(viewWidth * 2 / 3);
        
        balloonLayout.setMarkerHeight(0);
        balloonLayout.setTipHeight(DisplayUtil.dpToPx(getContext(), 10));
        
		balloonLayout.measure(viewWidth, viewHeight);
		balloonWidth = balloonLayout.getMeasuredWidth();
		balloonHeight = balloonLayout.getMeasuredHeight();
		balloonLayout.layout(0, 0, balloonWidth, balloonHeight);
		return balloon = new BalloonOverlay(gl, balloonLayout, photo);
	}

	protected class BalloonOverlay extends Texture {
        private Object anchor;

        public BalloonOverlay(GL11 gl, BalloonLayout balloon, Object anchor) {
            super(gl);
            this.anchor = anchor;
            
            width = balloon.getMeasuredWidth();
            height = balloon.getMeasuredHeight();
            // The texture size is chosen as in TextOverlay: power-of-two sides from 16, then made
            // square.
            for (textureWidth = 16; textureWidth < width; textureWidth *= 2); 
            for (textureHeight = 16; textureHeight < height; textureHeight *= 2); 
    		textureWidth = textureHeight = Math.max(textureWidth, textureHeight);
            
    		Bitmap bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);

    		Canvas canvas = new Canvas(bitmap);
    		View text = balloon.findViewById(R.id.content);
    		if (text != null) {
    			// The content view takes the press state and the info view is always unpressed, so
    			// only the main part looks pressed.
    			text.setPressed(balloonPressed);
    		}
    		text = balloon.findViewById(R.id.info);
    		if (text != null) {
    			text.setPressed(false);
    		}
    		balloon.draw(canvas);
    		uploadTexture(bitmap);
    		bitmap.recycle();
        }
        
        @Override
        public void draw (int x, int y) {
            offsetX = x;
            offsetY = y;
            // Like the friend icons, the balloon sits above its point, and hitTest checks the same
            // box.
            super.draw(x - width / 2, viewHeight - (offsetY - height));
        }

        public Object getAnchor() {
			return anchor;
		}

		public int hitTest (int x, int y) {
			if (x < offsetX - width / 2 || x > offsetX + width / 2) return -1;
			if (y < offsetY - height || y > offsetY ) return -1;
			return (offsetX - x) * (offsetX - x) + (offsetY - height / 2- y) * (offsetY - height / 2- y);
		}
		
    }
	
	public void restoreMapState() {
		if (map == null) return;
		if (map instanceof OnlineMapSource) {
			SharedPreferences prefs = AppContext.instance.getPrefs();
			// Positions are stored as integer degrees × 1e6. A stored (0,0) counts as no saved
			// position.
			final int latE6Final = prefs.getInt("gmap_lat_center" + getPrefKey(), 0);
			final int lngE6Final = prefs.getInt("gmap_lon_center" + getPrefKey(), 0);

			final float zoomF;
			// The float zoom key is used when present, else the int key.
			if (prefs.contains("gmap_zoom_f" + getPrefKey())) {
				zoomF = prefs.getFloat("gmap_zoom_f" + getPrefKey(), 1);
			} else {
				zoomF = prefs.getInt("gmap_zoom" + getPrefKey(), 1);
			}
			if (latE6Final == 0 && lngE6Final == 0) {
				Location location = LocationTracker.getBestLastLocation(getContext());
				if (location == null) {
					// With no saved state and no last location, the whole image is scaled to cover
					// the view and centred.
					map.scale = Math.max((float) getWidth() / map.getInfo().sizeX, (float) getHeight() / map.getInfo().sizeY);
					map.scaleX = map.getInfo().sizeX / 2.0f;
					map.scaleY = map.getInfo().sizeY / 2.0f;
				} else {
					MapInfo.MapPoint mapPoint = new MapInfo.MapPoint(0, 0);
					map.findNearest(location.getLatitude(), location.getLongitude(), mapPoint);
					map.scaleX = (float) mapPoint.x;
					map.scaleY = (float) mapPoint.y;
					OnlineMapSource onlineMap = (OnlineMapSource) map;
					// Scale is 2^(level − 1 − minLevel), with the level at least 10. Example:
					// initialLevel 12, minLevel 3 gives 2^8 = 256.
					onlineMap.scale = (float) Math.pow(2, Math.max(onlineMap.scaleLevel.initialLevel, 10) - 1.0f - onlineMap.scaleLevel.minLevel);
				}
			} else {
				MapInfo.MapPoint mapPoint = new MapInfo.MapPoint(0, 0);
				map.findNearest(latE6Final / 1E6, lngE6Final / 1E6, mapPoint);
				map.scaleX = (float) mapPoint.x;
				map.scaleY = (float) mapPoint.y;
				OnlineMapSource onlineMap = (OnlineMapSource) map;
				// Example: zoomF 15 and minLevel 3 give 2^11 = 2048.
				onlineMap.scale = (float) Math.pow(2, zoomF - 1.0f - onlineMap.scaleLevel.minLevel);
			}
		} else {
			if (map.scale == 0) {
				// Only a map never positioned (scale 0) is fitted. Example: view 1080×1920, image
				// 4000×3000: max(0.27, 0.64) = 0.64, centred at (2000,1500).
				map.scale = Math.max((float) getWidth() / map.getInfo().sizeX, (float) getHeight() / map.getInfo().sizeY);
				map.scaleX = map.getInfo().sizeX / 2.0f;
				map.scaleY = map.getInfo().sizeY / 2.0f;
			}
		}
    }

	@Override
	public void zoomOut() {
		onZoom(false);
	}

	@Override
	public void zoomIn() {
		onZoom(true);
	}

	/**
	 * The MapView call for saveMapState.
	 */
	@Override
	public void clearSelection() {
		saveMapState();
	}

	public void saveMapState() {
		if (map == null) return;
		if (map instanceof OnlineMapSource) {
			OnlineMapSource onlineMap = (OnlineMapSource) map;
			Location location = new Location("");
			onlineMap.isInside(onlineMap.scaleX, onlineMap.scaleY, location);
			SharedPreferences.Editor edit = AppContext.instance.getPrefs().edit();
        	edit.putInt("gmap_lat_center" + getPrefKey(), (int) (location.getLatitude() * 1E6));
	    	edit.putInt("gmap_lon_center" + getPrefKey(), (int) (location.getLongitude() * 1E6));
	    	// The inverse of restoreMapState's formula. Example: scale 2048 and minLevel 3 give 3
	    	// + 1 + 11 = 15, so the view comes back at the same zoom.
	    	final float zoomF = (float)(onlineMap.scaleLevel.minLevel + 1 + Math.log(onlineMap.scale)/Math.log(2));
	    	edit.putFloat("gmap_zoom_f" + getPrefKey(), zoomF);
			edit.apply();
		}
	}

	@Override
	public void removeOverlay(Track track) {
		// Fits the view to the bounding box of the track's points that lie on the map, padded by a
		// tenth as in refresh.
		double minX = imageWidth;
		double minY = imageHeight;
		MapInfo.MapPoint imagePoint = new MapInfo.MapPoint(0, 0);
		double maxY = 0;
		double maxX = 0;
		for (Location location : track.getPoints()) {
			if (map.findNearest(location.getLatitude(), location.getLongitude(), imagePoint)) {
    			minX = Math.min(minX, imagePoint.x);
    			maxX = Math.max(maxX, imagePoint.x);
    			minY = Math.min(minY, imagePoint.y);
    			maxY = Math.max(maxY, imagePoint.y);
			}
		}
		double space90 = (maxX - minX) / 10;
		minX = Math.max(0, minX - space90);
		maxX = Math.min(imageWidth, maxX + (maxX - minX) / 10);
		space90 = (maxY - minY) / 10;
		minY = Math.max(0, minY - space90);
		maxY = Math.min(imageHeight, maxY + (maxY - minY) / 10);
		float zoom = (float)Math.min(viewWidth / (maxX - minX), viewHeight / (maxY - minY));

		float newX = (float) (minX + maxX) / 2;
		float newY = (float) (minY + maxY) / 2;
		setZoomAt(zoom, newX, newY);
		map.scale = this.zoom;
		map.scaleX = newX;
		map.scaleY = newY;
    	requestRedraw();
	}

	@Override
	public void loadTile(int x, int y, int viewWidth,
			int viewHeight, int options, BitmapCallback bitmapCallback) {
		// Captures synchronously, so it must be called where captureBitmap can use the GL context.
		bitmapCallback.onBitmap(captureBitmap(x, y, viewWidth, viewHeight, options));
	}

	@Override
	public Location getCenter() {
		if (map == null) return null;
		Location center = new Location("");
		// Returns null when the view centre lies outside the map.
		return map.isInside(getCenterX(), getCenterY(), center) ? center : null;
	}


	public double getCenterX() {
		return screenToWorldX(viewWidth / 2);
	}
	
	public double getCenterY() {
		return screenToWorldY(viewHeight / 2);
	}

	@Override
	protected void applyZoom (float zoom) {
		super.applyZoom(zoom);
		if (mapObserver != null) {
			// Tells the observer whether zooming in and zooming out are still possible.
			mapObserver.onStateChanged(zoom < maxZoom, zoom > minZoom);
		}
	}
	
	@Override
	protected void drawFrame(GL11 gl) {
		// All option bits are set, so a normal frame draws every overlay, friends included.
		drawOverlays(gl, 65535);
	}

	@Override
	public int getMarginRight() {
		// A nonzero marginPercent overrides the stored margin. Example: 10% of a 1080 px wide view
		// gives 108.
		return marginPercent == 0 ? marginRight : marginPercent * viewWidth / 100;
	}

	@Override
	public int getMarginLeft() {
		return marginPercent == 0 ? marginLeft : marginPercent * viewWidth / 100;
	}

	@Override
	public int getMarginBottom() {
		return marginPercent == 0 ? marginBottom : marginPercent * viewHeight / 100;
	}
	@Override
	public int getMarginTop() {
		return marginPercent == 0 ? marginTop : marginPercent * viewHeight / 100;
	}

	@Override
	protected void releaseResources() {
		friendOverlays.clear();
        labelOverlays.clear();
        balloon = null;
		myLocationOverlay = null;
		myLocationOverlayAlt = null;
		directionOverlay = null;
		directionOverlayAlt = null;
		startOverlay = null;
		endOverlay = null;
		waypointOverlay = null;
		trackPhotoOverlay = null;
		meetingOverlay = null;
		placeOverlay = null;
		spotOverlay = null;
		trackPosCurrentOverlay = null;
		trackPosSelectedOverlay = null;
		trackPosCurrentSyncOverlay = null;
		trackPosSelectedSyncOverlay = null;
		balloonPressed = false;
		// Stops the refresh loop before the parent releases its resources, so no redraw is
		// requested afterwards.
		handler.removeCallbacks(refreshRunnable);
		super.releaseResources();
	}

	@Override
	public double getMetersPerPixel() {
		if (map == null) {
			return 0;
		}
		Location center = getCenter();
		if (center == null) {
			return 0;
		}
		// Returns 0 without a map or when the centre is off the map.
		return map.getCoverage(center) / getZoom();
	}

	@Override
	public int getRadius() {
		// Half the longer view side in metres. Example: 2 m/px and 1920 px give 1920.
		return (int) (getMetersPerPixel() * Math.max(getWidth(), getHeight()) / 2);
	}

	private void drawTrackLines(GL11 gl) {
		if (map.loadedPlaces == null) return;

        // Ratio of the loaded set's spacing to the map points' spacing times density; divided by
        // zoom² below, it decides when minor entries are skipped.
        double w = DisplayUtil.getDensity(getContext()) * (map.loadedPlaces.bounds.spacing / map.getPoints().getSpacing());
        
		double subsampleWidth = w / (zoom * zoom); 
        
		for (Iterator it = map.loadedPlaces.iterator(); it.hasNext(); ) {
			TrackCluster entry = (TrackCluster) it.next();
			// Line scale grows with zoom, clamped to 0.8..5. Example: minZoom 1, maxZoom 5, zoom 3
			// give 2 × 3.2 / 4 = 1.6; at density 2 a major line is 6.4 px.
			float lineScale = Math.min(5f, Math.max(0.8f, (zoom - minZoom) * 3.2f / (maxZoom - minZoom)));
			// An entry is major when its vertexCount is a multiple of bounds.maxLength. When
			// subsampleWidth passes 0.05, only major entries are drawn.
			boolean major = entry.vertexCount % map.loadedPlaces.bounds.maxLength == 0;
			if (subsampleWidth > 0.05 && !major) {
				continue;
			}
			float width = lineScale * (major ? 2 : 1) * DisplayUtil.getDensity(getContext());
	        gl.glLineWidth(width);
	        gl.glPointSize(width / 2f);
	        
	        if (entry.buffer.count != 0) {
	            ((Buffer) entry.buffer.vertices).position(0); 
	            gl.glVertexPointer(2, GL11.GL_FLOAT, 0, entry.buffer.vertices);
	
	            gl.glColor4f(0.15f, 0.1f, 0.05f, 0.3f);
                gl.glDrawArrays(GL11.GL_LINE_STRIP, 0, entry.buffer.count); // draw lines
                gl.glDrawArrays(GL11.GL_POINTS, 0, entry.buffer.count); // draw vertices
	
            	gl.glColor4f(0.15f, 0.1f, 0.05f, 0.2f);
            	// Halo offsets are ±1/zoom in vertex units, the same screen-constant step that
            	// TrackHolder.draw uses.
            	float x = 2.0f / zoom;
	
            	// upper right
            	gl.glPushMatrix();
            	gl.glTranslatef(x * 0.5f, x * 0.5f, 0);
            	gl.glDrawArrays(GL11.GL_LINE_STRIP, 0, entry.buffer.count); // draw lines
            	gl.glDrawArrays(GL11.GL_POINTS, 0, entry.buffer.count); // draw vertices
            	gl.glPopMatrix();
	
            	// upper left
            	gl.glPushMatrix();
            	gl.glTranslatef(-x * 0.5f, x * 0.5f, 0);
            	gl.glDrawArrays(GL11.GL_LINE_STRIP, 0, entry.buffer.count); // draw lines
            	gl.glDrawArrays(GL11.GL_POINTS, 0, entry.buffer.count); // draw vertices
            	gl.glPopMatrix();

                // lower right	                
                gl.glPushMatrix();
                gl.glTranslatef(-x * 0.5f, -x * 0.5f, 0);
            	gl.glDrawArrays(GL11.GL_LINE_STRIP, 0, entry.buffer.count); // draw lines
            	gl.glDrawArrays(GL11.GL_POINTS, 0, entry.buffer.count); // draw vertices
                gl.glPopMatrix();
	
                // lower left	                
                gl.glPushMatrix();
                gl.glTranslatef(x * 0.5f, -x * 0.5f, 0);
            	gl.glDrawArrays(GL11.GL_LINE_STRIP, 0, entry.buffer.count); // draw lines
            	gl.glDrawArrays(GL11.GL_POINTS, 0, entry.buffer.count); // draw vertices
                gl.glPopMatrix();
	        }
		}
	}
	
	private void drawClusterMarkers(GL11 gl) {
		if (map.loadedPlaces == null) return;
		HashSet occupied = new HashSet();
		for (Iterator it = map.loadedPlaces.iterator(); it.hasNext(); ) {
			TrackCluster entry = (TrackCluster) it.next();

			boolean major = entry.vertexCount % map.loadedPlaces.bounds.maxLength == 0;
			// With 20 or more entries, only major ones with vertices whose count × zoom exceeds 3
			// get a label.
			if (map.loadedPlaces.size() >= 20) {
				// with many lines label only visible major ones
				int count = entry.buffer.count;
				if (count == 0 || !major || !(count * zoom > 3.0f))
					continue;
			}

			TextOverlay overlay = (TextOverlay) labelOverlays.get(entry.vertexCount);
			if (overlay == null) {
				overlay = new TextOverlay(gl, Integer.toString(entry.vertexCount));
				labelOverlays.put(entry.vertexCount, overlay);
			}
			// Tries the middle vertex, then the one at a quarter, then at three quarters, at the
			// first that lands in a free cell. Example: count 7 tries vertices 3, 1 and 5.
			int index = entry.buffer.count / 2 * 2;
            // Reverses a 2x − offsetX / −2y + offsetY encoding like PointBuffer.add's, back to
            // image coordinates.
            float px = (entry.buffer.vertices.get(index) + entry.buffer.offsetX) / 2;
            // OpenGL World coordinates system are flipped vertically
            float py = -(entry.buffer.vertices.get(index + 1) - entry.buffer.offsetY) / 2;
            // Cells 80 units wide and 40 tall in zoomed image units; a cell already holding a
            // label blocks another.
            Point screenPoint = new Point((int)(px * zoom / 80f), (int)(zoom * py / 40f));
            if (!occupied.contains(screenPoint)) {
				occupied.add(screenPoint);
				overlay.draw((int) tileScreenX(px), (int) tileScreenY(py));
				continue;
            }
            index = entry.buffer.count / 4 * 2;
            px = (entry.buffer.vertices.get(index) + entry.buffer.offsetX) / 2;
            py = -(entry.buffer.vertices.get(index + 1) - entry.buffer.offsetY) / 2;
            screenPoint = new Point((int)(px * zoom / 80f), (int)(zoom * py / 40f));
            if (!occupied.contains(screenPoint)) {
				occupied.add(screenPoint);
				overlay.draw((int) tileScreenX(px), (int) tileScreenY(py));
				continue;
            }
            index = entry.buffer.count * 3 / 4 * 2;
            px = (entry.buffer.vertices.get(index) + entry.buffer.offsetX) / 2;
            py = -(entry.buffer.vertices.get(index + 1) - entry.buffer.offsetY) / 2;
            screenPoint = new Point((int)(px * zoom / 80f), (int)(zoom * py / 40f));
            if (!occupied.contains(screenPoint)) {
				occupied.add(screenPoint);
				overlay.draw((int) tileScreenX(px), (int) tileScreenY(py));
            }
		}
	}
}
