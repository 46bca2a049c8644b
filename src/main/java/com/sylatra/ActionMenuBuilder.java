/*
 * Collects actions through chained addItem calls, then builds a Material alert dialog whose rows
 * come from ItemAdapter over the same items list. Each item's click callback captures its itemId
 * and forwards it to whatever listener is set when the row is tapped. The listener may therefore
 * be set before or after createDialog, but it must be set before any tap, because it starts as
 * null and is used without a check.
 */
package com.sylatra;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;

/**
 * Builds a dialog listing actions as icon and label rows (command_list_item, as CommandAdapter
 * shows them). Tapping a row closes the dialog and passes the item id to the listener.
 */
public class ActionMenuBuilder {

    /**
     * Receives the itemId that was given to addItem, not the row position.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(int itemId);
    }

    private final Context context;
    private final int themeResId;
    private final ArrayList<CommandAdapter.Command> items = new ArrayList<>();
    private OnItemSelectedListener listener;

    /**
     * themeResId is the dialog theme, or 0 for the default one.
     */
    public ActionMenuBuilder(Context context, int themeResId) {
        this.context = context;
        this.themeResId = themeResId;
    }

    /**
     * Chainable. The title is turned into text at once with the builder's context, and rows appear
     * in the order they were added.
     */
    public ActionMenuBuilder addItem(int titleResId, int iconResId, int itemId) {
        items.add(new CommandAdapter.Command(iconResId, context.getString(titleResId), v -> onItemSelected(itemId)));
        return this;
    }

    /**
     * Runs from the Command built in addItem, so listener is read at tap time and not when the
     * item was added.
     */
    private void onItemSelected(int itemId) {
        listener.onItemSelected(itemId);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    // The callers name the listener setter in these other ways as well.

    public void setListener(OnItemSelectedListener listener) {
        setOnItemSelectedListener(listener);
    }

    public void setOnActionListener(OnItemSelectedListener listener) {
        setOnItemSelectedListener(listener);
    }

    public void setItemListener(OnItemSelectedListener listener) {
        setOnItemSelectedListener(listener);
    }

    public void setOnItemSelected(OnItemSelectedListener listener) {
        setOnItemSelectedListener(listener);
    }

    /**
     * An empty title shows no title bar.
     */
    public AlertDialog createDialog(String title) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, themeResId);
        builder.setTitle(title);
        // which is the tapped row's position, and it indexes items directly because the adapter
        // maps each position to the same index.
        builder.setAdapter(new ItemAdapter(), (dialog, which) -> items.get(which).perform());
        return builder.create();
    }

    /**
     * Same dialog as createDialog.
     */
    public AlertDialog create(String title) {
        return createDialog(title);
    }

    private class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public CommandAdapter.Command getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids are stable only while items is not changed.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row is rebound to the new item instead of being inflated again.
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.command_list_item, parent, false);
            }
            getItem(position).bind((ImageView) view.findViewById(R.id.icon), (TextView) view.findViewById(R.id.command));
            return view;
        }
    }
}
