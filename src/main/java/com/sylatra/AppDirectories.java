/*
 * Builds one directory tree for the app from a single home directory name and creates every folder
 * in it. Users and meetings go under internal app storage, user thumbnails go under the cache, and
 * maps, tracks, places and osm data go under a storage root. The storage root prefers the home
 * folder at the top of external storage, and otherwise uses the app-specific external folder. The
 * shared instance keeps the paths, and every getter returns null until init has run.
 */
package com.sylatra;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class AppDirectories {
    /**
     * The shared instance; its fields are set only by init, so init must be called before any
     * getter.
     */
    public static AppDirectories INSTANCE = new AppDirectories();


    private File filesDir;

    private File usersDir;
    private File userThumbsDir;

    private File mapsDir;
    private File thumbsDir;

    private File meetingsDir;

    private File tracksDir;
    private File tracksDataDir;
    private File tracksImportDir;

    private File placesDir;
    private File placesDataDir;
    private File placesImportDir;

    private File osmDir;

    private File storageDir;

    public File getThumbsDir() {
        return thumbsDir;
    }

    public File getStorageDir() {
        return storageDir;
    }

    public File getMapsDir() {
        return mapsDir;
    }

    public File getMeetingsDir() {
        return meetingsDir;
    }

    public File getOsmDir() {
        return osmDir;
    }

    public File getPlacesDataDir() {
        return placesDataDir;
    }

    public File getTracksDataDir() {
        return tracksDataDir;
    }

    public File getTracksDir() {
        return tracksDir;
    }

    public File getUserThumbsDir() {
        return userThumbsDir;
    }

    public File getUsersDir() {
        return usersDir;
    }

    public void init(Context context, String homeDirectory) {
        this.filesDir = new File(context.getFilesDir(), homeDirectory);

        storageDir = new File(Environment.getExternalStorageDirectory(), homeDirectory);

        // The check runs before the mkdirs calls below, so a home folder that does not yet exist
        // at the external storage root always leads to the app-specific external folder instead.
        if (!storageDir.exists() || !storageDir.canRead() || !storageDir.canWrite()) {
            storageDir = new File(context.getExternalFilesDir(null), homeDirectory);
        }

        // Internal-storage folders hang off filesDir, and external data hangs off storageDir,
        // whichever root was chosen above.
        this.usersDir = new File(filesDir, "users");
        this.userThumbsDir = new File(context.getCacheDir(), "user_thumbs");

        this.mapsDir = new File(storageDir, "maps");
        thumbsDir = new File(mapsDir, "thumbs");

        this.meetingsDir = new File(filesDir, "meetings");
        this.tracksDir = new File(storageDir, "tracks");
        this.tracksDataDir = new File(tracksDir, "data");
        this.tracksImportDir = new File(tracksDir, "import");

        this.placesDir = new File(storageDir, "places");
        this.placesDataDir = new File(placesDir, "data");
        this.placesImportDir = new File(placesDir, "import");

        this.osmDir = new File(storageDir, "osm");

        // mkdirs also creates missing parents and returns false for a folder that already exists;
        // none of the results are checked here.
        this.filesDir.mkdirs();
        this.storageDir.mkdirs();

        this.usersDir.mkdirs();
        this.userThumbsDir.mkdirs();

        this.mapsDir.mkdirs();
        this.thumbsDir.mkdirs();
        this.meetingsDir.mkdirs();

        this.tracksDir.mkdirs();
        this.tracksDataDir.mkdirs();
        this.tracksImportDir.mkdirs();

        this.placesDir.mkdirs();
        this.placesDataDir.mkdirs();
        this.placesImportDir.mkdirs();

        this.osmDir.mkdirs();
    }
}
