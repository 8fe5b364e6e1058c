/*
 * Keeps a window of page slots around the current page, loads their bitmaps on a background thread
 * and uploads them as OpenGL ES textures. setBuffer must run first to size the window: back slots,
 * then the current page at index backBufferNum, then next slots. setPage shifts the window, reuses
 * slots still in range, resets the rest and queues every unloaded slot. The loader thread started
 * by start() hands queued slots to EBookPage.loadImage, which calls the abstract getBitmap.
 * createTexture, called with the GL context, turns loaded bitmaps into textures.
 */
package net.priletec.ebook;

import android.graphics.Bitmap;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.opengles.GL10;

public abstract class EBookContent {
	int backBufferNum = 0;
	int nextBufferNum = 0;
	EBookPage[] pagebuffer;
	boolean onOpenGLES = false;
	boolean glContextCreated = false;
	GL10 gl = null;
	int tex[] = null;
	BookPageLoadManager loadManager = new BookPageLoadManager();
	
	public void start() {
		loadManager.loadStart();
	}
	
	public void close() {
		loadManager.loadEnd();
	}

	public void setOnOpenGL(boolean on) {
		onOpenGLES = on;
	}
	
	public void OnGLContextCreated(GL10 gl) {
		if(onOpenGLES) {
			glContextCreated = true;
			this.gl = gl;
			createGLTex();
			// A new context holds none of the uploaded textures, and those pages no longer keep
			// their bitmaps, so they are loaded again.
			for(int i=0;pagebuffer != null && i<pagebuffer.length;i++) {
				if(pagebuffer[i].getTexState()==EBookPage.TEX_CREATED) {
					pagebuffer[i].setTexState(EBookPage.TEX_NOCREATE);
					pagebuffer[i].setBitmaploadState(EBookPage.BITMAP_NOLOAD);
					loadManager.addQueue(pagebuffer[i]);
				}
			}
		}
	}

