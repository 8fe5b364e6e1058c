/*
 * Holds one page slot: its page number, its bitmap, and the progress of loading that bitmap and
 * turning it into an OpenGL texture. loadImage, run on the loader thread, moves the bitmap state
 * from NOLOAD through LOADING to LOADED. readyTex pads the bitmap to power-of-two size and marks
 * the texture READY. createTex uploads it, drops the bitmap and marks it CREATED. getTexId gives a
 * texture name only after upload, and texbuffer holds the coordinates of the page's area inside
 * the padded texture.
 */
package net.priletec.ebook;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class EBookPage {
	static public final int BITMAP_NOLOAD = 0;
	static public final int BITMAP_LOADING = 1;
	static public final int BITMAP_LOADED = 2;
	static public final int TEX_NOCREATE = 0;
	static public final int TEX_READY = 1;
	static public final int TEX_CREATED = 2;
	
	private Bitmap bitmap = null;
	private int page = -1;
	private int bitmaploadState=BITMAP_NOLOAD;
	private int texload = TEX_NOCREATE;
	private int texBufferIndex = -1;
	private int bHeight = -1;
	private int bWidth = -1;
	private int texHeight = -1;
	private int texWidth = -1;
	
	private FloatBuffer texbuffer;

	private int tex[];
	
	EBookPage(){
		// 8 floats of 4 bytes each hold four (s,t) corner pairs, in a direct native-order buffer
		// that GL can read.
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(8*4);
		byteBuf.order(ByteOrder.nativeOrder());
		texbuffer = byteBuf.asFloatBuffer();
	}
	/**
	 * Shares bitmap, texbuffer and the tex array with old; callers such as setPage reset the
	 * states afterwards.
	 */
	EBookPage(EBookPage old){
		bitmap = old.bitmap;
		page = old.page;
		texBufferIndex = old.texBufferIndex;
		texload = old.texload;
		bitmaploadState = old.bitmaploadState;
		texbuffer = old.texbuffer;

		bHeight = old.bHeight;
		bWidth = old.bWidth;
		texHeight = old.texHeight;
		texWidth = old.texWidth;
		tex = old.tex;
	}

	public int getbitmapHeight() {
		return bHeight;
	}
	public int getbimapWidth() {
		return bWidth;
	}

	public void setbitmapHeight(int height) {
		bHeight = height;
	}
	public void setbimapWidth(int width) {
		bWidth = width;
	}

	public int getTexHeight() {return texHeight;}
	public int getTexWidth() {return texWidth;}

	public int getTexState() {
		return texload;
		}
	public void setTexState(int state) {
		texload = state;}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getBitmaploadState() {
		return bitmaploadState;
	}

	public void setBitmaploadState(int bitmaploadState) {
		this.bitmaploadState = bitmaploadState;
	}

	public int getTexBufferIndex() {
		return texBufferIndex;
	}
	public void setTexBufferIndex(int index) {
		texBufferIndex = index;
	}
	public void setTexHeight(int texHeight) {
		this.texHeight = texHeight;
	}
	public void setTexWidth(int texWidth) {
		this.texWidth = texWidth;
	}
	public Bitmap getBitmap() {
		return bitmap;
	}
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	public FloatBuffer getTexbuffer() {
		return texbuffer;
	}
	
	
	public void readyTex() {
		texWidth = bWidth;
		texHeight = bHeight;
		// round texture size up to a power of two
    	if((texWidth & (texWidth-1)) !=0) { int i=1; while(i<texWidth) i*= 2; texWidth =i; }
    	if((texHeight & (texHeight-1)) !=0) { int i=1; while(i<texHeight) i*= 2; texHeight =i; }
    	// Corners (0,0), (w,0), (0,h), (w,h) as fractions of the padded size, e.g. 600/1024 ≈
    	// 0.586 across.
    	float[] squareCoords = {
    			0.0f, 0.0f, (float)bWidth/texWidth, 0.0f, 
    			0.0f, (float)bHeight/texHeight, (float)bWidth/texWidth, (float)bHeight/texHeight};
    	texbuffer.put(squareCoords);
    	// put leaves the position at 8, so it is rewound for GL to read from the start.
    	texbuffer.position(0);
    	try {
    		int[] pixels = new int[ bWidth* bHeight ];
    		bitmap.getPixels(pixels, 0, bWidth, 0, 0, bWidth, bHeight);
    		Bitmap b = Bitmap.createBitmap(texWidth, texHeight, bitmap.getConfig());
    		// The page pixels go to the top-left of the padded bitmap, which matches the
    		// coordinates above.
    		b.setPixels(pixels, 0, bWidth, 0, 0, bWidth, bHeight);
    		bitmap = b;
    		
	    	// Set only after the copy succeeds, so after an out-of-memory error the state stays as
	    	// it was and createTexture retries later.
	    	texload = EBookPage.TEX_READY;
    	}catch(OutOfMemoryError err) {
    		// texture stays not ready
    	}
	}
	
	/**
	 * Needs the GL thread with a current context. The bitmap is released after upload, so
	 * uploading again requires reloading the page, as OnGLContextCreated arranges.
	 */
	public void createTex(GL10 gl,int[] tex) {
        this.tex = tex;
        gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, tex[texBufferIndex]);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		bitmap = null;
		texload = EBookPage.TEX_CREATED;
	}
	/**
	 * -1 until this slot's bitmap has been uploaded.
	 */
	public int getTexId() {
		if(tex == null)return -1;
		if(texload == EBookPage.TEX_CREATED) {
			return tex[texBufferIndex];
		}
		return -1;
	}
	void loadImage(EBookContent ebook) {
		// Out-of-range pages return here with their state unchanged.
		if(page<=0 || page>ebook.getMaxPageNum())return;
		bitmaploadState = EBookPage.BITMAP_LOADING;
		// Up to three attempts, collecting garbage after each out-of-memory error. A null bitmap
		// ends the attempts. A page left without a bitmap goes back to NOLOAD, so that the next
		// setPage queues it again.
		for(int i=0;i<3;i++) {
			try {
				bitmap = ebook.getBitmap(page);
				if(bitmap!=null){
					bWidth = bitmap.getWidth();
					bHeight = bitmap.getHeight();
					// In GL mode the padding is done here on the loader thread, leaving only the
					// upload to the GL thread.
					if(ebook.onOpenGLES && bitmap!=null) {
						readyTex();
					}
					bitmaploadState = EBookPage.BITMAP_LOADED;
				}
				else bitmaploadState = EBookPage.BITMAP_NOLOAD;
				return;

			}catch(OutOfMemoryError err) {
				System.gc();
			}
		}
		bitmaploadState = EBookPage.BITMAP_NOLOAD;
	}
}
