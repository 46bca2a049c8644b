/*
 * Loads bitmaps for ImageViews from a local file, or downloads a URL into that file first, and
 * shows them on the main thread. displayImageWithCallback serves cached results at once. On a
 * cache miss it shows the loading image and pushes a request onto a stack shared with a single
 * LoaderThread, which is started by the first enqueue. That thread pops the newest request,
 * decodes a downsampled bitmap, and either caches it or hands it to the callback. It then posts a
 * DisplayTask, which applies the result only if the view's tag still equals the tag captured with
 * the request. destroy stops the thread and empties the cache.
 */
package com.sylatra;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

public class ImageLoader {
  /**
   * Maps path to Bitmap, keeping at most 30 entries. A stored null records a failed load. Every
   * access synchronizes on the map itself, because the loader thread writes to it while the main
   * thread reads it.
   */
  private final LruMap cache = new LruMap(30);
  private final int placeholderResId;
  private final int loadingResId;

  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final LoaderThread loaderThread = new LoaderThread();
  private final RequestStack requestStack = new RequestStack();

  /**
   * Set by destroy and checked by displayImageWithCallback and DisplayTask, so nothing new is
   * shown once the loader has been released.
   */
  private boolean released;

  /**
   * The true access-order flag makes get move an entry to the end. removeEldestEntry then drops
   * the least recently used entry as soon as a put pushes the size above capacity, for example
   * when the 31st path is added.
   */
  private static class LruMap extends LinkedHashMap {
    private final int capacity;

    LruMap(int capacity) {
      super(capacity, .75f, true);
      this.capacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry entry) {
      return size() > capacity;
    }
  }

  public ImageLoader(int placeHolderResId, int loadingResId) {
    this.placeholderResId = placeHolderResId;
    this.loadingResId = loadingResId;
  }

  /**
   * Reads only the bounds first and returns null when the file does not decode as an image. It
   * then decodes with a power-of-two sample size based on the larger side of the view, using 96
   * when the view has no size yet.
   */
  private static Bitmap decodeSampled(File file, ImageView view) {

    // First decode with inJustDecodeBounds=true to check dimensions
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    if (options.outWidth <= 0 || options.outHeight <= 0) {
      return null;
    }

    int reqW = Math.max(view.getWidth(), view.getHeight());
    if (reqW == 0) {
      reqW = 96;
    }

    // Calculate inSampleSize
    int width = options.outWidth;
    int height = options.outHeight;
    int inSampleSize =  1;
    // Both sides must stay at least reqW after each halving. For example, 1000x800 with reqW 200
    // gives inSampleSize 4, since 500x400 and 250x200 pass but 125 stops the loop.
    do {
      width /= 2;
      if (width < reqW) {
        break;
      }
      height /= 2;
      if (height < reqW) {
        break;
      }
      inSampleSize *= 2;
    } while (true);
    options.inSampleSize = inSampleSize;

    // Decode bitmap with inSampleSize set
    options.inInputShareable = true;
    options.inPurgeable = true;
    options.inJustDecodeBounds = false;
    return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
  }

  /**
   * The tag captured here decides later whether the result still belongs to the view: it is shown
   * only if the view has not been given a different tag since.
   */
  private static class LoadRequest {
    final String path;
    final String url;
    final ImageView view;
    final Object tag;
    final BitmapCallback callback;

    LoadRequest(String url, String path, ImageView view, BitmapCallback callback) {
      this.url = url;
      this.path = path;
      this.view = view;
      this.tag = view.getTag();
      this.callback = callback;
    }
  }

  private static class RequestStack {
    final Stack stack = new Stack();

    /**
     * The index advances only when nothing was removed, so the element that shifts into slot i is
     * tested as well. Callers must hold the stack's lock.
     */
    void removeForView(ImageView view) {
      int i = 0;
      while (i < stack.size()) {
        LoadRequest request = (LoadRequest) stack.get(i);
        if (request.view == view) {
          stack.remove(i);
        } else {
          i++;
        }
      }
    }
  }

  /**
   * Tries the existing file first. If the file is missing or cannot be decoded and a URL is
   * present, the URL is downloaded over that file, with spaces encoded as %20, and the file is
   * decoded again. Any download error is logged and yields null, and both streams are closed
   * either way.
   */
  private static Bitmap loadBitmap(LoadRequest r) {
    File f = new File(r.path);
    if (f.exists()) {
      Bitmap bitmap = decodeSampled(f, r.view);
      if (bitmap != null) {
        return bitmap;
      }
    }
    InputStream is = null;
    FileOutputStream out = null;
    String fileUrl = r.url;
    if (fileUrl == null) {
      return null;
    }
    try {
      URL url = new URL(r.url.replace(" ", "%20"));
      is = url.openStream();
      out = new FileOutputStream(f);
      FileUtils.copyStream(is, out);
      return decodeSampled(f, r.view);
    } catch (Exception e) {
      Log.e("ThumbLoader", "ThumbLoader.download " + r.url, e);
    } finally {
      FileUtils.close(is);
      FileUtils.close(out);
    }
    return null;
  }

  public interface BitmapCallback {
    void onBitmapLoaded(Bitmap bitmap);
  }

