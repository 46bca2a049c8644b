/*
 * Lists news items held in the static newsList as text rows and opens a tapped item's URL in a
 * browser. The list, the source key and the open-history cache are static, so they outlive any one
 * activity instance and are shared with any code that sets them. The refresh menu item runs
 * loadNews, which replaces any running NewsRefreshTask with a new one for the list's location and
 * radius. The task's onNewsLoaded swaps in the new list, caches it per source key and redraws the
 * adapter, and onDestroy cancels any pending task.
 */
package com.sylatra;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

public class NewsActivity extends BaseListActivity {

    /**
     * Records when each item id was opened, mapping the id to System.currentTimeMillis(); 1024 is
     * the capacity passed to LruCache.
     */
    private static final LruCache newsCache = new LruCache(1024);
    /**
     * ItemAdapter reads this field directly for every count and row, and NewsRefreshTask reassigns
     * it, so a new list shows only after notifyDataSetChanged.
     */
    public static TweetList newsList = new TweetList();
    public static MapInfo sourceKey = new MapInfo();
    private ItemAdapter adapter;

    private NewsRefreshTask loadTask;

    private void onItemClick(final AdapterView parent, final View view, final int appPosition, final long id) {
        // appPosition indexes newsList directly, matching the position-based ids from
        // ItemAdapter.getItemId.
        openNewsItem(newsList.get(appPosition));
    }

    private void openNewsItem(final NewsItem news) {
        // The open is recorded before the URL check, so items without a URL are still marked as
        // opened.
        if (news.id != null) {
            newsCache.put(news.id, System.currentTimeMillis());
        }
        if (news.url == null) {
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(news.url));
        // CATEGORY_BROWSABLE limits the intent to activities that declare they can be opened from
        // a browser link.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        startActivity(intent);
    }

    private void loadNews() {
        // Without a location there is nothing to query, so the user gets a toast instead of a
        // request.
        if (newsList.location != null) {
            // Any earlier refresh is cancelled before the new one starts, so loadTask only ever
            // references the latest task.
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            loadTask = new NewsRefreshTask(this, newsList.location, newsList.radius, sourceKey);
            AsyncTaskRunner.execute(loadTask);
        } else {
            final String msg = getString(R.string.toast_no_news);
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 34 only redraws the rows from the current newsList; no reload happens.
        if (requestCode == 34) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        SylatraLog.logScreenCreate("NewsActivity");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.news);
        ActivityUtils.ignoreActivity(this);
        // Both statics are public and assignable from anywhere, so they are checked here; with
        // either one null the screen closes before the adapter is built.
        if (sourceKey == null || newsList == null) {
            finish();
            return;
        }

        adapter = new ItemAdapter();
        setListAdapter(adapter);
        getListView().setOnItemClickListener(this::onItemClick);

        // The list's query string, when present, becomes the screen title.
        final String header = newsList.getQuery();
        if (header != null) {
            ActivityUtils.setTitleText(this, header);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.news_view_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The running refresh is cancelled and dropped so it does not keep working after the
        // screen is gone.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the refresh item is handled here; other items go to the superclass.
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        loadNews();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return true;
    }

    private class ItemAdapter extends BaseAdapter {

        @Override
        public NewsItem getItem(final int position) {
            return newsList.get(position);
        }

        @Override
        public int getCount() {
            return newsList.size();
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final NewsItem newsItem = getItem(position);
            // A recycled row can still show another item's state, so every view in it is reset
            // below.
            View view = convertView;

            if (view == null) {
                final LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.news_list_item, parent, false);
            }

            final TextView titleView = view.findViewById(R.id.title);
            final TextView textView = view.findViewById(R.id.body);
            final TextView attributesView = view.findViewById(R.id.attributes);

            // A null item hides the title and body and blanks the attributes line.
            if (newsItem == null || TextUtils.isEmpty(newsItem.handle)) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(newsItem.handle);
            }

            if (newsItem == null || TextUtils.isEmpty(newsItem.text)) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
                // Bodies under 1192 characters are shown whole. For example, a 1500-character body
                // whose first space at or after index 1128 is at 1135 shows characters 0 to 1134
                // followed by " ...".
                if (newsItem.text.length() < 1192) {
                    textView.setText(newsItem.text);
                } else {
                    // truncate at the first space after the limit, or at the limit if there is none
                    final int pos = newsItem.text.indexOf(' ', 1128);
                    textView.setText(newsItem.text.substring(0, pos >= 0 ? pos : 1128) + " ...");
                }
            }

            if (newsItem == null) {
                attributesView.setText("");
            } else if (newsItem.createdAtText != null && newsItem.source != null) {
                attributesView.setText(newsItem.createdAtText + ", " + newsItem.source);
            } else if (newsItem.createdAtText != null) {
                attributesView.setText(newsItem.createdAtText);
            } else if (newsItem.source != null) {
                attributesView.setText(newsItem.source);
            } else {
                attributesView.setText("");
            }
            return view;
        }

        @Override
        public long getItemId(final int position) {
            // Ids are positions, so they change whenever the list is replaced.
            return position;
        }

    }

    /**
     * A static nested class, so it holds no implicit outer reference; it reaches the activity
     * through getActivity(), which can return null.
     */
    private static class NewsRefreshTask extends NewsLoadTask {

        NewsRefreshTask(final NewsActivity activity, final Location location, final int radius, final MapInfo mapInfo) {
            super(activity, location, radius, mapInfo);
        }

        @Override
        public void onNewsLoaded(final TweetList tweetList) {
            final NewsActivity activity = (NewsActivity) getActivity();
            // With no live activity the result is dropped.
            if (activity == null) {
                return;
            }
            // A null or empty result leaves the shown list untouched.
            if (tweetList != null && !tweetList.isEmpty()) {
                newsList = tweetList;
                // Results are stored in TweetList.cache under the current source key, except when
                // that key is OnlineMapSource.INSTANCE.
                if (NewsActivity.sourceKey != OnlineMapSource.INSTANCE) {
                    TweetList.cache.put(NewsActivity.sourceKey, tweetList);
                }
                activity.adapter.notifyDataSetChanged();
                // Scrolls back to the first row so the new list starts from the top.
                activity.getListView().setSelection(0);
            }
        }

    }

}
