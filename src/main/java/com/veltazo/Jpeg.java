/*
 * Tile source that hands JPEG decoding to a native library through an opaque handle, which the
 * constructor creates and release frees. Tiles are read per level as packed RGB bytes into one
 * reused buffer, so loadLevel has nothing to prepare.
 */
package com.veltazo;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class Jpeg extends TileSource {
	private long handle;	
	private final byte[] blockBytes = new byte[256 * 256 * 3];	
	private final ByteBuffer blockBuffer = ByteBuffer.wrap(blockBytes);	

	
	static {
		System.loadLibrary("jnijpg");
	}

	private void readBlock(int x, int y, int level, byte block[]) {
		readBlockNative(handle, x, y, level, block);
	}

	public void scan() {
		long t1 = System.currentTimeMillis();
		// A nonzero result frees the native handle before throwing, leaving it zero.
		int res = scanNative(handle);
		if( res!=0 ) {
			release();
			throw new IllegalArgumentException("can't scan "+path);
		}
		long t2 = System.currentTimeMillis();

		Debug.log("scan "+(t2-t1));
	}

	@Override
	public int getLevelCount() {
		return 3;
	}

	@Override
	public int getMinLevel() {
		return 0;
	}

	public Jpeg(String path) {
		int[] whl = new int[3];
		// The native call fills the array with width and height; these are stored before the
		// handle is checked, and a zero handle makes construction fail.
		long h = handle = initNative(path, whl);
		width = whl[0];
		height = whl[1];
		this.path = path;

		if(h == 0) {
			throw new IllegalArgumentException("can't decode "+path);
		}
	}

	@Override
	protected void finalize() {
		release();
	}

	@Override
	public void close() {
	}

	@Override
	public void drawTile(Tile tile) {
		readBlock(tile.tileX, tile.tileY, tile.level, blockBytes);
		((Buffer) blockBuffer).rewind();
		tile.setBuffer(blockBuffer);
	}

	@Override
	public boolean loadLevel(int level) {
		return true;
	}
	
	@Override
	public void readPixels(int tileX, int tileY, int level, int[] out) {
		readBlockNative(handle, tileX, tileY, level, blockBytes);
		// Pack RGB byte triplets into 0x00RRGGBB ints
		for (int j = 0, min = 256 * 256; j < min; j++) {
			// The mask drops the sign extension of a byte: 0xFF reads as -1, shifts to 0xFFFF0000
			// and masks to 0x00FF0000.
			int y1 = blockBytes[j * 3 + 0] << 16 & 0xff0000; 
			int y2 = blockBytes[j * 3 + 1] << 8 & 0xff00; 
			int y3 = blockBytes[j * 3 + 2] & 0xff;
			out[j] = y1 | y2 | y3;			
		}
	}	

	private native long initNative(String filename, int[] whl);
	
	private native void freeNative(long h);

	private native int readBlockNative(long h, int x, int y, int level, byte block[]);

	private native int scanNative(long h);

	@Override
	public void release() {
		if(handle != 0) {
			freeNative(handle);
		}
		// Zeroing the handle makes a second release, such as the one from finalize, skip the
		// native free.
		handle=0;
	}
}