  /**
   * Loader thread
   */
  class LoaderThread extends Thread {
    @Override
    public void run() {
      // The thread waits on the stack's monitor while the stack is empty, and the notifyAll in
      // enqueue wakes it. An interrupt ends the loop whether it is seen at the top of the loop or
      // thrown by wait, which is how destroy stops the thread.
      while (true) {
        try {
          LoadRequest request;
          if (Thread.interrupted()) {
            break;
          }
          synchronized (requestStack.stack) {
            if (requestStack.stack.isEmpty()) {
              requestStack.stack.wait();
              continue;
            }
            // pop takes the most recently pushed request, so the views requested last are loaded
            // first.
            request = (LoadRequest) requestStack.stack.pop();
          }
          // Download and decode run outside the lock, so enqueue is never blocked by a slow load.
          Bitmap bitmap = loadBitmap(request);
          // Only requests without a callback are cached. A callback receives the bitmap on this
          // background thread, and that bitmap is never stored, so a later call for the same path
          // loads it again.
          if (request.callback == null) {
            synchronized (cache) {
              cache.put(request.path, bitmap);
            }
          } else {
            request.callback.onBitmapLoaded(bitmap);
          }
          // This first tag check avoids posting for views that have already been retagged.
          // DisplayTask repeats the check on the main thread because the tag can change before the
          // task runs. A view whose tag is null never gets its result displayed.
          if (request.view.getTag() != null && request.view.getTag().equals(request.tag)) {
            DisplayTask task = new DisplayTask(bitmap, request.view, request.tag);
            mainHandler.post(task);
          }
        } catch (InterruptedException e) {
          break;
        }
      }
    }
  }

  /**
   * Displays loaded bitmap if view tag has not changed
   */
  class DisplayTask implements Runnable {
    final Bitmap bitmap;
    final ImageView view;
    final Object tag;

    DisplayTask(Bitmap bitmap, ImageView view, Object tag) {
      this.bitmap = bitmap;
      this.view = view;
      this.tag = tag;
    }

    /**
     * Runs on the main thread through mainHandler. A null bitmap means the load failed: the
     * placeholder is shown, or the view is hidden when the placeholder id is 0. onImageLoaded is
     * called only when a bitmap was set.
     */
    public void run() {
      if (released) {
        return;
      }
      if (view.getTag() == null || !view.getTag().equals(tag)) {
        return;
      }
      if (bitmap != null) {
        view.setImageBitmap(bitmap);
        onImageLoaded();
      } else {
        if (placeholderResId != 0) {
          view.setImageResource(placeholderResId);
        } else {
          view.setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * Only the newest request per view stays queued. Removing the old requests and pushing the new
   * one are two separate locked steps.
   */
  private void enqueue(String url, String path, ImageView view, BitmapCallback callback) {
    synchronized (requestStack.stack) {
      // Remove all previous requests for this view
      requestStack.removeForView(view);
    }
    LoadRequest request = new LoadRequest(url, path, view, callback);
    synchronized (requestStack.stack) {
      requestStack.stack.push(request);
      requestStack.stack.notifyAll();
    }

    // Start thread if it is not started yet
    if (loaderThread.getState() == Thread.State.NEW) {
      // Because of the NEW-state check, start runs at most once. After destroy the thread is no
      // longer NEW, so it is not started again.
      loaderThread.start();
    }
  }

  /**
   * Displays image containing ImageView. Loads image asynchronously if it is not already loaded.
   */
  public void displayImage(String url, String path, ImageView view) {
    displayImageWithCallback(url, path, view, null);
  }

  /**
   * Touches the view directly, so it must run on the main thread. A null path shows the
   * placeholder, or hides the view, without loading anything. A cache hit, including a cached null
   * from a failed load, is applied immediately and the callback is called synchronously. A miss
   * shows loadingResId and queues a request.
   */
  public void displayImageWithCallback(String url, String path, ImageView view, BitmapCallback callback) {
    if (released) {
      return;
    }
    if (path == null) {
      if (placeholderResId != 0) {
        view.setImageResource(placeholderResId);
      } else {
        view.setVisibility(View.GONE);
      }
      return;
    }
    Bitmap bitmap = null;
    boolean hasCache;

    // Check bitmap cache
    synchronized (cache) {
      // containsKey is needed because a cached null must count as a hit, and get alone cannot tell
      // a stored null from a missing key.
      if (cache.containsKey(path)) {
        bitmap = (Bitmap) cache.get(path);
        hasCache = true;
      } else {
        hasCache = false;
      }
    }
    if (hasCache) { // Load from cache?

      // Bitmap найден в кэше
      if (bitmap != null) {
        view.setImageBitmap(bitmap);
      } else {
        if (placeholderResId != 0) {
          view.setImageResource(placeholderResId);
        } else {
          view.setVisibility(View.GONE);
        }
      }
      if (callback != null) {
        callback.onBitmapLoaded(bitmap);
      }
    } else {
      view.setImageResource(loadingResId);
      enqueue(url, path, view, callback);
    }
  }

  /**
   * Override to perform actions when loaded image is displayed
   */
  public void onImageLoaded() {
  }

  /**
   * Interrupts loading thread and clears bitmap cache
   */
  public void destroy() {
    // The interrupt makes the worker exit at its next check or wait. DisplayTasks that are already
    // posted see released and do nothing.
    released = true;
    loaderThread.interrupt();
    synchronized (cache) {
      cache.clear();
    }
  }

}
