package com.sylatra;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

/**
 * Lists local maps and serves three roles by intent action: a launcher shortcut picker, a map
 * picker, or a browser that opens map details.
 */
public class MyMapsActivity extends BaseListActivity implements MapList.MapsListener {

    protected MyMapsAdapter mapAdapter;
    private ImageLoader imageLoader;

    /**
     * The shortcut opens a view URI carrying the map id. Its icon is the image at the map's data
     * path, or the app icon when that cannot be decoded, scaled to the launcher icon size.
     */
    private Intent createShortcutIntent(MapInfo mapInfo) {
        String action = "exampleapp://app/?map=" + mapInfo.getMapId();
        String name = mapInfo.getName();
        Intent shortcutIntent = new Intent();
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW, Uri.parse(action)));
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        Bitmap bmp = BitmapFactory.decodeFile(mapInfo.getDataPath());
        // decodeFile returns null for a missing or undecodable file, so there is always a bitmap
        // to scale.
        if (bmp == null) // Map icon not exists
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
        // The dimension is in pixels; the cast truncates the fraction, for example 72.5 becomes
        // 72.
        int size = (int) getResources().getDimension(android.R.dimen.app_icon_size);
        bmp = Bitmap.createScaledBitmap(bmp, size, size, true);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bmp);
        return shortcutIntent;
    }

    private void deleteMap(MapInfo mapInfo, OnlineMapSource.MapType type) {
        MapRepository.INSTANCE.setActiveMap(mapInfo.getMapId());
        finish();
    }

    private void onMapItemClick(String action, AdapterView parent, View view, int position, long id) {
        // Identity comparison: only the MapState.INSTANCE object itself counts as the active map.
        final MapInfo mapInfo = (MapInfo) mapAdapter.items.get(position);
        if (mapInfo != OnlineMapSource.INSTANCE) {
            if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
                Intent data = createShortcutIntent(mapInfo);
                setResult(RESULT_OK, data);
                finish();
            } else if (Intent.ACTION_PICK.equals(action)) {
                Intent data = new Intent();
                data.putExtra("id", mapInfo.getMapId());
                setResult(RESULT_OK, data);
                finish();
            } else {
                // show the map details
                Intent intent = new Intent(getApplicationContext(), MapInfoActivity.class);
                intent.putExtra("id", mapInfo.getMapId());
                // The map object is handed over through a static field alongside the id extra.
                MapInfoActivity.currentMap = mapInfo;
                startActivityForResult(intent, 9);
            }
        } else { // This is the active map

            if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
                // Finishing without setResult returns RESULT_CANCELED, so no shortcut is created
                // for the active map.
                finish();
            } else if (Intent.ACTION_PICK.equals(action)) {
                // return if current map is picked
                Intent data = new Intent();
                data.putExtra("id", mapInfo.getMapId());
                setResult(RESULT_OK, data);
                finish();
            } else {
                final MyMapsActivity a = this;
                // The value from the confirmation is passed on as the map type.
                OnlineMapModeDialog.showAllMapTypes(a, null, false, x -> a.deleteMap(mapInfo, x));
            }
        }
    }

    private void onCreateMapClick(View v) {
        startNewMap();
    }

    private void onRequestMapClick(View v) {
        requestMap();
    }

    private void onMapInfoChanged() {
        SylatraLog.logInfo("MyMapsActivity", "onMapInfoChanged");
        mapAdapter.notifyDataSetChanged();
    }

    private void onMapListChanged(MapList mapList) {
        SylatraLog.logInfo("MyMapsActivity", "onMapListChanged, count:" + mapList.size());
        mapAdapter.setItems(mapList);
        mapAdapter.notifyDataSetChanged();
    }

    private void startNewMap() {
        Intent startMapActivity = new Intent(getApplicationContext(), StartNewMapActivity.class);
        startActivityForResult(startMapActivity, 22);
    }

    private void requestMap() {
        String subject = this.getString(R.string.email_subject_map_request);
        String body = this.getString(R.string.email_text_please_provide_information_about_the_map);
        EmailHelper.sendEmail(this, subject, body);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SylatraLog.logInfo("MyMapsActivity", "onActivityResult: maps count:" + MapRepository.INSTANCE.getMyMaps().size());
        super.onActivityResult(requestCode, resultCode, data);
        // 8 comes from ServerMapsActivity and 9 from MapInfoActivity; result code 1 from either
        // closes this list as well.
        if (requestCode == 8 || requestCode == 9) {
            if (resultCode == 1) {
                finish();

            } else {
                findViewById(R.id.no_maps_static).setVisibility(View.GONE);
                findViewById(R.id.no_maps_prompt).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SylatraLog.logScreenCreate("MyMapsActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_list_local);

        ActivityUtils.ignoreActivity(this);

        imageLoader = new ImageLoader(R.drawable.thumb_map_default, R.drawable.thumb_loading);

        String action = getIntent().getAction();

        // Paired with unregisterMyMapsObserver in onDestroy.
        MapRepository.INSTANCE.registerMyMapsObserver(this);

        mapAdapter = new MyMapsAdapter(this, imageLoader);
        setListAdapter(mapAdapter);
        // The action is read once in onCreate and captured by the click listener.
        getListView().setOnItemClickListener((parent, view, position, id) -> onMapItemClick(action, parent, view, position, id));

        findViewById(R.id.create_map).setOnClickListener(v -> onCreateMapClick(v));
        findViewById(R.id.request_map).setOnClickListener(v -> onRequestMapClick(v));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.my_maps_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        SylatraLog.logScreenDestroy("MyMapsActivity");
        super.onDestroy();
        imageLoader.destroy();
        MapRepository.INSTANCE.unregisterMyMapsObserver(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add_map:
                // open server maps activity
                Intent startMapActivity = new Intent(getApplicationContext(), ServerMapsActivity.class);
                startActivityForResult(startMapActivity, 8);
                return true;
            case R.id.create_map:
                startNewMap();
                return true;
            case R.id.request_map:
                requestMap();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    public void onPause() {
        SylatraLog.logInfo("MyMapsActivity", "onPause");
        super.onPause();
    }

    public void onResume() {
        SylatraLog.logInfo("MyMapsActivity", "onResume");
        super.onResume();
    }

    public void onStart() {
        super.onStart();
        MapList mapList = MapRepository.INSTANCE.getMyMaps();
        SylatraLog.logInfo("MyMapsActivity", mapList.size() + " maps");
        // When the list reports no change, the static empty text is switched to the storage access
        // error.
        if (!mapList.changed)
            ((TextView)findViewById(R.id.no_maps_static)).setText(R.string.error_access_sd_card);
        mapAdapter.setItems(mapList);
        if (mapList.size() == 1)
            findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
    }

    public void onStop() {
        SylatraLog.logInfo("MyMapsActivity", "onStop");
        super.onStop();
    }

    @Override
    public void onMapUpdated(MapInfo tourInfo) {
        // Repository callbacks may come from another thread, and adapter updates must run on the
        // UI thread.
        runOnUiThread(() -> onMapInfoChanged());
    }

    @Override
    public void onMapsReplaced(MapList mapList) {
        runOnUiThread(() -> onMapListChanged(mapList));
    }
}
