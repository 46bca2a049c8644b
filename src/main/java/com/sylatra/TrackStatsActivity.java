/*
 * Shows statistics for one recorded track in a WebView, computing them on a background task. The
 * task loads the track, applies elevation and smooths speeds, then downloads and parses map data
 * for the track's bounds and analyzes the track against it. It caches the result in a ".stats"
 * file next to the track and returns it as a JavaScript string. The static currentInstance and
 * loadingFiles let a task outlive the activity that started it and hand its result to whichever
 * instance shows the same file. The WebView loads the page only once the script is ready, and runs
 * the script each time a page finishes loading.
 */
package com.sylatra;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParserException;

public class TrackStatsActivity extends BaseActivity {
    /**
     * Static so a running task can reach the activity now on screen; the task writes its progress
     * and result only through this reference.
     */
    private static TrackStatsActivity currentInstance;
    /**
     * Paths with a task in flight; added in the task constructor and removed only in showResult,
     * so a second task for the same file is never started while one runs.
     */
    private static final HashSet loadingFiles = new HashSet();

    private String trackFile;
    private String trackName;
    /**
     * Script produced by the task; null until the result arrives, which is why onPageFinished
     * checks it.
     */
    private String pageScript;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SylatraLog.logScreenCreate("TrackStatsActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.track_stats);
        ActivityUtils.ignoreActivity(this);
        trackFile = getIntent().getStringExtra("file");
        trackName = getIntent().getStringExtra("name");
        if(!TextUtils.isEmpty(trackName)) {
            ActivityUtils.setTitleText(this, trackName);
        }
        WebView webView = (WebView)findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        // Assigned before the task starts, so progress and results from this or an earlier task
        // for the same file reach this instance.
        currentInstance = this;
        // If a task for this file is already running, none is started; the running task delivers
        // to this instance through currentInstance.
        if(!loadingFiles.contains(trackFile)) {
            new StatsLoaderTask(trackFile, false).execute(new Void[0]);
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                SylatraLog.logInfo("TrackStatsActivity", "page loaded:" + url);
                if(pageScript != null) {
                    // The stats script is injected first so its data exists when loadTables() is
                    // called.
                    webView.loadUrl("javascript:" + pageScript + "; loadTables();");
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, R.id.print, 0, getString(R.string.menu_print));
        menu.add(0, R.id.refresh, 0, getString(R.string.menu_refresh));
        return true;
    }

    @Override
    public void onDestroy() {
        // Cleared only if it still points here, so an instance created later is not unset when an
        // older one is destroyed.
        if(currentInstance == this) {
            currentInstance = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.print:
                WebView webView = (WebView)findViewById(R.id.web_view);
                PrintManager printMgr = (PrintManager)this.getSystemService(Context.PRINT_SERVICE);
                String title = TextUtils.isEmpty(trackName) ? getString(R.string.title_track_stats) : trackName;
                printMgr.print(title, webView.createPrintDocumentAdapter(title),
                        new PrintAttributes.Builder().build());
                return true;
            case R.id.refresh:
                // Ignored while a task for this file runs; otherwise the page is hidden behind the
                // progress view and a forced reload recomputes everything.
                if(!loadingFiles.contains(trackFile)) {
                    findViewById(R.id.web_view).setVisibility(View.GONE);
                    findViewById(R.id.progress_view).setVisibility(View.VISIBLE);
                    new StatsLoaderTask(trackFile, true).execute(new Void[0]);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Static nested task, so it holds no reference to an activity and reaches the UI only through
     * currentInstance.
     */
    public static class StatsLoaderTask extends AsyncTask {
        final String filePath;
        final boolean forceReload;
        String errorMessage;

        StatsLoaderTask(String filePath, boolean forceReload) {
            // Marked in the constructor, before execute, so the path is registered even before the
            // background work begins.
            loadingFiles.add(filePath);
            this.filePath = filePath;
            this.forceReload = forceReload;
        }

        /**
         * Returns the stats script, or null with errorMessage set; a null errorMessage makes
         * showResult fall back to a generic message.
         */
        protected String loadTrackStats(Void... parameters) {
            // Only the ".stats.xml" file is removed here; the cache this method reads and writes
            // is the ".stats" file.
            File oldFile = new File(filePath + ".stats.xml");
            if(oldFile.exists()) {
                oldFile.delete();
            }
            publishProgress(new String[]{AppContext.instance.context.getString(R.string.progress_loading_track)});
            TrackDatabase reader = new TrackDatabase(new File(filePath));
            Track track;
            try {
                reader.openDatabase();
                track = reader.readTrackInfo();
                reader.loadTrack(track, null);
                SylatraLog.logInfo("TrackStatsActivity", "track:" + track.getPoints().size());
                // At least two points are needed; a track with 0 or 1 point is reported as empty.
                if(track.getPoints().size() <= 1) {
                    SylatraLog.logError("TrackStatsActivity", "track is empty");
                    errorMessage = AppContext.instance.context.getString(R.string.toast_track_empty);
                    return null;
                }
            }
            catch(Exception e) {
                SylatraLog.logErrorWithThrowable("TrackStatsActivity", "failed to load track", e);
                errorMessage = e.getLocalizedMessage();
                return null;
            }
            finally {
                // Runs on every path, including the early returns, so the database is closed
                // before any later step.
                reader.close();
            }
            publishProgress(new String[]{AppContext.instance.context.getString(R.string.progress_loading_elevation)});
            track.applyElevation();
            track.smoothSpeeds();
            OsmData osmData = new OsmData(track.south, track.west, track.north, track.east);
            // Map data is fetched when absent or on forced refresh; on failure the file is deleted
            // so the next run downloads it again.
            if(!osmData.isDownloaded() || forceReload) {
                publishProgress(new String[]{AppContext.instance.context.getString(R.string.progress_downloading_osm_data)});
                try {
                    osmData.download();
                }
                catch(IOException e) {
                    SylatraLog.logErrorWithThrowable("TrackStatsActivity", "failed to download OSM data", e);
                    osmData.deleteFile();
                    errorMessage = e.getLocalizedMessage();
                    return null;
                }
                Analytics.INSTANCE.logEventWithParam("Track stats", "Download OSM",
                        "Yes");
            }
            else {
                Analytics.INSTANCE.logEventWithParam("Track stats", "Download OSM",
                        "No");
            }
            File cachedResultFile = new File(filePath + ".stats");
            // The cache is reused only if it is not older than the map data, was written after the
            // fixed cutoff, and no reload was forced. For example, if the map data was refreshed
            // after the stats were saved, the stats are recomputed. A cache that fails to load
            // falls through to recomputation.
            if(cachedResultFile.exists() && cachedResultFile.lastModified() >= osmData.getLastModified() &&
                    cachedResultFile.lastModified() > 1642008451000L && !forceReload) {
                try {
                    SkiTrackStats stats = new SkiTrackStats();
                    stats.load(cachedResultFile, "");
                    SylatraLog.logInfo("TrackStatsActivity", "reuse track stats");
                    return stats.toJavaScript(AppContext.instance.context,
                            AppState.INSTANCE.getUserInfo().getDistanceUnitsLong() == 2);
                }
                catch(XmlPullParserException | IOException e) {
                    SylatraLog.logErrorWithThrowable("TrackStatsActivity", "failed to load track stats", e);
                }
            }
            try {
                publishProgress(new String[]{AppContext.instance.context.getString(R.string.progress_loading_osm_data)});
                // Parsing is needed only when the cache was not used.
                osmData.parse();
            }
            catch(XmlPullParserException | IOException e) {
                SylatraLog.logErrorWithThrowable("TrackStatsActivity", "failed to load OSM data", e);
                osmData.deleteFile();
                errorMessage = e.getLocalizedMessage();
                return null;
            }
            SylatraLog.logInfo("TrackStatsActivity", "ways:" + osmData.ways.size() + " nodes:" + osmData.nodes.size());
            publishProgress(new String[]{AppContext.instance.context.getString(R.string.progress_analyzing_track)});
            TrackAnalyzer analyzer = new TrackAnalyzer(track, osmData);
            SylatraLog.logInfo("TrackStatsActivity", "track analyzed");
            SkiTrackStats stats = analyzer.buildStats();
            try {
                // A failed save deletes the partial file but still returns the freshly computed
                // stats.
                stats.save(cachedResultFile, "");
            }
            catch(IOException e) {
                SylatraLog.logErrorWithThrowable("TrackStatsActivity", "failed to save track stats", e);
                cachedResultFile.delete();
            }
            return stats.toJavaScript(AppContext.instance.context, AppState.INSTANCE.getUserInfo().getDistanceUnitsLong() == 2);
        }

        protected void showResult(String result) {
            // Removed first, even when no activity matches, so a later open or refresh can start a
            // new task.
            loadingFiles.remove(filePath);
            // A result for another file, or one arriving when no activity exists, is dropped.
            if(currentInstance != null && filePath.equals(currentInstance.trackFile)) {
                if(result == null) {
                    Context context = AppContext.instance.context;
                    Toast.makeText(context, errorMessage == null ? context.getString(R.string.toast_err_fail_load_track_stats) : errorMessage, Toast.LENGTH_LONG).show();
                    currentInstance.finish();
                }
                else {
                    WebView webView = (WebView)currentInstance.findViewById(R.id.web_view);
                    // Set before loadUrl so onPageFinished finds the script when the page loads.
                    currentInstance.pageScript = result;
                    webView.loadUrl("file:///android_asset/track_analysis.html");
                    webView.setVisibility(View.VISIBLE);
                    currentInstance.findViewById(R.id.progress_view).setVisibility(View.GONE);
                }
            }
        }

        protected void updateProgress(String... progress) {
            if(currentInstance != null && filePath.equals(currentInstance.trackFile)) {
                ((TextView)currentInstance.findViewById(R.id.progress_text)).setText(progress[0]);
            }
        }

        @Override
        protected Object doInBackground(Object[] voids) {
            // execute(new Void[0]) passes that array itself as the varargs, so the cast to Void[]
            // holds.
            return loadTrackStats((Void[])voids);
        }

        @Override
        protected void onPostExecute(Object s) {
            showResult((String)s);
        }

        @Override
        protected void onProgressUpdate(Object[] progress) {
            // publishProgress is always called with a String[], so this cast holds.
            updateProgress((String[])progress);
        }
    }
}
