/*
 * Backs a list view of maps. setItems copies the given maps and sorts them with the online map
 * first and the rest by name. It drops the online map for shortcut and install requests, then
 * notifies the view. getView fills a row from a recycled or newly inflated layout. The intent
 * action read at construction decides which of these rules apply.
 */
package com.sylatra;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;

public class MyMapsAdapter extends BaseAdapter {
    private final ImageLoader imageLoader;
    private final Activity activity;
    protected final MapList items;
    protected String action;

    public MyMapsAdapter(Activity activity, ImageLoader imageLoader) {
        this.action = activity.getIntent().getAction();
        this.activity = activity;
        this.imageLoader = imageLoader;
        this.items = new MapList();
    }

    /**
     * The online map sorts ahead of every other map. When mustInstalled is set, maps that
     * MapRepository reports missing on the server sort before those it does not. All other cases
     * compare the names of their UserMap info, case-sensitively.
     */
    private static int compareMaps(boolean mustInstalled, MapInfo m1, MapInfo m2) {
        if (m1 == m2)
            return 0;
        if (m1 == OnlineMapSource.INSTANCE)
            return -1;
        if (m2 == OnlineMapSource.INSTANCE)
            return 1;

        UserMap info1 = m1.getInfo();
        UserMap info2 = m2.getInfo();

        if (mustInstalled) {
            MapRepository manager = MapRepository.INSTANCE;
            if (manager.isMapMissingOnServer(m1) != manager.isMapMissingOnServer(m2))
                return !manager.isMapMissingOnServer(m1) ? 1 : -1;
        }

        return info1.name.compareTo(info2.name);
    }

    @Override
    public MapInfo getItem(int position) {
        return items.get(position);
    }

    public void setItems(MapList maps) {
        this.items.clear();
        this.items.addAll(maps);
        // View and install actions order by server presence, while shortcut and install actions
        // exclude the online map from the list.
        boolean installedOnly = Intent.ACTION_VIEW.equals(action) || "com.sylatra.intent.action.INSTALL_MAP".equals(action);

        Collections.sort(this.items, (m1, m2) -> compareMaps(installedOnly, m1, m2));

        if ("android.intent.action.CREATE_SHORTCUT".equals(action) || "com.sylatra.intent.action.INSTALL_MAP".equals(action))
            this.items.remove(OnlineMapSource.INSTANCE);

        notifyDataSetChanged();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever setItems reorders the list.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reused rows keep their earlier state, so visibility, tag and image are set again for
        // each row.
        if (convertView == null) {
            convertView = this.activity.getLayoutInflater().inflate(R.layout.map_list_item_local, parent, false);
        }

        MapInfo data = getItem(position);
        TextView nameView = (TextView) convertView.findViewById(R.id.name);
        TextView infoView = (TextView) convertView.findViewById(R.id.info);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);
        nameView.setText(data.getName());
        infoView.setText(data.getInfoText(1));
        imageView.setVisibility(View.VISIBLE);

        if (data != OnlineMapSource.INSTANCE) {
            String dataPath = data.getDataPath();
            String thumbPath = data.getThumbPath();
            // With neither a thumbnail nor a data path, the default picture is shown. Otherwise
            // the tag records the data path and the image loader fills the view.
            if (TextUtils.isEmpty(thumbPath) && TextUtils.isEmpty(dataPath)) {
                imageView.setTag("empty");
                imageView.setImageResource(R.drawable.thumb_map_default);
            } else {
                imageView.setTag(dataPath);
                this.imageLoader.displayImage(thumbPath, dataPath, imageView);
            }
        } else {
            imageView.setTag("google");
            imageView.setImageResource(R.drawable.google_maps_icon);
            imageView.setBackgroundColor(this.activity.getResources().getColor(android.R.color.transparent));
        }
        return convertView;
    }
}
