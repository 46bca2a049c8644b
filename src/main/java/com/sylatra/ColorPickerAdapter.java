package com.sylatra;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The icons a friend can be shown with on the map: first the friend's own icon (the picture, or
 * grey letters when there is none), then the letter icon in each color of the palette. Rows are
 * command_list_item views with the icon and the friend's name.
 */
public class ColorPickerAdapter extends BaseAdapter {

    /**
     * 0 stands for no color, which Friend.getIcon shows as the picture or grey letters.
     */
    private static final int[] COLORS = {
            0,
            0xffd32f2f, // red
            0xffc2185b, // pink
            0xff7b1fa2, // purple
            0xff303f9f, // indigo
            0xff1976d2, // blue
            0xff00796b, // teal
            0xff2e7d32, // green
            0xfff57c00, // orange
            0xff5d4037, // brown
    };

    private final Context context;
    private final Friend friend;

    public ColorPickerAdapter(Context context, Friend friend) {
        this.context = context;
        this.friend = friend;
    }

    /**
     * The color to store with Friend.setColor for the row at position.
     */
    public int getColor(int position) {
        return COLORS[position];
    }

    @Override
    public int getCount() {
        return COLORS.length;
    }

    @Override
    public Integer getItem(int position) {
        return COLORS[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.command_list_item, parent, false);
        }
        UserPhoto icon = null;
        if (COLORS[position] == 0) {
            icon = friend.loadIconFromFile(context);
        }
        if (icon == null) {
            icon = friend.createIcon(context, COLORS[position]);
        }
        ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(icon);
        ((TextView) view.findViewById(R.id.command)).setText(friend.getDisplayName());
        return view;
    }
}
