/*
 * Feeds a list view of server maps and can provide section letters for fast scrolling. setItems
 * replaces the rows. In sortMode 1 with a known user location, the rows are sorted by distance. In
 * sortMode 0, a section index is built from the first letter of each name. onLocationChanged
 * stores the latest position, sorts again and redraws. getView shows each map's name, info text,
 * thumbnail and, when a non-"ip" location is known, its distance and compass bearing.
 */
package com.sylatra;

import android.app.Activity;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class ServerListAdapter extends BaseAdapter implements SectionIndexer {

    private final Activity activity;
    private final MapList items;

    private final ImageLoader imageLoader;
    /**
     * Maps a section string to the lowest list position whose name starts with it. It stays null
     * until setItems gets a non-null list.
     */
    private HashMap sectionPositions;
    /**
     * 0 builds alphabetical sections. 1 sorts by distance once a location is known.
     */
    private final int sortMode;
    private String[] sections = new String[0];
    private Location userLocation;
    private String currentQuery;

    ServerListAdapter(Activity activity, ImageLoader imageLoader, int sortMode) {
        this.activity = activity;
        this.sortMode = sortMode;
        this.imageLoader = imageLoader;
        this.items = new MapList();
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
        return items.size();
    }

    @Override
    public MapInfo getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Walks from the end so that each key's final value is its smallest index. For example, "Alps"
     * at 0 and "Andes" at 3 store 3 and then 0, so A maps to 0. Letters are case-sensitive, so "a"
     * and "A" form separate sections.
     */
    private void buildSections() {
        int i = items.size() - 1;
        while (i >= 0) {
            String name = items.get(i).getName();
            // Null and empty names are skipped and do not create a section.
            if ((name != null) && (name.length() > 0)) {
                String section = name.substring(0, 1);
                if (Character.isDigit(section.charAt(0))) {
                    // All names starting with a digit share one section "#". In String order "#"
                    // sorts before digits and letters.
                    section = "#";
                }
                sectionPositions.put(section, i);
            }
            i--;
        }


        Iterator it = sectionPositions.keySet().iterator();
        ArrayList li = new ArrayList();
        while (it.hasNext()) {
            li.add((String)it.next());
        }
        Collections.sort(li);
        sections = new String[li.size()];
        li.toArray(sections);



    }

    private void buildSectionsByDistance() {
    }

    /**
     * Creates the stored Location once, using the first fix's provider, and then copies only the
     * coordinates. The "ip" check in getView therefore follows that first provider. Sections are
     * not rebuilt here.
     */
    public void onLocationChanged(Location location) {
        if (userLocation == null) userLocation = new Location(location.getProvider());
        userLocation.setLatitude(location.getLatitude());
        userLocation.setLongitude(location.getLongitude());
        updateDistances();
        notifyDataSetChanged();
    }

    void setItems(MapList mapList, String query) {
        items.clear();
        currentQuery = query;
        // A null list leaves zero rows and no sections, but sectionPositions keeps its old
        // contents.
        if (mapList == null) {
            sections = new String[0];
            notifyDataSetChanged();
            return;
        }
        items.addAll(mapList);
        updateDistances();
        // A fresh map each call stops sections from an earlier list from remaining.
        sectionPositions = new HashMap();
        sections = new String[0];
        if (sortMode == 0) {
            buildSections();
        } else if ((sortMode == 1) && (userLocation != null)) {
            buildSectionsByDistance();
        }
        notifyDataSetChanged();
    }

    /**
     * Sorts items in place only in sortMode 1 with a known location. Otherwise the order given to
     * setItems stays.
     */
    public void updateDistances() {
        if ((sortMode == 1) && (userLocation != null)) {
            items.sortByDistance(userLocation);
        }
    }

    @Override
    public int getPositionForSection(int i) {
        // A section index at or past the end returns -1.
        if ((sections != null) && (i < sections.length)) {
            return ((Integer)sectionPositions.get(sections[i])).intValue();
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int i) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.map_list_item_server, viewGroup, false);
        }

        // A position beyond the list gets a "loading" row with no name and no icon.
        MapInfo item = items.size() <= i ? null : items.get(i);

        TextView nameView = view.findViewById(R.id.name);
        TextView infoView = view.findViewById(R.id.info);
        ImageView iconView = view.findViewById(R.id.icon);

        if (item == null) {
            nameView.setText("");
            infoView.setText(R.string.progress_loading);
            iconView.setVisibility(View.GONE);
        } else {
            nameView.setText(item.getName());
            infoView.setText(item.getInfoText(2));

            iconView.setVisibility(View.VISIBLE);

            String dataPath = item.getDataPath();
            String thumbPath = item.getThumbPath();
            // If either path is null, the default thumbnail is shown and the tag is cleared, so a
            // recycled view does not keep an old dataPath.
            if (dataPath == null || thumbPath == null) {
                iconView.setTag("");
                iconView.setImageResource(R.drawable.thumb_map_default);
            } else {
                iconView.setTag(dataPath);
                imageLoader.displayImage(thumbPath, dataPath, iconView);
            }

            View view2 = view.findViewById(R.id.compassdistance);
            // The distance and compass block is hidden when there is no location or when its
            // provider is "ip". Otherwise item.ratio is shown in the user's distance format.
            if (userLocation == null || "ip".equals(userLocation.getProvider())) {
                view2.setVisibility(View.GONE);
            } else {
                TextView distanceView = view.findViewById(R.id.distance);
                CompassView compassView = view.findViewById(R.id.compass);

                distanceView.setText(AppState.instance.getUserInfo().formatDistance(item.ratio));
                compassView.setLocation(item.getLocation());
                compassView.invalidate();
                view2.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }


}
