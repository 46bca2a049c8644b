/*
 * Shows a list of Command rows in a ListView and runs a row's action when it is tapped. The
 * constructor makes the adapter both the click listener and the adapter of the given list.
 * setItems replaces the whole backing list and asks for a redraw. getView reuses one row layout
 * per position and lets each Command fill in its icon and label.
 */
package com.sylatra;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CommandAdapter extends BaseAdapter {
    /**
     * Starts empty, so getCount returns 0 until setItems is called; setItems stores the caller's
     * list itself.
     */
    private List<Command> items = new ArrayList<>();

    public CommandAdapter(ListView listView) {
        listView.setOnItemClickListener(this::onItemClick);
        listView.setAdapter(this);
    }

    /**
     * The list position maps straight to an index in items, so a tap runs that Command's action.
     */
    private void onItemClick(AdapterView parent, View view, int position, long id) {
        getItem(position).perform();
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int i) {
        return 0;
    }

    @Override
    public Command getItem(int index) {
        return items.get(index);
    }

    public void setItems(List<Command> items) {
        this.items = items;
        // Without this call the ListView would keep drawing the old count and rows.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id names a slot and not a particular Command
        // across setItems calls.
        return i;
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {
        // Inflates only when the ListView has no recycled row to offer; since every row has view
        // type 0, any recycled row fits and is simply rebound below.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.command_list_item, parent, false);
        }
        getItem(index).bind((ImageView) view.findViewById(R.id.icon), (TextView) view.findViewById(R.id.command));
        return view;
    }

    public static class Command {
        private final int iconResId;
        private CharSequence label;
        private final View.OnClickListener action;

        Command(int iconResId, CharSequence label, View.OnClickListener action) {
            this.iconResId = iconResId;
            this.label = label;
            this.action = action;
        }

        public void bind(ImageView icon, TextView text) {
            icon.setImageResource(iconResId);
            text.setText(label);
        }

        @Override
        public String toString() {
            return label.toString();
        }

        void perform() {
            // The listener always receives a null View, so an action must not rely on its
            // argument.
            action.onClick(null);
        }

        public void setLabel(CharSequence label) {
            this.label = label;
        }
    }
}
