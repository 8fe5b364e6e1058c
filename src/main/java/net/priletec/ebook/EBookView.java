/*
 * Shows one or more book pages side by side as OpenGL quads and turns, slides and zooms them from
 * touch gestures. Touch callbacks on the UI thread write shared fields (currentPage, scrollPos,
 * imageScale, PageMoving, scaleChange and the pinch state in BookTouchGesture), and the renderer
 * reads them on the GL thread every frame, drawing the spread and then stepping whichever
 * animation is pending. Page turns go through nextPage, backPage or movePage, which move the
 * content to the new page, reset scroll and zoom, and post OnPageMove back through the Handler.
 * Content has to be set before the surface is created, since onSurfaceCreated calls into it
 * directly.
 */
package net.priletec.ebook;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class EBookView extends GLSurfaceView {
	private EBookContent ebookContent;
	private EBookRenderer renderer;
	private int currentPage;
    private EbookMenuIF menu;
	private BookTouchGesture bookGesture;
	private GestureDetector gdetector;
	private static final int VIEWMODE_FIT = 0;
	private static final int VIEWMODE_SCALABLE = 1;
	private int viewMode =VIEWMODE_FIT;
	private PointF fitScale;
	private Point scrollPos;
	private float imageScale = 1.0f;
	/**
	 * Slide animation in progress; the renderer shifts scrollPos.x 40 px per frame in this
	 * direction until the spread is far past the view edge, then turns the page and sets this back
	 * to PAGEMOVE_NONE.
	 */
	private int PageMoving =PAGEMOVE_NONE;
	private static final int PAGEMOVE_NONE=0;
	private static final int PAGEMOVE_RIGHT=1;
	private static final int PAGEMOVE_LEFT=2;
	/**
	 * Pages drawn side by side, and also the page step used by nextPage and backPage.
	 */
	private int showPageNum=1;
	/**
	 * Frames left of the double-tap zoom; while positive each frame adds 0.05 to imageScale, while
	 * negative each frame takes 0.02 away.
	 */
	private int scaleChange=0;
	private Point scaleChangeTouchPos;
	/**
	 * 0 and any other value pick mirrored page orders and turn directions.
	 */
	private int openDirection = 0;
	private EBookAcrionListener actionListener;

	public EBookView(Context context) {
		super(context);
		init(context);
	}

	public EBookView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		renderer = new EBookRenderer();
		setRenderer(renderer);
		bookGesture = new BookTouchGesture();
		setOnTouchListener(bookGesture);
		gdetector = new GestureDetector(context, bookGesture);
		currentPage = 1;
		ebookContent = null;
		fitScale = new PointF();
		scrollPos = new Point(0, 0);
		handler = new Handler();
	}

	public void setEBookContent(EBookContent ebook) {
		ebookContent = ebook;
		currentPage = 1;
		ebookContent.setBuffer(10, 4);
		ebookContent.setPage(currentPage);
		ebookContent.setOnOpenGL(true);
	}

	public void setOpenDirection(int dir){
		openDirection = dir;
	}

	public void setEbookActionListener(final EBookAcrionListener listener){
		actionListener = listener;
	}

	public int getCurrentPage(){
		return currentPage;
	}

    public void setMenuView(final EbookMenuIF menu){
        this.menu =menu;
    }

	public void setShowPageNum(int num){
		showPageNum = num;
	}

	public void nextPageWithAnimartion(){
		// A request while a slide is already running is ignored, so each slide ends in a single
		// page step.
		if(PageMoving==PAGEMOVE_NONE) {
			if(openDirection==0){
				PageMoving = PAGEMOVE_RIGHT;
			}else{
				PageMoving = PAGEMOVE_LEFT;
			}
		}
	}


	public void backPageWithAnimartion(){
		if(PageMoving==PAGEMOVE_NONE){
			if(openDirection==0){
				PageMoving=PAGEMOVE_LEFT;
			}else{
				PageMoving=PAGEMOVE_RIGHT;
			}
		}
	}



    public void nextPage(){
		if(ebookContent!=null){
			// Turns only when a full step still fits: with 10 pages, two shown and page 9 current,
			// 11 exceeds 10 so nothing happens.
			if( currentPage + showPageNum <= ebookContent.getMaxPageNum()){
				currentPage += showPageNum;
				ebookContent.setPage(currentPage);
				// A new page always starts unzoomed and centred.
				scrollPos.set(0, 0);
				imageScale =1;
				if(actionListener!=null){
					// The Runnable reads currentPage when it runs on the handler's thread, not
					// when it is posted.
					handler.post(new Runnable() {
						@Override
						public void run() {
							actionListener.OnPageMove(currentPage);

						}
					});

				}
			}
		}
    }

	public void backPage(){
		if(ebookContent!=null) {
			// The page must stay at 1 or above: with two shown, page 3 goes to 1 but page 2 stays
			// put.
			if( currentPage - showPageNum > 0){
				currentPage -= showPageNum;
				ebookContent.setPage(currentPage);
				scrollPos.set(0, 0);
				imageScale =1;
				if(actionListener!=null){
					handler.post(new Runnable() {
						@Override
						public void run() {
							actionListener.OnPageMove(currentPage);

						}
					});
				}
			}
		}
	}

	public void movePage(int page){
		if(ebookContent != null){
			// Any page from 1 to the maximum is taken as is, without aligning it to showPageNum.
			if( page > 0 && page <= ebookContent.getMaxPageNum() ){
				currentPage = page;
				ebookContent.setPage(currentPage);
				scrollPos.set(0, 0);
				imageScale =1;
				if(actionListener!=null){
					handler.post(new Runnable() {
						@Override
						public void run() {
							actionListener.OnPageMove(currentPage);

						}
					});
				}
			}
		}
	}

	/**
	 * Normalises the page's fit so the axis that limits it becomes 1 and the other its share of
	 * the view. A 1080x1920 view with a 600x800 page gives 1.8 and 2.4, so x becomes 1 and y 0.75:
	 * the page fills the width and three quarters of the height. Without content both are 0 and
	 * the quads collapse.
	 */
	void refreshFitScale(){
		if( ebookContent != null ){
			fitScale.x = (float) getWidth() / (float) ebookContent.getPageWidth();
			fitScale.y = (float) getHeight() / (float) ebookContent.getPageHeight();
			if( fitScale.x < fitScale.y ){
				fitScale.y = fitScale.x / fitScale.y;
				fitScale.x = 1;
			}else{
				fitScale.x = fitScale.y / fitScale.x;
				fitScale.y = 1;
			}
		}else{
			fitScale.set(0, 0);
		}
	}
	
	native void eglContextCreated();
	native void gldraw(int no_lock);


	/**
	 * Renders on the GL thread, reading and stepping the view's fields each frame.
	 */
	class EBookRenderer implements Renderer {
		FloatBuffer buffer;
		int texNum = 2;

		public EBookRenderer() {
			// Room for four vertices of three floats at four bytes each, in native byte order as
			// OpenGL needs.
			ByteBuffer byteBuf = ByteBuffer.allocateDirect(4 * 4 * 3);
			byteBuf.order(ByteOrder.nativeOrder());
			buffer = byteBuf.asFloatBuffer();
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			if( ebookContent != null){
				// Textures are created on the GL thread, ahead of each frame's drawing.
				ebookContent.createTexture(gl);
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
				// Committed zoom times the live pinch factor, so a pinch shows before the fingers
				// lift.
				float scale = (imageScale *  bookGesture.pinchZoom);
				// Pixel offsets become device units, where the view spans 2; y is subtracted below
				// because screen y grows downward while GL y grows upward.
				float scrollX = (float) ((scrollPos.x + bookGesture.pinchMove.x) * 2)
						/ (float) getWidth();
				float scrollY = (float) ((scrollPos.y + bookGesture.pinchMove.y) * 2)
						/ (float) getHeight();
				// Quad of half-size fitScale times scale, centred at the scroll offset, in
				// triangle-strip order top-left, top-right, bottom-left, bottom-right.
				float[] vertex = new float[] {
						-1 * fitScale.x * scale + scrollX, 1 * fitScale.y * scale - scrollY, 0,
						1 * fitScale.x * scale + scrollX, 1 * fitScale.y * scale - scrollY, 0,
						-1 * fitScale.x * scale + scrollX, -1 * fitScale.y * scale - scrollY, 0,
						1 * fitScale.x * scale + scrollX, -1 * fitScale.y * scale - scrollY, 0 };
				buffer.put(vertex);
				// put advances the position to 12; rewinding lets OpenGL read from the start and
				// lets the next frame's put overwrite instead of overflowing.
				buffer.position(0);
				gl.glVertexPointer(3, GL10.GL_FLOAT, 0, buffer);
				for(int i =0;i<showPageNum;i++){
					gl.glMatrixMode(GL10.GL_MODELVIEW);
					gl.glLoadIdentity();
					// Each page is 2*fitScale.x*scale wide and the spread is centred: two pages at
					// fitScale.x 1 and scale 1 sit at -1 and +1.
					gl.glTranslatef(-(showPageNum-1)*fitScale.x*scale+i*2*fitScale.x*scale,0.0f,0.0f);
					int loc;
					// With openDirection 0 the highest slot is drawn leftmost; otherwise slots run
					// left to right.
					if(openDirection==0){
						loc = showPageNum-1-i;
					}else{
						loc = i;
					}
					int id = ebookContent.getPage(loc).getTexId();
					// Only a created texture with a valid id is drawn textured. Otherwise the quad
					// is drawn untextured in the current colour, with no texture coordinates read.
					if (ebookContent.getPage(loc).getTexState() == EBookPage.TEX_CREATED
							&& id != -1) {
						gl.glEnable(GL10.GL_TEXTURE_2D);
						gl.glBindTexture(GL10.GL_TEXTURE_2D, id);
						gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
						gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0,
								ebookContent.getPage(loc).getTexbuffer());
					} else {
						gl.glDisable(GL10.GL_TEXTURE_2D);
						gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
					}
					gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
				}
				// Only one animation steps per frame: double-tap zoom first, then the page slide,
				// then the snap-back.
				if(scaleChange>0){
					// 15 frames of 0.05 take the scale from 1 to 1.75; each frame shifts the
					// scroll against 5% of the tap's offset from centre, so a tap 200 px right of
					// centre moves it 10 px left per frame.
					imageScale += 0.05f;
					scaleChange--;
					if(scaleChangeTouchPos!=null){
						scrollPos.x -= (int)((scaleChangeTouchPos.x-getWidth()/2)*(0.05f));
						scrollPos.y -= (int)((scaleChangeTouchPos.y-getHeight()/2)*(0.05f));
					}


				}else if(scaleChange<0){
					imageScale -= 0.02f;
					scaleChange++;
				}else if(PageMoving==PAGEMOVE_RIGHT){
					scrollPos.x+=40;
					// Left edge of the spread in device units; once it is past 1.5, well right of
					// the view, the page turns and the turn resets the scroll.
					if(-showPageNum*fitScale.x*imageScale+(float)(scrollPos.x*2)/(float)getWidth()>1.5){
						if(openDirection==0){
							nextPage();
						}else{
							backPage();
						}
						PageMoving=PAGEMOVE_NONE;
					}

				}else if(PageMoving==PAGEMOVE_LEFT){
					scrollPos.x-=40;
					// Mirror test: the right edge of the spread past -1.5.
					if(showPageNum*fitScale.x*imageScale+(float)(scrollPos.x*2)/(float)getWidth()<-1.5){
						if(openDirection==0){
							backPage();
						}else{
							nextPage();
						}
						PageMoving=PAGEMOVE_NONE;
					}

				// not touching: restore scale and pull the pages back into view
				}else if(bookGesture.isTouch==false){
					// Left edge -showPageNum*fitScale.x*imageScale+scrollX and right edge
					// showPageNum*fitScale.x*imageScale+scrollX decide the horizontal pull below,
					// in 50 px steps.
					float limitScrollX;
					float limitScrollY;
					int defScroll=50;
					if(imageScale<1.0f){
						imageScale+=0.1f;
						if(imageScale>=1.0f){
							imageScale=1.0f;
						}
					}
					scrollX = 	(float)(scrollPos.x*2)
							/ (float)getWidth();
					scrollY = 	(float)(scrollPos.y*2)
							/ (float)getHeight();
					// Gap on the left while the spread still overflows the right: slide left and
					// clamp. The limit (n*fx*s-1)*W/2 gives scrollX = n*fx*s-1, which puts the
					// left edge exactly on -1.
					if( -showPageNum*fitScale.x * imageScale + scrollX > -1 
							&& showPageNum*fitScale.x * imageScale + scrollX > 1 ){
						// move left
						scrollPos.x -= defScroll;
						scrollX = (float)(scrollPos.x*2.0f)/(float)getWidth();
						if( -showPageNum*fitScale.x * imageScale + scrollX < -1 ){
							limitScrollX = (showPageNum*fitScale.x * imageScale-1.0f)*getWidth()/2.0f;
							scrollPos.x=(int)limitScrollX;
							Log.d("eBookView", "scrollPos.x = " + scrollPos.x);
						}
					}else if( -showPageNum*fitScale.x * imageScale + scrollX < -1 
							&& showPageNum*fitScale.x * imageScale + scrollX < 1 ){
						// move right
						scrollPos.x += defScroll;
						scrollX = (float)(scrollPos.x*2)
								/ (float)getWidth();
						if( -showPageNum*fitScale.x * imageScale + scrollX > -1 ){
							limitScrollX = (showPageNum*fitScale.x * imageScale-1)*getWidth()/2.0f;
							scrollPos.x=(int)limitScrollX;
						}
					}else if(( -showPageNum*fitScale.x * imageScale + scrollX > -1
							|| showPageNum*fitScale.x * imageScale + scrollX < 1) ){
						// turn to center
						if(scrollPos.x<0){
							// A spread that cannot cover both edges eases back to centre by 50 px
							// per frame and stops at 0 rather than overshooting.
							scrollPos.x+= defScroll;
							if(scrollPos.x>0){
								scrollPos.x=0;
							}
						}else if(scrollPos.x>0){
							scrollPos.x-= defScroll;
							if(scrollPos.x<0){
								scrollPos.x=0;
							}
						}
					}

					// Same rules on the vertical axis for a single page of half-height
					// fitScale.y*imageScale.
					if( -1 * fitScale.y * imageScale + scrollY > -1
							&& 1 * fitScale.y * imageScale + scrollY > 1){
						// move up
						scrollPos.y -= defScroll;
						scrollY = (float)(scrollPos.y*2)
								/ (float)getHeight();
						if(-1 * fitScale.y * imageScale + scrollY < -1){
							limitScrollY = (fitScale.y * imageScale-1)*getHeight()/2.0f;
							scrollPos.y=(int)limitScrollY;
						}
					}else if( -1 * fitScale.y * imageScale + scrollY < -1
							&& 1 * fitScale.y * imageScale + scrollY < 1){
						// move down
						scrollPos.y += defScroll;
						scrollY = (float)(scrollPos.y*2)
								/ (float)getHeight();
						if(-1 * fitScale.y * imageScale + scrollY > -1){
							limitScrollY = (fitScale.y * imageScale-1)*getHeight()/2.0f;
							scrollPos.y=(int)limitScrollY;
						}
					}else if(( -1 * fitScale.y * imageScale + scrollY > -1
							|| 1 * fitScale.y * imageScale + scrollY < 1) ){
						// turn to center
						if(scrollPos.y<0){
							scrollPos.y+= defScroll;
							if(scrollPos.y>0){
								scrollPos.y=0;
							}
						}else if(scrollPos.y>0){
							scrollPos.y-= defScroll;
							if(scrollPos.y<0){
								scrollPos.y=0;
							}
						}
					}
				}
			}
			
		}

		/**
		 * After glLoadIdentity the projection is identity, so the quad's vertex values act
		 * directly as -1..1 device coordinates; the fit scale is recomputed for the new size.
		 */
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glOrthof(0, width, 0, height, -1, 1);
			gl.glLoadIdentity();
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glViewport(0, 0, width, height);
			refreshFitScale();
		}
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// Grey shows around the pages; the white current colour fills untextured quads and
			// leaves textures unchanged under the default modulate mode.
			gl.glClearColor(0.5f, 0.5f, 0.5f, 1.0f);
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glEnable(GL10.GL_TEXTURE_2D);
			// A newly created context holds none of the earlier context's textures, so the content
			// is handed this one.
			ebookContent.OnGLContextCreated(gl);
			refreshFitScale();
		}
	}

    /**
     * Created in init on the thread that builds the view and bound to its looper, so OnPageMove
     * calls run there even when nextPage runs on the GL thread.
     */
    private Handler handler;

	/**
	 * One object serves as the touch listener and, through GestureDetector, as the gesture and
	 * double-tap listener, since GestureDetector takes the double-tap interface from the listener
	 * it is given. The live pinch lives in pinchZoom and pinchMove, which the renderer reads and
	 * which fold into imageScale and scrollPos when a finger lifts.
	 */
	class BookTouchGesture implements  GestureDetector.OnGestureListener,
	OnTouchListener, GestureDetector.OnDoubleTapListener{
        float pinchZoom =1;
        Point startPos=null;
        /**
         * Finger distance when the pinch began; above 0 means a pinch is active.
         */
        double startDistance = 0;
        Point startCenterPos = null;
        Point pinchMove = null;
        boolean isTouch = false;

        public BookTouchGesture() {
            pinchMove = new Point(0,0);

        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            int xpos = (int)e.getX();
            // menu must be set before the first tap. Left fifth turns next, right fifth turns
            // back (the other way round with openDirection 1), middle opens the menu. Width 1080
            // gives 216 and 864.
            if(menu.isShow()){
                menu.requestClose();
            } else {
                if(xpos<getWidth()/5) {
                    if(openDirection==0)nextPageWithAnimartion();else backPageWithAnimartion();
                }else if(xpos<getWidth()*4/5){
                    menu.requestOpen();
                }else{
                    if(openDirection==0)backPageWithAnimartion();else nextPageWithAnimartion();
                }
            }
            
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Dragging moves both axes only while zoomed, and at scale 1 only horizontally,
            // building the offset the fling test reads. The distances are previous minus current,
            // so subtracting makes the page follow the finger; the compound assignment truncates
            // them to int.
            if ( e2.getPointerCount() == 1 && imageScale != 1.0f) {
                scrollPos.x-= distanceX;
                scrollPos.y -= distanceY;
            } else {
                scrollPos.x-=distanceX;
            }
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            return false;
        }

		@Override
		public boolean onTouch(View v, MotionEvent event) {

            // Every event goes to the gesture detector first for taps, drags, flings and double
            // taps; the pinch is handled below.
            gdetector.onTouchEvent(event);

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			// Falls through into ACTION_POINTER_DOWN, where the pointer-count test fails for a
			// single finger.
			case MotionEvent.ACTION_DOWN:
                if(isTouch==false){
                    isTouch = true;
                }
            case MotionEvent.ACTION_POINTER_DOWN:
                // Starting a pinch records the finger distance and midpoint as the reference for
                // ACTION_MOVE.
                if( event.getPointerCount() >= 2){
                    float distanceX = event.getX(0)-event.getX(1);
                    float distanceY = event.getY(0)-event.getY(1);

                    startDistance = Math.sqrt(distanceX*distanceX+distanceY*distanceY);
                    startCenterPos = new Point();
                    startCenterPos.x=(int) ((event.getX(0)+event.getX(1))/2.0f);
                    startCenterPos.y=(int) ((event.getY(0)+event.getY(1))/2.0f);
                    pinchMove = new Point(0,0);
                }
                break;
			// No break: lifting the last finger, or a parent taking the gesture, also commits any
			// pinch in progress.
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
                if(isTouch==true){
                    isTouch = false;
                }
            // Commits the pinch: the zoom multiplies into imageScale and the shift adds to
            // scrollPos, so the picture stays where the renderer last showed it.
            case MotionEvent.ACTION_POINTER_UP:
				if( startDistance > 0 ){
					imageScale *= pinchZoom;
                    pinchZoom = 1;
					startDistance = 0;
					startCenterPos =null;
					scrollPos.x+=pinchMove.x;
					scrollPos.y+=pinchMove.y;
					pinchMove.set(0, 0);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if(event.getPointerCount() >= 2 && startDistance > 0 ){
					float distanceX = event.getX(0)-event.getX(1);
					float distanceY = event.getY(0)-event.getY(1);
					double currentDistance = Math.sqrt(distanceX*distanceX+distanceY*distanceY);
                    // Ratio of current to starting distance: fingers 200 px apart spreading to 300
                    // give 1.5.
                    pinchZoom = (float)(currentDistance/startDistance);
                    // The midpoint's offset from the page centre (view centre plus scroll) times
                    // the extra zoom, negated, keeps the pinched point near the fingers: a
                    // midpoint 100 px right of centre at 1.5 gives -50.
                    pinchMove.x = - (int)((startCenterPos.x-(scrollPos.x+getWidth()/2))*(pinchZoom-1));
                    pinchMove.y = - (int)((startCenterPos.y-(scrollPos.y+getHeight()/2))*(pinchZoom-1));
				}
				break;
			};
			// Returning true keeps the view receiving the rest of the gesture.
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {

			// A zoomed page resets at once; an unzoomed one starts the animated zoom around the
			// tap point.
			if(imageScale!=1){
				imageScale=1;
				scrollPos.set(0, 0);
			}else{
				scaleChange=15;
				scaleChangeTouchPos = new Point((int)e.getX(),(int)e.getY());
			}
			
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // Only mostly horizontal flings count, and they turn a page only once the spread has
            // been dragged far enough. With one page, fitScale.x 1, scale 1 and width 1080, the
            // edge test needs scrollX above 0.4 (216 px) and the second test above 0.25 (135 px),
            // so 216 px decides.
            if(Math.abs(velocityX)>Math.abs(velocityY)){
                float scale = imageScale *  bookGesture.pinchZoom;
                float scrollX = (float)(scrollPos.x*2)
                        / (float)getWidth();
                float scrollY = (float)(scrollPos.y*2)
                        / (float)getHeight();
                if( -showPageNum*fitScale.x * scale + scrollX > -1 * 0.6
                        && scrollX > 0.25
                        ){
                    if(openDirection==0){
                        nextPageWithAnimartion();
                    }else{
                        backPageWithAnimartion();
                    }
                }else if( showPageNum*fitScale.x * scale + scrollX < 1 * 0.6
                        && scrollX < -0.25
                        ){
                    if(openDirection==0){
                        backPageWithAnimartion();
                    }else{
                        nextPageWithAnimartion();
                    }
                }
            }
            return false;
		}
	}
}
