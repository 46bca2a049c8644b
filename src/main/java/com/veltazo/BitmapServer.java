/*
 * Serves 256-pixel square tiles cut from one image file decoded by the platform bitmap decoder.
 * The constructor reads only the image size. A level is decoded on first use at a power-of-two
 * reduction, after all cached levels are released, so at most one decoded level is held at a time.
 */
package com.veltazo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

public class BitmapServer extends TileSource {
	int[] pixels = new int[256 * 256];	
	protected IntBuffer pixelBuffer = IntBuffer.wrap(pixels);
	byte[] rawBytes = new byte[3 * 256 * 256];	
	protected ByteBuffer byteBuffer = ByteBuffer.wrap(rawBytes);
	Bitmap levels[] = new Bitmap[4];
	Bitmap blankTile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);

	@Override
	public int getLevelCount() {
		return 3;
	}

	@Override
	public int getMinLevel() {
		return 0;
	}

	public BitmapServer(String path) {
		this.path = path;		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		width = opts.outWidth;
		height = opts.outHeight;
	}

	@Override
	public void close() {
	}

	@Override
	public void drawTile(Tile tile) {
		readPixels(tile.tileX, tile.tileY, tile.level, pixels);
		blankTile.setPixels(pixels, 0, 256, 0, 0, 256, 256);
		// Every tile receives this same bitmap object, so the next drawTile call replaces its
		// pixels.
		tile.setBitmap(blankTile);
	}

	@Override
	public boolean loadLevel(int level) {
		if (this.levels[level] != null) {
			return true;
		}
		
		release();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = false;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// Level n samples every 2^n-th pixel: level 2 gives a factor of 4, so a 1000-pixel-wide
		// image becomes 250 wide.
		opts.inSampleSize = 1 << level;
		opts.inPurgeable = true;
		opts.inInputShareable = true;
		int newWidth = width / opts.inSampleSize; 
		int newHeight = height / opts.inSampleSize;
		
		try {
			levels[level] = BitmapFactory.decodeFile(path, opts);
			// If the decoder returned the full width despite the sample size, the level is scaled
			// down explicitly to the expected size.
			if (levels[level].getWidth() == width && level > 0) {
				Bitmap scaled = Bitmap.createScaledBitmap(levels[level], newWidth, newHeight, true);
				levels[level].recycle();
				levels[level] = null;
				levels[level] = scaled;
			}
			return true;
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}		
		levels[level] = null;
		System.gc();
		return false;
	}
	
	@Override
	public void readPixels(int tx, int ty, int zoom, int[] pixels) {
		if (!loadLevel(zoom)) {
			return ;
		}
		
		int imageW = levels[zoom].getWidth();
		int imageH = levels[zoom].getHeight();
		
		// Shifting by 8 turns a tile index into a pixel offset: tile 3 starts at pixel 768.
		tx <<= 8;
		ty <<= 8;
		
		int pixelsW = 256;
		int pixelsH = 256;

		// Edge tiles are zero-filled first, then only the part inside the image is copied; with a
		// 1000-pixel width, tile 3 copies 232 columns.
		if (tx + pixelsW > imageW || ty + pixelsH > imageH) {
			Arrays.fill(pixels, 0, 256 * 256, 0);
			pixelsW = Math.min(pixelsW, imageW - tx);
			pixelsH = Math.min(pixelsH, imageH - ty);
		}
		levels[zoom].getPixels(pixels, 0, 256, tx, ty, pixelsW, pixelsH);
	}

	@Override
	public void release() {
		for (int level = 0; level < levels.length; level++) {
			if (levels[level] != null) {
				levels[level].recycle();
				levels[level] = null;
			}
		}
	}
}
