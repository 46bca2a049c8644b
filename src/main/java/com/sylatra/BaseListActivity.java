package com.sylatra;

import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Gives an activity a ListView, looked up on the first getListView call. The content view must
 * already be set by then.
 */
public abstract class BaseListActivity extends BaseActivity {

    private ListView listView;
    /**
     * Throws when the layout has no view with getListViewId(). The view with android.R.id.empty,
     * if present, shows while the adapter is empty.
     */
    private void initListView()
    {
        listView = (ListView) findViewById(getListViewId());
        if (listView == null)
        {
            throw new RuntimeException(
                    "ListView cannot be null. Please set a valid ListViewId");
        }
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setOnItemClickListener(new ItemClickForwarder());
    }
    /**
     * Override this method to receive item click callbacks
     * @param parent the {@link AdapterView} of the item
     * @param view  the {@link View} of the item
     * @param position the position of the {@link View} in the {@link AdapterView}
     * @param id unique id identifying the view
     */
    protected void onListItemClick(ListView parent, View view, int position, long id) {}

    /**
     * Set the adapter for this List Activity
     * @param listAdapter an implementation of the ListAdapter
     */
    protected void setListAdapter(ListAdapter listAdapter) {
        getListView().setAdapter(listAdapter);
    }

    /**
     * Get the current adapter for this ListActivity
     */
    protected ListAdapter getListAdapter() {
        // With header or footer views, the ListView wraps the adapter. Unwrapping returns the
        // adapter that was set.
        ListAdapter adapter = getListView().getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            return ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        } else {
            return adapter;
        }
    }

    /**
     * Get the current {@link ListView} used in this Activity
     */
    protected ListView getListView() {
        if (listView == null) {
            initListView();
        }

        return listView;
    }


    private final class ItemClickForwarder implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Set only on the ListView, so this cast holds.
            onListItemClick((ListView) adapterView, view, position, id);
        }
    }

    /**
     * @return List view id defined in this layout
     */
    protected int getListViewId() {
        // Override to use a layout whose list has another id.
        return android.R.id.list;
    }
}
