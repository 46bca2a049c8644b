/*
 * Background task that, for each track in a list, finds camera photos taken during that track and
 * turns them into thumbnails placed on the track. computeResult walks the tracks in order and
 * calls loadPhotosFor once per track, collecting one entry per track. attachResults then writes
 * those entries back onto the same tracks by position. The two methods therefore depend on the
 * items list keeping its order between the background step and the attach step.
 */
package com.sylatra;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class CameraPhotoLoadTask extends AsyncProgressTask {

    /**
     * Android 13 and later gate image reading behind READ_MEDIA_IMAGES; older versions use
     * READ_EXTERNAL_STORAGE.
     */
    @SuppressLint("InlinedApi")
    public static final String storagePermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
            Manifest.permission.READ_MEDIA_IMAGES :
            Manifest.permission.READ_EXTERNAL_STORAGE;

    private final static String cameraDirectory = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";
    /**
     * Lowercased camera folder path's hashCode as a string, compared against the media store's
     * BUCKET_ID column to pick only photos from that folder.
     */
    private final static String cameraBucketId = String.valueOf(cameraDirectory.toLowerCase().hashCode());

    final List items;

    CameraPhotoLoadTask(Activity activity, List items) {
        super(activity);
        this.items = items;
    }

    /**
     * Returns null when there is no context or no read permission, and also when the query returns
     * no cursor.
     */
    private List loadPhotosFor(Track track) {
        Context context = getAppContext();
        if (context == null) {
            return null;
        }
        List list = null;
        Cursor cursor = null;
        try {
            String[] imagesColumns = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.ORIENTATION,
                    MediaStore.Images.Media.DATE_TAKEN,
                    MediaStore.Images.Media.DATE_MODIFIED
            };
            ContentResolver resolver = context.getContentResolver();
            // Only the live track extends its upper bound to now, e.g. end time 1000 with clock
            // 5000 gives 5000; other tracks keep 1000.
            long droidTime = TrackManager.instance.getCurrentTrack() != track ? track.getEndTime() : Math.max(track.getEndTime(), System.currentTimeMillis());

            cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imagesColumns, MediaStore.Images.Media.BUCKET_ID + " = ? and " + MediaStore.Images.Media.DATE_TAKEN + " >= ? and " + MediaStore.Images.Media.DATE_TAKEN + " <= ?", new String[]{cameraBucketId, Long.toString(track.getStartTime()), Long.toString(droidTime)}, null);
            if (cursor != null) {
                list = new ArrayList(cursor.getCount());
                if (cursor.moveToFirst()) {
                    final int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                    final int orientColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);
                    final int dateTakenColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);

                    do {
                        long id = cursor.getLong(idColumn);
                        int imageOrient = cursor.getInt(orientColumn);
                        long photoTime = cursor.getLong(dateTakenColumn);
                        // Photos with a matching point get that point's distance and an offset
                        // from track start, e.g. point at 7000 on a track starting at 2000 gives
                        // 5000.
                        TrackPoint point = track.pointAtTime(photoTime);
                        if (point != null) {
                            list.add(new PhotoThumbnail(point, point.distance, id, imageOrient, point.getTime() - track.startTime));
                        } else if (TrackManager.instance.getCurrentTrack() == track && System.currentTimeMillis() >= photoTime) {
                            // Fallback for the live track only: a photo not in the future uses the
                            // current fix, with distance 0, if that fix is not older than the track
                            // start.
                            Location dummyPoint = AppState.INSTANCE.getCurLocation();
                            if (dummyPoint != null && dummyPoint.getTime() >= track.getStartTime()) {
                                list.add(new PhotoThumbnail(dummyPoint, 0D, id, imageOrient, dummyPoint.getTime() - track.getStartTime()));
                            }
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (SecurityException ignored) {
            // no permission to read the media store: no photos at all
            return null;
        } finally {
            FileUtils.close(cursor);
        }
        return list;
    }

    /**
     * Expects one entry per track in iteration order; entry i goes into the segments field of
     * track i.
     */
    @SuppressWarnings("unchecked")
    protected void attachResults(Activity activity, List list) {
        Iterator<Track> it = items.iterator();
        int i = 0;
        while (it.hasNext()) {
            it.next().segments = (List) list.get(i++);
        }
    }

    /**
     * On cancellation the loop stops early, so the result can hold fewer entries than items, with
     * null entries for tracks whose load failed.
     */
    @Override
    protected List computeResult() {
        List list = new ArrayList();
        Iterator<Track> trackIterator = items.iterator();
        while (trackIterator.hasNext()) {
            if (isCancelled()) {
                break;
            }
            list.add(loadPhotosFor(trackIterator.next()));
        }
        return list;
    }
}
