/*
 * Builds a new picture map from a gallery image, a camera photo or a PDF page. The three buttons
 * each launch a picker and record the source in mapSource. The picked content is then turned into
 * a JPEG at mapProject's storage path with a 96x96 thumbnail at its data path, by ImageImportTask
 * or PdfImportTask on a background runner. For multi-page PDFs a page is chosen first, and then
 * the name and description are asked for. MapCreationTask finally generates the tiles, registers
 * the map and opens the editor.
 */
package com.sylatra;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * mapProject and mapSource are shared by all steps and survive recreation through
 * onSaveInstanceState, so a picker or camera result can land in a freshly created instance.
 */
public class StartNewMapActivity extends BaseActivity {

    /**
     * Target project; its storage path receives the full image and its data path the thumbnail,
     * and its info fields are filled in step by step before tile generation.
     */
    private MapInfo mapProject;

    /**
     * Result launchers are created as field initializers because AndroidX requires
     * registerForActivityResult before the activity is started; gallery and camera both return
     * through this one.
     */
    private final ActivityResultLauncher<Intent> imageLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onImagePicked(result)
    );

    private final ActivityResultLauncher<Intent> pdfLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onPdfPicked(result)
    );

    /**
     * One of "Gallery", "Camera" or "PDF", set just before launching; createMapFromImage checks
     * for "Camera" and the value is sent to analytics.
     */
    private String mapSource;

    private final ActivityResultLauncher<Intent> pdfPreviewLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onPdfPageSelected(result)
    );

    private final ActivityResultLauncher<Intent> mapNameLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onMapNameResult(result)
    );

    /**
     * Crops the centred square whose side is half the shorter edge and scales it to 96x96. For a
     * 1000x750 bitmap the side is 375 and src is (312, 187, 687, 562). A write failure is only
     * logged; the output bitmap is recycled either way, and the source bitmap is left to the
     * caller.
     */
    public static void saveThumbnail(Bitmap mapBmp, String thumbPath) {
        Bitmap output = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // Halving the shorter side keeps the thumbnail a zoomed-in view of the middle of the map
        // rather than the whole picture.
        int size = Math.min(mapBmp.getWidth(), mapBmp.getHeight()) / 2;
        final Rect src = new Rect(
                (mapBmp.getWidth() - size) / 2, (mapBmp.getHeight() - size) / 2,
                (mapBmp.getWidth() + size) / 2, (mapBmp.getHeight() + size) / 2
        );
        final Rect dst = new Rect(0, 0, 96, 96);
        canvas.drawBitmap(mapBmp, src, dst, paint);

        try (FileOutputStream out = new FileOutputStream(thumbPath)) {
            output.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            SylatraLog.logErrorWithThrowable("StartNewMapActivity", thumbPath + " failed to compress", e);
        }
        output.recycle();
    }

    private void onImagePicked(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            createMapFromImage(result.getData());
        }
    }

    private void onPdfPicked(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            createMapFromPdf(result.getData());
        }
    }

    private void onPdfPageSelected(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            createMapFromPdfPage(result.getData());
        }
    }

    private void onMapNameResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            createMapFromDetails(result.getData());
        }
    }

    private void onGalleryClicked(View view) {
        pickImage();
    }

    private void onPdfClicked(View view) {
        pickPdf();
    }

    private void onCameraClicked(View view) {
        takePhoto();
    }

    /**
     * Last step of every path: takes name and description from MapNameActivity and starts tile
     * generation; a null result intent leaves the project untouched.
     */
    private void createMapFromDetails(Intent returnedIntent) {
        if (returnedIntent == null)
            return;

        mapProject.getInfo().name = returnedIntent.getStringExtra("name");
        mapProject.getInfo().description = returnedIntent.getStringExtra("descr");

        // Hides the main view while tiles are generated; MapCreationTask makes it visible again on
        // any failure.
        findViewById(R.id.main_view).setVisibility(View.INVISIBLE);

        Analytics.INSTANCE.logEventWith2Params("Create picture map",
                "Source", mapSource, "Registered", AppState.INSTANCE.getUserInfo().isRegistered() ? "Yes" : "No");

        AsyncTaskRunner.execute(new MapCreationTask(this, mapProject));
    }

    private void createMapFromPdfPage(Intent returnedIntent) {
        Uri uri = (returnedIntent != null) ? returnedIntent.getData() : null;
        if (uri != null) {
            // Second PDF pass: the page picked in PdfPreviewActivity, defaulting to 0, lets
            // PdfImportTask render directly instead of asking again.
            int selectedPage = returnedIntent.getIntExtra("selected_page", 0);
            AsyncTaskRunner.execute(new PdfImportTask(this, mapProject, uri, selectedPage));
        }
    }

    private void createMapFromPdf(Intent returnedIntent) {
        Uri uri = (returnedIntent != null) ? returnedIntent.getData() : null;
        if (uri != null) {
            // A page index of -1 makes PdfImportTask count the pages first and only render when
            // the document has one page.
            AsyncTaskRunner.execute(new PdfImportTask(this, mapProject, uri, -1));
        }
    }

    /**
     * Decides whether the image still has to be copied from the returned URI. A camera shot is
     * already written to the storage path, so an existing file with source "Camera" or no URI is
     * used in place. Otherwise a URI is required, and without one a toast is shown and nothing
     * runs.
     */
    private void createMapFromImage(Intent returnedIntent) {
        Uri uri = (returnedIntent != null) ? returnedIntent.getData() : null;
        SylatraLog.logInfo("StartNewMapActivity", "onPhotoSelected data:" + returnedIntent + " uri:" + uri);

        // check if file is already there
        File out = new File(mapProject.getStoragePath());
        boolean needCopy;
        if (out.exists() && (uri == null || "Camera".equals(mapSource))) {
            SylatraLog.logInfo("StartNewMapActivity", "file exists, uri:" + uri);
            needCopy = false;
        }
        else {
            if (uri == null) {
                ActivityUtils.showToastResId(getApplicationContext(), R.string.toast_failed_to_pick_image, Toast.LENGTH_LONG);
                SylatraLog.logError("StartNewMapActivity", "uri is null");
                return;
            }
            SylatraLog.logInfo("StartNewMapActivity", "file does not exist");
            needCopy = true;
        }
        SylatraLog.logInfo("StartNewMapActivity", "needCopyData: " + needCopy);
        // Passing a null URI tells ImageImportTask to use the existing file rather than copy.
        AsyncTaskRunner.execute(new ImageImportTask(this, mapProject, needCopy ? uri : null));
    }

    /**
     * Select PDF
     */
    private void pickPdf() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("application/pdf");

        // Set before launching so onSaveInstanceState can keep it if the activity is recreated
        // while the picker is open.
        mapSource = "PDF";
        pdfLauncher.launch(i);
    }

    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("return-data", false);
        File output = new File(mapProject.getStoragePath());
        // The camera writes straight into the project's storage file through the FileProvider
        // authority "com.sylatra", which is why createMapFromImage can skip the copy.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.sylatra", output));

        mapSource = "Camera";
        imageLauncher.launch(intent);
    }

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setType("image/*");
        intent.putExtra("return-data", false);
        File output = new File(mapProject.getStoragePath());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));

        mapSource = "Gallery";
        imageLauncher.launch(intent);
    }

    /**
     * Restores the project id and source when recreated, otherwise generates an id from "mymap"
     * plus the current time in milliseconds, then wires the three source buttons.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        SylatraLog.logScreenCreate("StartNewMapActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_new_map);
        ActivityUtils.ignoreActivity(this);
        String pid = null;

        if (savedInstanceState != null) {
            pid = savedInstanceState.getString("map_id");
            mapSource = savedInstanceState.getString("map_source");
        }
        // Reusing the saved id keeps mapProject at the same project after the activity is
        // recreated while the picker or camera is open.
        mapProject = new MapInfo((pid != null) ? pid : ("mymap" + System.currentTimeMillis()), "");

        Button b1 = findViewById(R.id.create_map_from_gallery);
        b1.setOnClickListener(this::onGalleryClicked);
        Button b2 = findViewById(R.id.create_map_from_pdf);
        b2.setOnClickListener(this::onPdfClicked);
        Button b3 = findViewById(R.id.create_map_from_camera);
        b3.setOnClickListener(this::onCameraClicked);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // The value of getSubtitle is what onCreate feeds back as the first MapInfo constructor
        // argument.
        out.putString("map_id", mapProject.getSubtitle());
        if (mapSource != null) {
            out.putString("map_source", mapSource);
        }
    }

    /**
     * Turns a PDF page into the project's JPEG and thumbnail in computeResult, then decides in
     * onPdfPrepared between page selection and naming. A non-null string result is an error
     * message to show.
     */
    private static class PdfImportTask extends AsyncProgressTask {

        final MapInfo mapProject;
        final Uri uri;
        final int pageIndex;
        /**
         * Written by computeResult on the background thread and read in onPdfPrepared; stays 0 if
         * the descriptor could not be opened.
         */
        int pageCount;

        PdfImportTask(StartNewMapActivity activity, MapInfo mapProject, Uri uri, int pageIndex) {
            super(activity);
            this.mapProject = mapProject;
            this.uri = uri;
            this.pageIndex = pageIndex;
        }

        @Override
        public String getProgressMessage(Context ctx) {
            return ctx.getString(R.string.progress_preparing_map_image_);
        }

        /**
         * With no error, a multi-page PDF opened with no page chosen goes to PdfPreviewActivity
         * with read permission on the URI. Otherwise the rendered image is named in
         * MapNameActivity.
         */
        protected void onPdfPrepared(StartNewMapActivity activity, String result) {
            if (result != null) {
                ActivityUtils.showToast(activity.getApplicationContext(), result, Toast.LENGTH_LONG);
            }
            else {
                if (pageCount > 1 && pageIndex < 0) {
                    Intent intent = new Intent(activity, PdfPreviewActivity.class);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setData(uri);
                    activity.pdfPreviewLauncher.launch(intent);
                }
                else {
                    Intent intent = new Intent(activity, MapNameActivity.class);
                    intent.putExtra("name", mapProject.getInfo().name);
                    intent.putExtra("descr", "");
                    intent.putExtra("thumb-file", mapProject.getDataPath());
                    intent.putExtra("new", true);
                    SylatraLog.logInfo("StartNewMapActivity", "starting map name activity");
                    activity.mapNameLauncher.launch(intent);
                }
            }
        }

        @Override
        protected void onResult(Activity activity, Object result) {
            onPdfPrepared((StartNewMapActivity)activity, (String)result);
        }

        @Override
        protected String computeResult() {
            File out = new File(mapProject.getStoragePath());

            ContentResolver resolver = AppContext.INSTANCE.context.getContentResolver();
            try (ParcelFileDescriptor parcelFileDescriptor = resolver.openFileDescriptor(uri, "r")) {
                if (parcelFileDescriptor == null) {
                    SylatraLog.logError("StartNewMapActivity",
                            "failed to create map from PDF, openFileDescriptor returned null");
                    return AppContext.INSTANCE.context.getString(R.string.toast_failed_create_map_image);
                }

                PdfRenderer renderer = new PdfRenderer(parcelFileDescriptor);
                pageCount = renderer.getPageCount();

                // Counting stops here for multi-page documents with no page chosen; null counts as
                // success, and onPdfPrepared then asks for a page.
                if (pageCount > 1 && pageIndex < 0) {
                    renderer.close();
                    return null;
                }

                // Max maps the -1 first-pass index to page 0 for single-page documents.
                PdfRenderer.Page page = renderer.openPage(Math.max(pageIndex, 0));

                int pageWidth = page.getWidth();
                int pageHeight = page.getHeight();
                SylatraLog.logInfo("StartNewMapActivity", "PDF " + pageWidth + "x" + pageHeight + "pt");

                // Converts points to pixels at the screen density, then the division by 2 halves
                // each side. A 595x842 pt page at 320 dpi gives about 2644x3742 px, then about
                // 1322x1871 px.
                float width = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_PT, pageWidth, AppContext.INSTANCE.context.getResources().getDisplayMetrics());
                float height = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_PT, pageHeight, AppContext.INSTANCE.context.getResources().getDisplayMetrics());
                float scale = 2;
                width /= scale;
                height /= scale;
                SylatraLog.logInfo("StartNewMapActivity", "PDF " + width + "x" + height + "px");

                float area = width * height;
                // Caps the pixel count at 24 million by scaling both sides by the same factor,
                // keeping the aspect ratio. For 6000x8000 (48M) k is sqrt(2), giving about
                // 4243x5657.
                float maxArea = 24000000;
                if (area > maxArea) {
                    float k = (float)Math.sqrt(area / maxArea);
                    width /= k;
                    height/= k;
                    SylatraLog.logInfo("StartNewMapActivity", "PDF " + (width * height) + "px^2");
                }

                Bitmap im = null;

                // Retries after OutOfMemoryError with both sides halved each time. It gives up
                // once a side reaches 1 or less, which leads to the "bitmap is null" error. The
                // white fill is needed because the page render leaves unpainted areas transparent.
                while (width > 1 && height > 1 && im == null) {
                    try {
                        im = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
                        im.eraseColor(Color.WHITE);
                        page.render(im, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    }
                    catch (OutOfMemoryError e) {
                        SylatraLog.logWarning("StartNewMapActivity", "OOM for " + width + "x" + height + "px");
                        width /= 2; height /= 2;
                        System.gc();
                    }
                }
                if (im != null) {
                    SylatraLog.logInfo("StartNewMapActivity", "bitmap " +
                            im.getWidth() + "x" + im.getHeight() + "px");
                    page.close();
                    renderer.close();

                    // JPEG quality 100 keeps the full render for tiling; closing the stream here
                    // makes the file complete before it is measured below.
                    try (FileOutputStream fos = new FileOutputStream(out)) {
                        im.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    }
                }
                else {
                    SylatraLog.logWarning("StartNewMapActivity", "bitmap is null");
                    page.close();
                    renderer.close();
                    return AppContext.INSTANCE.context.getString(R.string.toast_failed_to_copy_image);
                }
            } catch (IOException e) {
                SylatraLog.logError("StartNewMapActivity", "failed to prepare PDF" + e.getLocalizedMessage());
                return AppContext.INSTANCE.context.getString(R.string.toast_failed_to_copy_image);
            }

            if (!out.exists()) {
                SylatraLog.logError("StartNewMapActivity", "failed to create map from PDF, " +
                        mapProject.getStoragePath() + " does not exist");
                return AppContext.INSTANCE.context.getString(R.string.toast_failed_create_map_image);
            }

            // A bounds-only decode reads the dimensions without allocating pixels; a non-positive
            // size means the written file cannot be decoded.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mapProject.getStoragePath(), options);

            if (options.outWidth <= 0 || options.outHeight <= 0) {
                SylatraLog.logError("StartNewMapActivity", "failed to create map from PDF, " +
                        mapProject.getStoragePath() + " failed to decode");
                return AppContext.INSTANCE.context.getString(R.string.toast_failed_create_map_image);
            }

            mapProject.getInfo().sizeX = options.outWidth;
            mapProject.getInfo().sizeY = options.outHeight;
            mapProject.getInfo().size = (int) out.length();

            int w = options.outWidth;
            int h = options.outHeight;
            // Level is one plus the number of halvings that keep both sides at least 96. For
            // 4000x3000 the sides go 2000x1500, 1000x750, 500x375, 250x187, so level is 5. The
            // decoder rounds a non-power-of-two sample size down to 4.
            int level = 1;
            while (w / 2 >= 96 && h / 2 >= 96) {
                level++;
                w /= 2;
                h /= 2;
            }

            //load the bitmap into memory
            options = new BitmapFactory.Options();
            options.inSampleSize = level;
            options.inInputShareable = true;
            options.inPurgeable = true;

            Bitmap bmp = BitmapFactory.decodeFile(mapProject.getStoragePath(), options);
            if (bmp == null) {
                SylatraLog.logError("StartNewMapActivity", "failed to create map from PDF, " +
                        mapProject.getStoragePath() + " failed to resize");
                return AppContext.INSTANCE.context.getString(R.string.toast_failed_create_map_image);
            }

            // The thumbnail is cut from the subsampled bitmap, which is recycled right after
            // because saveThumbnail does not recycle its input.
            saveThumbnail(bmp, mapProject.getDataPath());
            bmp.recycle();
            return null;
        }
    };

    /**
     * Copies a picked image into the project's storage file, or uses a camera shot already there.
     * It then rotates the pixels by the EXIF orientation, measures the result and writes the
     * thumbnail. The outcome is handled in onImagePrepared.
     */
    private static class ImageImportTask extends AsyncProgressTask {

        final MapInfo mapProject;
        final Uri uri;

        ImageImportTask(StartNewMapActivity activity, MapInfo mapProject, Uri uri) {
            super(activity);
            this.mapProject = mapProject;
            this.uri = uri;
        }

        @Override
        public String getProgressMessage(Context ctx) {
            return ctx.getString(R.string.progress_preparing_map_image_);
        }

        protected void onImagePrepared(StartNewMapActivity activity, String result) {
            if (result != null) {
                // A picked file that failed is removed, so that the next pick is copied again.
                if (uri != null) new File(mapProject.getStoragePath()).delete();
                ActivityUtils.showToast(activity.getApplicationContext(), result, Toast.LENGTH_LONG);
            }
            else {
                Intent intent = new Intent(activity, MapNameActivity.class);
                intent.putExtra("name", mapProject.getInfo().name);
                intent.putExtra("descr", "");
                intent.putExtra("thumb-file", mapProject.getDataPath());
                intent.putExtra("new", true);
                SylatraLog.logInfo("StartNewMapActivity", "starting map name activity");
                activity.mapNameLauncher.launch(intent);
            }
        }

        @Override
        protected void onResult(Activity activity, Object result) {
            onImagePrepared((StartNewMapActivity)activity, (String)result);
        }

        @Override
        protected String computeResult() {
            File out = new File(mapProject.getStoragePath());

            if (uri != null) {
                ContentResolver resolver = AppContext.INSTANCE.context.getContentResolver();
                try (InputStream in = resolver.openInputStream(uri)) {
                    if (in == null)
                        throw new FileNotFoundException();
                    try (FileOutputStream fos = new FileOutputStream(out)) {
                        mapProject.getInfo().size = FileUtils.copyStream(in, fos);
                    }
                    SylatraLog.logInfo("StartNewMapActivity", "image size:" + mapProject.getInfo().size);
                } catch (IOException e) {
                    SylatraLog.logErrorWithThrowable("StartNewMapActivity", "failed to prepare image", e);
                    return AppContext.INSTANCE.context.getString(R.string.toast_failed_to_copy_image);
                }
            }
            else {
                // No URI means the file was written by the camera; its current length is the
                // starting size.
                mapProject.getInfo().size = (int) out.length();
            }

            if (!out.exists()) {
                SylatraLog.logError("StartNewMapActivity", "failed to prepare image, " +
                        mapProject.getStoragePath() + " does not exist");
                return AppContext.INSTANCE.context.getString(R.string.toast_failed_create_map_image);
            }

            // A non-zero value is a rotation in degrees applied with postRotate; the file is
            // rewritten upright so the dimensions and tiles below match what the user sees.
            int rotation = ExifHelper.readOrientation(out.getAbsolutePath());
            if (rotation != 0) {
                Bitmap shot = null;
                BitmapFactory.Options options = new BitmapFactory.Options();
                try {
                    // Decode and OOM errors here are logged and skipped, leaving the file in its
                    // original orientation.
                    shot = BitmapFactory.decodeFile(out.getAbsolutePath(), options);
                }
                catch (Exception | OutOfMemoryError e) {
                    SylatraLog.logErrorWithThrowable("StartNewMapActivity", "error decoding image", e);
                    shot = null;
                }
                if (shot != null) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotation);
                    Bitmap rotated = null;
                    try {
                        // The rotated JPEG overwrites the same file at quality 100; a compress
                        // failure leaves whatever was written, and the bounds check below catches
                        // an undecodable result.
                        rotated = Bitmap.createBitmap(shot, 0, 0, shot.getWidth(), shot.getHeight(), matrix, true);
                        try (FileOutputStream fos = new FileOutputStream(out)) {
                            rotated.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        } catch (IOException e) {
                            SylatraLog.logErrorWithThrowable("StartNewMapActivity", "error compressing image", e);
                        }
                    }
                    catch (OutOfMemoryError e) {
                        SylatraLog.logErrorWithThrowable("StartNewMapActivity", "error rotating image", e);
                    }
                    finally {
                        // createBitmap can return the source bitmap itself, so the second recycle
                        // only happens when it returned a separate one.
                        shot.recycle();
                        if (rotated != null && rotated != shot) {
                            rotated.recycle();
                        }
                    }
                }
            }

            // Measured after the rotation so sizeX and sizeY hold the upright width and height;
            // size is read again because rewriting changes the file length.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mapProject.getStoragePath(), options);

            if (options.outWidth <= 0 || options.outHeight <= 0) {
                SylatraLog.logError("StartNewMapActivity", mapProject.getStoragePath() + " failed to decode");
                return AppContext.INSTANCE.context.getString(R.string.toast_failed_create_map_image);
            }

            mapProject.getInfo().sizeX = options.outWidth;
            mapProject.getInfo().sizeY = options.outHeight;
            mapProject.getInfo().size = (int) out.length();

            int w = options.outWidth;
            int h = options.outHeight;
            // Same subsampling as the PDF path: 4000x3000 gives level 5, decoded with a sample
            // size of 4, about 1000x750.
            int level = 1;
            while (w / 2 >= 96 && h / 2 >= 96) {
                level++;
                w /= 2;
                h /= 2;
            }

            //load the bitmap into memory
            options = new BitmapFactory.Options();
            options.inSampleSize = level;
            options.inInputShareable = true;
            options.inPurgeable = true;

            Bitmap bmp = BitmapFactory.decodeFile(mapProject.getStoragePath(), options);
            if (bmp == null) {
                SylatraLog.logError("StartNewMapActivity", mapProject.getStoragePath() + " failed to resize");
                return AppContext.INSTANCE.context.getString(R.string.toast_failed_create_map_image);
            }

            saveThumbnail(bmp, mapProject.getDataPath());
            bmp.recycle();
            return null;
        }
    };

    /**
     * Tile generation with completion handling. The mapSource used here is a member inherited from
     * GenerateTilesTask, since a static nested class cannot see the activity's String field of
     * that name.
     */
    private static class MapCreationTask extends GenerateTilesTask {

        MapCreationTask(Activity activity, MapInfo mapInfo) {
            super(activity, mapInfo);
        }

        /**
         * On success registers the map, makes it active, opens MapEditActivity for its id and
         * finishes this activity. On a ServerException or an error string it shows the hidden main
         * view again with a toast. It does nothing once the context is gone.
         */
        @Override
        protected void dismissDialog(String result) {
            super.dismissDialog(result);

            Context ctx = getContext();
            final Activity activity = (Activity) ctx;
            if (activity == null)
                return;

            if (result == null) {
                try {
                    MapRepository mapRepository = MapRepository.INSTANCE;
                    mapRepository.addMap(mapSource);
                    mapRepository.setActiveMap(mapSource.getMapId());
                    Intent intent = new Intent(activity, MapEditActivity.class);
                    intent.putExtra("id", mapSource.getMapId());
                    activity.startActivity(intent);
                    activity.finish();
                } catch (ServerException e) {
                    activity.findViewById(R.id.main_view).setVisibility(View.VISIBLE);
                    SylatraLog.logErrorWithThrowable("StartNewMapActivity", "failed to generate tiles", e);
                    Toast.makeText(activity.getApplicationContext(),
                            e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
            else {
                activity.findViewById(R.id.main_view).setVisibility(View.VISIBLE);
                Toast.makeText(activity.getApplicationContext(), result, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // Routes completion through dismissDialog so the success and failure handling above
            // also runs after the superclass closes its dialog.
            dismissDialog((String)result);
        }
    }
}
