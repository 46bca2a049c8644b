/*
 * Previews a PDF given as the intent's data URI, one rendered page per vertical pager screen. When
 * OK is tapped it returns the same URI plus the current zero-based page as "selected_page".
 * PageAdapter opens the document on its own single-thread executor and reports zero pages until
 * the renderer is posted back to the main thread. After that, each bound page is rendered on the
 * same executor and its bitmap is posted to its holder, so page renders queue behind openDocument
 * and run one at a time.
 */
package com.sylatra;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class PdfPreviewActivity extends BaseActivity {

    /**
     * Shared by the page-change callback and onRendererReady, which both write the "page n of m"
     * label.
     */
    private TextView pageIndexView;

    private void onOkClicked(final ViewPager2 mPager, final View v) {
        final Intent result = new Intent();
        result.setData(getIntent().getData());
        // getCurrentItem is zero-based, so the first page is returned as 0.
        result.putExtra("selected_page", mPager.getCurrentItem());
        // Set result
        setResult(RESULT_OK, result);
        // Finish activity
        finish();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        SylatraLog.logScreenCreate("PdfPreviewActivity");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pdf_preview);
        ActivityUtils.ignoreActivity(this);

        final ViewPager2 mPager = findViewById(R.id.pager);
        mPager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        // Keeps one page on each side of the visible one laid out, so neighbours start rendering
        // before they scroll into view.
        mPager.setOffscreenPageLimit(1);
        mPager.setAdapter(new PageAdapter(getIntent().getData()));
        pageIndexView = findViewById(R.id.page_index);
        mPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(final int i) {
                super.onPageScrollStateChanged(i);
            }

            @Override
            public void onPageScrolled(final int i, final float v, final int i1) {
                super.onPageScrolled(i, v, i1);
            }

            @Override
            public void onPageSelected(final int i) {
                super.onPageSelected(i);
                // The adapter reports zero pages while the document is still opening, and nothing
                // is written then; the label shows i + 1, so the first page reads as page 1.
                if (mPager.getAdapter() != null) {
                    final int count = mPager.getAdapter().getItemCount();
                    if (count > 0) {
                        pageIndexView.setText(getString(R.string.page_n_of_m, i + 1, count));
                    }
                }
            }
        });

        findViewById(R.id.ok).setOnClickListener(v -> onOkClicked(mPager, v));
    }

    @Override
    public void onDestroy() {
        SylatraLog.logScreenDestroy("PdfPreviewActivity");
        super.onDestroy();
    }

    private static class PageViewHolder extends RecyclerView.ViewHolder {

        final ImageView imageView;
        final View progressView;

        public PageViewHolder(final View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
            progressView = itemView.findViewById(R.id.progress);
        }

    }

    private class PageAdapter extends RecyclerView.Adapter {

        /**
         * A single thread runs openDocument and every renderPage strictly in submission order;
         * PdfRenderer allows only one open page at a time.
         */
        private final Executor executor = Executors.newSingleThreadExecutor();
        /**
         * Null until onRendererReady sets it on the main thread; getItemCount reads it once into a
         * local so it works with one consistent value.
         */
        PdfRenderer renderer;

        public PageAdapter(final Uri fileUri) {
            // Opening starts at construction, so the pager begins empty and fills in when the
            // renderer arrives.
            executor.execute(() -> this.openDocument(fileUri));
        }

        private void onRendererReady(final PdfRenderer pdfRenderer, final StringBuilder title) {
            renderer = pdfRenderer;
            // The count jumps from 0 to the page count here, so the pager must be told its data
            // changed; the first label is written directly as page 1.
            notifyDataSetChanged();
            setTitle(title);
            final int count = getItemCount();
            if (count > 0) {
                pageIndexView.setText(getString(R.string.page_n_of_m, 1, count));
            }
        }

        private void openDocument(final Uri fileUri) {
            try {
                // This runs on the executor thread; a null descriptor leaves the pager empty
                // without logging.
                final ParcelFileDescriptor pd = getContentResolver().openFileDescriptor(fileUri, "r");
                if (pd != null) {
                    final StringBuilder title = new StringBuilder();
                    // Asks the content provider for the display name to use as the activity title;
                    // with no row or column the builder stays unfilled.
                    try (final Cursor cur = getContentResolver().query(fileUri, null, null, null, null, null)) {
                        if (cur != null && cur.moveToFirst()) {
                            final int fileNameColumn = cur.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            if (fileNameColumn >= 0) {
                                final String fileName = cur.getString(fileNameColumn);
                                if (fileName != null) {
                                    title.append(fileName);
                                }
                            }
                        }
                    }
                    final PdfRenderer pdfRenderer = new PdfRenderer(pd);
                    // Handed to the main thread through the pager's post, since the adapter and
                    // views are updated only there.
                    findViewById(R.id.pager).post(() -> onRendererReady(pdfRenderer, title));
                }
            } catch (final IOException e) {
                SylatraLog.logError("PdfPreviewActivity", "failed to decode PDF" + e.getLocalizedMessage());
            }
        }

        private static void showPageBitmap(final PageViewHolder holder, final Bitmap bitmap) {
            holder.progressView.setVisibility(View.GONE);
            holder.imageView.setImageBitmap(bitmap);
        }

        private void renderPage(final int page, final PageViewHolder holder) {
            // Runs on the executor; the page is closed at the end of this method, before another
            // can be opened.
            final PdfRenderer.Page pdfPage = renderer.openPage(page);
            // The bitmap is sized to the page's own width and height, with no scaling to the
            // screen.
            final Bitmap bitmap = Bitmap.createBitmap(pdfPage.getWidth(), pdfPage.getHeight(),
                    Bitmap.Config.ARGB_8888);
            // Painted white first because render draws onto the bitmap's existing pixels, and a
            // transparent background would otherwise show through.
            bitmap.eraseColor(0xFFffffff);
            pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            pdfPage.close();

            // Update UI in main thread
            findViewById(R.id.pager).post(() -> showPageBitmap(holder, bitmap));
        }

        public void bindPage(final PageViewHolder pageViewHolder, final int page) {
            // The spinner stays visible until showPageBitmap hides it after rendering.
            pageViewHolder.progressView.setVisibility(View.VISIBLE);
            executor.execute(() -> this.renderPage(page, pageViewHolder));
        }

        @NonNull
        @Override
        public PageViewHolder onCreateViewHolder(@NonNull final ViewGroup viewGroup, final int i) {
            return new PageViewHolder(getLayoutInflater().inflate(R.layout.pdf_preview_page, viewGroup, false));
        }

        @Override
        public int getItemCount() {
            final PdfRenderer current = renderer;
            if (current == null) {
                return 0;
            } else {
                return current.getPageCount();
            }
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
            // The cast holds because onCreateViewHolder only creates PageViewHolder instances.
            bindPage((PageViewHolder) holder, position);
        }

    }

}
