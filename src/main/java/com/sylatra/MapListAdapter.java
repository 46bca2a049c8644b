/*
 * Feeds a list view with the user's maps, followed by one extra row that links to all maps.
 * setItems copies and sorts the maps, then asks the list to redraw. getCount and getItem account
 * for the extra last row. getView fills a recycled row either from a map or as that last row. A
 * tap on a map row's manage button goes through onItemMenuClicked to the listener.
 */
package com.sylatra;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Collections;

public class MapListAdapter extends BaseAdapter {

    /**
     * The adapter owns this list. setItems replaces its contents rather than storing the caller's
     * list.
     */
    private final MapList items = new MapList();
    private final ImageLoader imageLoader;


    private final ItemMenuListener listener;

    public MapListAdapter(ImageLoader imageLoader, ItemMenuListener listener) {
        this.imageLoader = imageLoader;
        this.listener = listener;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int i) {
        return true;
    }

    @Override
    public int getCount() {
        // The extra count is the trailing all-maps row: with 3 maps the count is 4, and position 3
        // is that row.
        return items.size() + 1;
    }

    @Override
    public MapInfo getItem(int i) {
        // Returns null for the trailing row, so callers must handle a null item at the last
        // position.
        if (i < items.size()) {
            return items.get(i);
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Does nothing when no listener was given.
     */
    private void onItemMenuClicked(MapInfo mapInfo, View view) {
        if (listener != null) {
            listener.onMenuClick(mapInfo);
        }
    }

    interface ItemMenuListener {
        void onMenuClick(MapInfo mapInfo);
    }

    /**
     * OnlineMapSource.INSTANCE always sorts first, then the newest fileTimeCopy. Equal times return 0,
     * and Collections.sort is stable, so those maps keep their input order.
     */
    private static int compareItems(MapInfo mapInfo, MapInfo mapInfo2) {
        // The identity check comes first, so comparing OnlineMapSource.INSTANCE with itself gives
        // 0 rather than -1, which keeps the comparator consistent.
        if (mapInfo == mapInfo2) {
            return 0;
        }
        if (mapInfo == OnlineMapSource.INSTANCE) {
            return -1;
        }
        if (mapInfo2 == OnlineMapSource.INSTANCE) {
            return 1;
        }
        if (mapInfo.fileTimeCopy == mapInfo2.fileTimeCopy) {
            return 0;
        }
        if (mapInfo.fileTimeCopy > mapInfo2.fileTimeCopy) {
            return -1;
        }
        return 1;
    }

    public void setItems(MapList list) {
        // Clearing first makes this a replacement: calling it twice with the same list does not
        // double the rows.
        items.clear();
        items.addAll(list);

        Collections.sort(items, MapListAdapter::compareItems);

        notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Views are reused across rows. Each branch below therefore sets the icon's tag, scale
        // type and image again, so a recycled view never keeps the previous row's state.
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.map_list_item_actionbar, viewGroup, false);
        }
        TextView title = view.findViewById(R.id.title);
        TextView info = view.findViewById(R.id.info);
        ImageView icon = view.findViewById(R.id.icon);
        ImageView manage = view.findViewById(R.id.manage);

        if (i < items.size()) {
            MapInfo mapInfo = items.get(i);
            title.setText(mapInfo.getName());
            info.setText(mapInfo.getDescription());
            manage.setOnClickListener(it -> onItemMenuClicked(mapInfo, it));
            // Resets the scale type here because the trailing row switches it to CENTER, and that
            // view may come back for a map row.
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);

            if (mapInfo != OnlineMapSource.INSTANCE) {
                manage.setVisibility(View.VISIBLE);


                manage.setImageResource(R.drawable.ic_overflow_small);
                String dataPath = mapInfo.getDataPath();
                String thumbPath = mapInfo.getThumbPath();
                // The default thumbnail is used only when both paths are null or empty. If either
                // path is set, the image loader is called.
                if (TextUtils.isEmpty(thumbPath) && TextUtils.isEmpty(dataPath)) {
                    icon.setTag("empty");
                    icon.setImageResource(R.drawable.thumb_map_default);
                } else {
                    icon.setTag(dataPath);
                    imageLoader.displayImage(thumbPath, dataPath, icon);
                }
            } else {
                // The online source keeps the manage button visible but shows a layers icon. It
                // has no thumbnail lookup, so it uses a fixed icon on a transparent background.
                manage.setVisibility(View.VISIBLE);

                manage.setImageResource(R.drawable.ic_layers_small);
                icon.setTag("online");
                icon.setImageResource(R.drawable.google_maps_icon);
                icon.setBackgroundColor(viewGroup.getContext().getResources().getColor(android.R.color.transparent));
            }

            info.setVisibility(View.VISIBLE);
        } else if (i == items.size()) {
            // The all-maps row has no menu, so the manage button is hidden entirely rather than
            // only made invisible.
            manage.setVisibility(View.GONE);
            title.setText(R.string.btn_all_maps);
            icon.setTag("all_maps");
            icon.setImageDrawable(ContextCompat.getDrawable(viewGroup.getContext(), R.drawable.ic_more_maps));
            icon.setBackgroundColor(viewGroup.getContext().getResources().getColor(android.R.color.transparent));
            icon.setScaleType(ImageView.ScaleType.CENTER);

            title.setText(R.string.btn_all_maps);

            AppContext app = AppContext.instance;
            // The stored count can raise the figure but never lower it below 14300. A missing
            // preference falls back to that same floor.
            int totalMaps = Math.max(
                    app.getPrefs().getInt("total_maps_on_server", 14300),
                    14300);
            // Integer division rounds down to the hundred: 15678 becomes 15600, and 14300 stays
            // 14300.
            totalMaps = (totalMaps / 100) * 100;
            // totalMaps is passed twice: once to pick the plural form and once as the format
            // argument.
            info.setText(app.plurals.getQuantityString(R.plurals.lbl_all_maps, totalMaps, totalMaps));
        }
        return view;
    }
}