	private void createGLTex() {
		if(!(onOpenGLES && glContextCreated))return;
		if(tex != null)gl.glDeleteTextures(tex.length, tex, 0);
		// One texture name per slot; each page's texBufferIndex selects its name from tex.
		int num = backBufferNum+nextBufferNum+1;
		tex = new int[num];
		gl.glGenTextures(num, tex, 0);
		for(int i=0;i<num;i++) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, tex[i]);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		}
	}
	
	public void setBuffer(int next,int back) {
		backBufferNum =back;
		nextBufferNum =next;
		int bufferNum = next+back+1;
		pagebuffer = new EBookPage[next+back+1];
		for(int i=0;i<bufferNum;i++) {
			pagebuffer[i] = new EBookPage();
			pagebuffer[i].setTexBufferIndex(i);
		}
		createGLTex();
	}
	
	public EBookPage getPage(int num) {
		// num is relative to the current page: with back=2 and next=3, getPage(-2) reads index 0
		// and getPage(0) reads index 2.
		if(num<-backBufferNum || num>+nextBufferNum || pagebuffer[backBufferNum+num]==null)
		{
			return null;
		}
		return pagebuffer[backBufferNum+num];
	}
	
	public void setPage(int page) {
		if(page <= 0 || page>getMaxPageNum())return;
		// On the first call every slot still has page -1, so the page-range check below resets
		// them all.
		int oldpage = pagebuffer[backBufferNum].getPage();
		int move = page-oldpage;
		int bufferNum = backBufferNum+nextBufferNum+1;
		EBookPage[] newPageBuffer = new EBookPage[bufferNum];
		// Loads still pending for the old window are dropped before the new window is queued.
		loadManager.clearQueue();
		for(int i=0;i<bufferNum;i++){
			// slots shifted out of range wrap around and are reloaded
			int j = i+move;
			boolean noload = false;
			if(i+move>=bufferNum) {
				j = (i+move)%bufferNum;
				noload = true;
			}
			if(i+move<0) {
				// Java's % keeps the sign of the dividend, so -1 % -3 is -1, and adding bufferNum
				// gives 2.
				j = (i+move)%(-bufferNum);
				if(j<0)j += bufferNum;
				noload = true;
			}
			// A kept slot whose page lies outside 1..getMaxPageNum is also rebuilt.
			if(!noload && pagebuffer[j].getPage()<=0 || pagebuffer[j].getPage() > getMaxPageNum()) {
				noload = true;
			}
			if(!noload)
			{
				newPageBuffer[i] = pagebuffer[j];
			}
			else
			{
				// The copy keeps the old slot's texBufferIndex, so each texture name still belongs
				// to exactly one slot.
				newPageBuffer[i] = new EBookPage(pagebuffer[j]);
				newPageBuffer[i].setPage(page-backBufferNum+i);
				newPageBuffer[i].setBitmaploadState(EBookPage.BITMAP_NOLOAD);
				newPageBuffer[i].setTexState(EBookPage.TEX_NOCREATE);
				newPageBuffer[i].setBitmap(null);
			}
		}
		pagebuffer = newPageBuffer;
		// Queue order sets load priority: current page first, then following pages, then preceding
		// ones.
		if(pagebuffer[backBufferNum].getBitmaploadState()==EBookPage.BITMAP_NOLOAD){
			loadManager.addQueue(pagebuffer[backBufferNum]);
		}
		for(int i=0;i<nextBufferNum;i++) {
			if(pagebuffer[backBufferNum+1+i].getBitmaploadState()==EBookPage.BITMAP_NOLOAD){
				loadManager.addQueue(pagebuffer[backBufferNum+1+i]);
			}
		}
		for(int i=0;i<backBufferNum;i++) {
			if(pagebuffer[i].getBitmaploadState()==EBookPage.BITMAP_NOLOAD){
				loadManager.addQueue(pagebuffer[i]);
			}
		}
	}

	public void createTexture(GL10 gl) {
		if(!(onOpenGLES && glContextCreated && tex != null))return;
		int bufferNum = backBufferNum+nextBufferNum+1;
		for(int i=0;i<bufferNum;i++) {
			if(pagebuffer[i].getBitmaploadState()==EBookPage.BITMAP_LOADED) {
				if(pagebuffer[i].getTexState()!=EBookPage.TEX_CREATED) {
					// readyTex runs here when loadImage skipped it because GL was off, or when it
					// ran out of memory. Only a page that reaches READY is uploaded.
					if(pagebuffer[i].getTexState()!=EBookPage.TEX_READY)pagebuffer[i].readyTex();
					if(pagebuffer[i].getTexState()==EBookPage.TEX_READY)pagebuffer[i].createTex(gl,tex);
				}
			}
		}
	}
	
	abstract public Bitmap getBitmap(int page);
	
	abstract public int getPageWidth();
	abstract public int getPageHeight();
	abstract public int getMaxPageNum();
	
	class BookPageLoadManager implements Runnable{
		/**
		 * volatile so that loadEnd on another thread stops the loop at its next check.
		 */
		volatile Boolean isEnd = false;
		/**
		 * A concurrent queue, because setPage and OnGLContextCreated add and clear entries while
		 * the loader thread polls.
		 */
		Queue<EBookPage> imageQueue = new ConcurrentLinkedQueue<EBookPage>();
		public BookPageLoadManager(){
			
		}
		public void loadStart(){
			isEnd = false;
			// Each call starts a separate loader thread.
			new Thread(this).start();
		}
		public void loadEnd(){
			isEnd = true;
		}

		public void run(){
			while(!isEnd){
				// poll gives null when the queue was cleared since the last pass.
				EBookPage img = imageQueue.poll();
				if(img != null) {
					img.loadImage(EBookContent.this);
				}
				try {Thread.sleep(100,0);
				} catch (InterruptedException e) {
				// An interrupt is only printed; the loop goes on until isEnd is set.
				e.printStackTrace(); } }
		}
		public void addQueue(EBookPage page) {
			imageQueue.offer(page);
		}
		public void clearQueue() {
			imageQueue.clear();
		}
	}
	
}
