/*
 * Shows a chart map that can be panned, zoomed and rotated, draws overlays on it, and turns touch
 * and key input into map moves, item selection and tool actions. Every pan, zoom and rotation is
 * applied to three matrices together, under the view's lock. onDraw paints the cached bitmap
 * through bitmapMatrix when one exists, and otherwise draws the chart group through chartMatrix.
 * It then draws waypoints, the highlight and the boat on top. Touches go either through the
 * platform gesture detectors or through a hand-built state machine, and the current tool's
 * TouchGestureHandler may take each gesture first. After a change, scheduleRedraw asks for a quick
 * repaint and scheduleSettle starts a debounced refresh task 100 ms after the last call.
 */
package com.valsania.scannav;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.almeros.android.multitouch.gesturedetectors.RotateGestureDetector;

import com.valsania.scannav.charts.ChartManager;
import com.valsania.scannav.charts.ChartPropertiesDialog;
import com.valsania.scannav.geo.DisplayScale;
import com.valsania.scannav.geo.GeoUtils;
import com.valsania.scannav.graphics.MLBoat;
import com.valsania.scannav.graphics.MLChart;
import com.valsania.scannav.graphics.MLGraphics;
import com.valsania.scannav.graphics.MLGroup;
import com.valsania.scannav.graphics.MLWaypoint;
import com.valsania.scannav.graphics.NavItem;
import graphics.util.scale.MapScale;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The Honeycomb target covers ActivityManager.getLargeMemoryClass, which the constructor calls.
 * The view is also an ItemSelectionListener, so other components can ask it to center on items or
 * zoom to them.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ScanNavView extends View implements GestureDetector.OnGestureListener,
GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener,
ItemSelectionListener {

	/////////////////////////////////////////////////////////////////////////////////////////
	// MISC fields and intialization


	private Activity activity = null;
	/**
	 * Created on the first draw that has a highlight rectangle.
	 */
	private Paint rectPaint;
	/** Handler notified when an item is selected by a tap */
	ItemSelectionListener selectionHandler = null;

	/**
	 * Drawn directly only when no cached bitmap is available. A tap that finds no nav item looks
	 * here for a chart.
	 */
	MLGroup chartGroup = null;
	/**
	 * Drawn above the charts on each frame, and searched for waypoints and nav items on touch. It
	 * is also handed to a data listener when that listener registers.
	 */
	MLGroup mainGroup = null;
	private MLBoat boat = null;
	/**
	 * Depends on the tool. It is null for the select and query tools. When it returns true from a
	 * callback, the default pan, zoom or selection is skipped.
	 */
	private  TouchGestureHandler gestureHandler = null;
	private int currentTool = R.id.tool_select;
	/**
	 * Only stored and handed to saveState and restoreState here.
	 */
	boolean rotationActive = false;
	/**
	 * When set, it gives the default zoom for centerOn and chooses the visible charts in
	 * currentChartGroup.
	 */
	private ChartManager chartLayer = null;
	private MLGroup overlayGroup = null;
	GroupListener dataListener = null;

	/**
	 * Static, so all instances share these drawables. They are loaded once, in updateToolButtons.
	 */
	static Drawable idleBackground;
	static Drawable selectedBackground;
	/**
	 * The total of all angles passed through rotateBy, in degrees. resetRotation undoes it, and
	 * applyViewport applies it again after rebuilding the matrix.
	 */
	private float rotation = 0; // Rotation angle

	/**
	 * When true, ensureVisible tests the point in screen space. When false, it maps the central
	 * area back to world space and tests there.
	 */
	boolean followEnabled = true;
	/**
	 * In follow mode, an off-center point rebuilds the viewport through applyViewport instead of
	 * panning by a pixel offset.
	 */
	boolean smoothMoves = false;

	public ScanNavView (Context context, AttributeSet attrs) {				
		super(context,attrs);
		// The context must be an Activity, or this cast throws.
		activity = (Activity) getContext();
		setFocusable(true);
		gestureDetector = new GestureDetector(this);
		scaleDetector = new ScaleGestureDetector(context, this);
		// The rotation detector is fed events only in the gesture path of onTouchEvent.
		multiTouchDetector = new RotateGestureDetector(context, new ViewRotateListener(this, null));
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

		int memoryClass = am.getMemoryClass();
		int largeMemoryClass = am.getLargeMemoryClass();
		// maxMemory is in bytes, and it is divided by 1024 twice in long arithmetic before the
		// value becomes a float. For example, 268435456 bytes gives 256.0.
		float maxMem = Runtime.getRuntime().maxMemory()/1024/1024;
		Log.d("ScanNavView", String.format(">>>>>>>> Memory = %d , LargeMemory = %d Max Mem in MB: %f <<<<<<<<<<<<<<<<<<", memoryClass, largeMemoryClass,maxMem));
	}


	/////////////////////////////////////////////////////////////////////////////////////////
	// MATRIX handling

	// Matrix to draw at the current pan/zoom/rotate position
	Matrix chartMatrix = new Matrix();

	// Matrix to draw the cached bitmap
	Matrix bitmapMatrix = new Matrix();

	/**
	 * Takes every pan, zoom and rotation that the other two matrices take.
	 */
	Matrix shadowMatrix = new Matrix();
	/**
	 * Static scratch target. It is used only to test whether chartMatrix can be inverted.
	 */
	static Matrix scratchMatrix = new Matrix();
	/**
	 * A copy of chartMatrix taken at touch down and at the start of a pinch.
	 */
	Matrix downMatrix = new Matrix();

	/** 
	 * zoom at a given point on all matrices
	 */
	private synchronized void postScaleAll(float scale, float xcen,float ycen) {
		// Post-scaling keeps the center point fixed on screen. Scale 2 around (100,100) moves a
		// point at (150,100) to (200,100).
		chartMatrix.postScale(scale,  scale,  xcen,  ycen);
		bitmapMatrix.postScale(scale,  scale,  xcen,  ycen);
		shadowMatrix.postScale(scale,  scale,  xcen,  ycen);
	}

	/**
	 * Only the matrices change here. The rotation field is kept by rotateBy and resetRotation.
	 */
	synchronized void postRotateAll(float angle, float xcen,float ycen) {
		chartMatrix.postRotate(angle,  xcen,  ycen);
		bitmapMatrix.postRotate(angle,  xcen,  ycen);
		shadowMatrix.postRotate(angle,  xcen,  ycen);
	}

	/**
	 * Zoom the matrices of the given factor around a point
	 */
	synchronized void zoomAt(float factor,  float xcen,float ycen) {
		postScaleAll(factor, xcen, ycen);
		// Only a zoom out can shrink the matrix until it can't be inverted. In that case the
		// inverse factor restores the previous scale.
		if (factor < 1 && !chartMatrix.invert(scratchMatrix)) {
			// If we zoom out and get out of range, revert to the previous situation
			postScaleAll(1/factor, xcen, ycen);
		}
	}

	/**
	 * The offsets are screen pixels, applied after the existing transform, so they do not depend
	 * on zoom or rotation.
	 */
	synchronized void panBy(float dx, float dy) {
		chartMatrix.postTranslate(dx, dy);
		bitmapMatrix.postTranslate(dx, dy);
		shadowMatrix.postTranslate(dx, dy);
	}



	///////////////////////////////////////////////////////////////////////////////////
	// RENDER Thread management

	Bitmap cachedBitmap = null;
	/**
	 * Zero means a render request right away. Any other value posts renderRunnable after that many
	 * milliseconds.
	 */
	static int redrawDelay = 0;
	RenderThread renderThread = null;
	/**
	 * Bound to the looper of the thread that constructs the view. It runs the render, fling,
	 * long-press and tap runnables.
	 */
	Handler handler = new Handler();
	/**
	 * Removed before each new post, so a burst of redraw requests ends in one render request.
	 */
	private Runnable renderRunnable = new Runnable() {
		public void run() {
			renderThread.requestRender();
		}
	};
	/**
	 * Static. When true, and a scale detector exists, onTouchEvent uses the platform detectors
	 * instead of the manual state machine.
	 */
	static boolean gestureEnabled = true;
	/**
	 * While true, scheduleSettle returns without starting a timer.
	 */
	boolean redrawLocked=false;
	/**
	 * Static. It skips only the render or timer scheduling. scheduleRedraw still invalidates.
	 */
	static boolean redrawSuspended=false;
	/**
	 * Both timers are static, so they are shared across instances and guarded by the instance
	 * passed to the cancel helpers.
	 */
	private static Timer settleTimer=null;
	private static Timer redrawTimer = null;
	/**
	 * A new thread is started only when none exists or the old one has ended.
	 */
	synchronized void startRenderThread() {
		if (renderThread == null || !renderThread.isAlive()){
			renderThread = new RenderThread(this,this);
			renderThread.start();
		}
	}

	/**
	 * The thread is interrupted, not joined. Dropping cachedBitmap makes onDraw fall back to
	 * drawing chartGroup directly.
	 */
	synchronized void stopRenderThread() {
		if (renderThread != null && renderThread.isAlive()) {
			renderThread.interrupt();
			renderThread = null;
			cachedBitmap = null;

		}
	}

	/**
	 * Locks the given view, because the timer field is static and has no instance of its own.
	 */
	static void cancelRedrawTimer(ScanNavView view) {
		synchronized (view) {
			if (redrawTimer != null) {
				redrawTimer.cancel();
				redrawTimer = null;
			}
		}
	}

	static void cancelSettleTimer(ScanNavView view) {
		synchronized (view) {
			if (settleTimer != null) {
				settleTimer.cancel();
				settleTimer = null;
			}
		}
	}

	/**
	 * With a render thread, this requests a render right away or after redrawDelay. Without one, a
	 * Timer posts an invalidate after the delay. Either way, the view is invalidated at once.
	 */
	public void scheduleRedraw() {
		if (!redrawSuspended) {
			int delay = redrawDelay;
			if (renderThread != null) {
				// If we are in async thread mode, schedule a redraw
				handler.removeCallbacks(renderRunnable);
				if (redrawDelay == 0) {
					renderThread.requestRender();
				}
				else {
					handler.postDelayed(renderRunnable, delay);
				}
			} else {
				// Otherwise, schedule it over the timer
				if (redrawTimer != null) redrawTimer.cancel(); // Cancel any pending redraw
				// A cancelled Timer can't take new tasks, so each request gets a fresh Timer.
				redrawTimer = new Timer();
				redrawTimer.schedule(new InvalidateTimerTask(this), delay);
			}
		}
		invalidate();
	}



	/**
	 * Runs on the Timer's thread, so it must use postInvalidate rather than invalidate.
	 */
	private static class InvalidateTimerTask extends TimerTask  {
		private ScanNavView parent;

		public InvalidateTimerTask(ScanNavView view) {
			super();
			this.parent=view;
		}

		@Override
		public void run() {
			ScanNavView v = parent;
			if (v != null) {
				v.postInvalidate();
			}
		}
	}

	/**
	 * Each call cancels the pending timer, so only the last call in a burst fires, 100 ms after
	 * it. A drag that keeps scrolling keeps putting the refresh off.
	 */
	synchronized void scheduleSettle() {
		if (redrawLocked) return;
		if (settleTimer != null) settleTimer.cancel();
		settleTimer = new Timer();
		settleTimer.schedule(new ViewRefreshTask(this, null), 100);
	}

	/** Build the visible overlay group and hand it to the UI thread */
	public void postGroupUpdate() {
		// The group is built on the calling thread and then handed to GroupSetTask on the UI
		// thread.
		MLGroup visibleData = buildVisibleGroup();
		activity.runOnUiThread(new GroupSetTask(this, visibleData));		
	}

	/**
	 * Each call makes a new handler instance, so any gesture state in the previous tool is
	 * dropped. action_tool keeps the current handler but still records its id.
	 */
	void setTool(int id) {
		switch (id) {
		case R.id.action_tool:
			break;
		case R.id.tool_waypoint:
		case R.id.tool_addwp:
			gestureHandler = new WaypointTouchListener(this);
			break;
		case R.id.tool_route:
		case R.id.tool_addroute:
			gestureHandler = new RouteTool(this);
			break;
		case R.id.tool_query:
		case R.id.tool_select:
			gestureHandler = null;
			break;
		default:
			gestureHandler = null;
		} 
		this.currentTool = id;
		updateToolButtons();
	}

	int getCurrentTool() {
		return currentTool;
	}

	/**
	 * The zoom comes from the chart under the point, or 0.004 when there is no chart layer or it
	 * gives zero. Degrees are converted to projected meters and Mercator Y before the viewport is
	 * applied.
	 */
	public void centerOn(double lon, double lat) {
		float scale = 0;
		if (chartLayer != null) {
			scale = chartLayer.chartValueAt(lon,lat);
		}
		if (scale == 0) {
			// Fallback to default value
			scale = 0.004f;
		}
		double wlon = GeoUtils.degreesToMeters(lon);
		double wlat = GeoUtils.latToMercatorY(lat);
		applyViewport(wlon, wlat, scale);}

	/**
	 * x and y are projected coordinates. The central area runs from 1/8 to 7/8 of each side. On an
	 * 800x600 view that is x 100 to 700 and y 75 to 525.
	 */
	public void ensureVisible(double x, double y) {
		if (followEnabled) {
			// Check if we are in the center area. 
			// Otherwise, center on that point
			float[] rpos =   {(float) x,(float)y};
			chartMatrix.mapPoints(rpos);
			float xMin = getWidth()/8;
			float yMin = getHeight()/8;
			boolean offcenter = rpos[0] < xMin  || rpos[0] > 7*xMin
					|| rpos[1] < yMin || rpos[1] > 7*yMin;
			if (offcenter) {
				if (smoothMoves) {
					applyViewport(x, y, matrixScale(chartMatrix));			
				} else {
					// Moves the point to the screen center. On 800x600, a point shown at (750,300)
					// gives dx -350 and dy 0.
					float dx = -rpos[0] + getWidth()/2;
					float dy = -rpos[1] + getHeight()/2;
					panBy(dx, dy);
					scheduleRedraw();
					scheduleSettle();
				}
			}
		} else {
			// Otherwise just make sure that we are in the central area.
			Matrix mat = new Matrix();
			// Maps the corners of the central screen rectangle back into world coordinates, so the
			// test below compares world units.
			chartMatrix.invert(mat);
			float[] bounds = new float[4];
			bounds[0] = getWidth()/8;
			bounds[1] = getHeight()/8;
			bounds[2] = 7 * bounds[0];
			bounds[3] = 7 * bounds[1];
			mat.mapPoints(bounds);
			boolean offscreen =  x > bounds[2] || x < bounds[0]
					|| y > bounds[3] || y < bounds[1];
			if(offscreen) {
				float scale = matrixScale(chartMatrix);
				applyViewport(x, y, scale); 
			}
		}
	}

	/**
	 * Apply the supplied view on the map
	 * @param wlon Projected longitude
	 * @param wlat Mercator Y
	 * @param scale Scale factor
	 */
	public void applyViewport(double wlon, double wlat, float scale) {
		// The matrix is rebuilt from scratch and then rotated again. Until the view has a size,
		// the call is retried every 100 ms through ViewUpdateRunnable.
		if (getWidth() != 0 && getHeight() != 0) {
			chartMatrix.reset();
			chartMatrix.preScale(scale, scale);
			// A scale too small to invert is doubled until it can be inverted. For example, 0.001
			// becomes 0.002, then 0.004.
			while (scale < 1 && !chartMatrix.invert(scratchMatrix)) {
				scale = 2 * scale;
				chartMatrix.reset();
				chartMatrix.preScale(scale, scale);
			}
			// The pre-translate takes the world point to the origin before scaling, and the
			// post-translate moves it to the screen center. With wlon 1000, wlat 2000, scale 0.01
			// and an 800x600 view, (1000,2000) goes to (0,0) and then to (400,300).
			chartMatrix.preTranslate((float) -wlon, (float) -wlat);
			chartMatrix.postTranslate(getWidth()/2, getHeight()/2);	
			if (rotation != 0) {
				chartMatrix.postRotate(rotation, getWidth()/2, getHeight()/2);
			}
			scheduleSettle();
		}
		else {
			// Not sized yet, do it later
			this.postDelayed(new ViewUpdateRunnable(this, wlon,wlat,scale), 100);
		}

	}

	/**
	 * Zooms around the last recorded touch position.
	 */
	public void zoomAtLastTouch(float scale) {
		zoomAt(scale,lastTouch.x,lastTouch.y);
		scheduleRedraw();
		scheduleSettle();		
	}

	/**
	 * Carries the projected values given to applyViewport, despite the lon and lat names, so the
	 * retry can replay the call unchanged.
	 */
	static class ViewUpdateRunnable implements Runnable  {
		private ScanNavView parent;
		double lon,lat;
		float scale;
		public ViewUpdateRunnable(ScanNavView parent, double lon,double lat, float scale){
			this.parent = parent;
			this.lon = lon;
			this.lat=lat;
			this.scale = scale;

		}

		@Override
		public void run() {
			if (this.parent != null) {
				this.parent.applyViewport(lon, lat, scale);
			}
		}				
	}



	/**
	 * Missing keys keep the current values. A matrix array is used only when it has exactly nine
	 * values.
	 */
	protected void restoreState(Bundle extras) {
		rotationActive = extras.getBoolean("rotationactive", rotationActive);
		rotation = extras.getFloat("CurAngle",rotation);
		float[] values = extras.getFloatArray("Matrix");
		if (values != null && values.length == 9) {
			chartMatrix.setValues(values);
			scheduleSettle();
		}
	}

	/**
	 * Rotates around the screen center and adds the angle to the total. Scheduling a redraw is
	 * left to the caller.
	 */
	public void rotateBy(float angle) {
		postRotateAll(angle,getWidth()/2,getHeight()/2);
		rotation += angle;
	}

	public void resetRotation() {
		// Undoes the total angle in one step. A rotation of 30 posts -30.
		postRotateAll(-rotation,getWidth()/2,getHeight()/2);
		rotation = 0;
		scheduleRedraw();
		scheduleSettle();
	}

	/**
	 * Returns the map's rotation in degrees, not the View's own rotation property.
	 */
	@Override
	public float getRotation() {
		return rotation;
	}

	/**
	 * Uses the same keys that restoreState reads.
	 */
	protected void saveState(Bundle extras) {
		float[] values = new float[9];
		chartMatrix.getValues(values);
		extras.putFloatArray("Matrix", values);
		extras.putFloat("CurAngle", rotation);
		extras.putBoolean("rotationactive", rotationActive);

	}

	protected MLBoat getBoat() {
		if (boat == null) {
			boat = new MLBoat();
		}
		return boat;
	}

	public void setChartLayer(ChartManager chartLayer) {
		this.chartLayer = chartLayer;
	}

	public void setOverlayGroup(MLGroup overlayGroup) {
		this.overlayGroup = overlayGroup;
	}

	/**
	 * The new listener is told about mainGroup at once, even when that is null.
	 */
	public void setDataListener(GroupListener listener) {
		this.dataListener = listener;
		if (listener != null) {
			listener.onGroupUpdated(mainGroup);
		}
	}

	/**
	 * Clears the listener only if it is the same instance.
	 */
	public void removeDataListener(GroupListener listener) {
		if (dataListener == listener) {
			dataListener = null;
		}
	}

	public void clearSelectionHandler() {
		selectionHandler = null;
	}


	/**
	 * The rectangle is in world coordinates, not screen pixels.
	 */
	public RectF touchRect(MotionEvent mev) {
		float[] area =touchArea( mev.getX(),mev.getY());
		RectF rect = new RectF(area[0],area[1],area[2],area[3]);
		return rect;
	}

	/**
	 * Return the longitude and latitude of the touched position
	 */
	public double[] geoPosition(MotionEvent mev) {
		// Inverting chartMatrix maps the screen point to projected coordinates, which are then
		// turned into degrees.
		Matrix mat = new Matrix();
		chartMatrix.invert(mat);
		float[] pos = {mev.getX(), mev.getY()};
		mat.mapPoints(pos);
		return new double[] {GeoUtils.metersToDegrees(pos[0]), GeoUtils.mercatorYToLat(pos[1])};
	}

	float pinchSpan = 0;
	private GestureDetector gestureDetector=null;
	private RotateGestureDetector multiTouchDetector=null;
	RectF highlightRect=null;

	/**
	 * Gives a square of 20 dp half-size around a screen point, in world coordinates. Without
	 * rotation, the corners are mapped through the inverse matrix. With rotation, the center is
	 * mapped and the size is divided by the scale. At density 2 and scale 0.5, that is 40 px, or
	 * 80 world units.
	 */
	private float[] touchArea(float x, float y) {
		// Displayed rectangle
		float size = 20 * (float) DisplayScale.getInstance().getDensity();
		Matrix mat = new Matrix();
		chartMatrix.invert(mat);
		float[] area  = new float[4];
		if (rotation == 0) {
			// OPtimize orthogonal case
			area[0] = x - size;
			area[1] = y - size;
			area[2] = x + size;
			area[3] = y + size;
			mat.mapPoints(area);
		} else {
			float center[] = new float[2];
			center[0] = x;
			center[1] = y;
			mat.mapPoints(center);
			float scale = matrixScale(chartMatrix);
			size = size / scale;
			area[0] = center[0] - size;
			area[1] = center[1] - size;
			area[2] = center[0] + size;
			area[3] = center[1] + size;
		}
		return area;		
	}

	PointF pinchCenter = new PointF();
	PointF lastTouch = new PointF();
	MotionEvent lastDownEvent = null;

	/**
	 * Used only by the manual touch path and the three runnables below.
	 */
	int touchState = TOUCH_IDLE;
	Point flingVelocity = new Point(0,0);

	static final int TOUCH_IDLE = 0;
	private static final int TOUCH_MOVE = 1;
	private static final int TOUCH_ZOOM = 2;
	private static final int TOUCH_PRESSED = 3;
	static final int TOUCH_LOCKED = 4;


	/**
	 * Replays a scroll every 10 ms with the velocity negated, because onScroll pans by minus the
	 * distance. The velocity is reduced by a tenth at each step.
	 */
	private static class FlingTask implements Runnable {

		private ScanNavView view;

		public FlingTask(ScanNavView view){
			this.view = view;
		}

		@Override
		public void run() {
			view.onScroll(view.lastDownEvent,view.lastDownEvent, -view.flingVelocity.x, -view.flingVelocity.y);
			// Integer arithmetic always reaches zero. For example, 5 becomes 4, and 3 becomes 2.
			// Once the sum of absolute values is 2 or less, the loop stops.
			view.flingVelocity.x = view.flingVelocity.x * 9 / 10;
			view.flingVelocity.y = view.flingVelocity.y * 9 / 10;
			if (Math.abs(view.flingVelocity.x) + Math.abs(view.flingVelocity.y) > 2) {
				view.handler.postDelayed(this, 10);
			} else {
				view.touchState = TOUCH_IDLE;
			}
		}
	}

	private Runnable flingRunnable = new FlingTask(this);

	/**
	 * Posted 500 ms after a manual down. Release, movement and a second finger all cancel it.
	 */
	private static class LongPressTask implements Runnable {


		private ScanNavView view;

		public LongPressTask(ScanNavView view) {
			this.view = view;
		}

		@Override
		public void run() {
			view.touchState = TOUCH_IDLE;
			view.onLongPress(view.lastDownEvent);			
		}				
	}

	private Runnable longPressRunnable = new LongPressTask(this);


	/**
	 * Posted 200 ms after a first release. A new down removes it first.
	 */
	private static class TapTimeoutTask implements Runnable {
		private ScanNavView view;
		public TapTimeoutTask(ScanNavView view) {
			this.view = view;
		}
		@Override
		public void run() {
			view.handler.removeCallbacks(view.tapRunnable);
			view.touchState = TOUCH_IDLE;
			view.onDoubleTap(view.lastDownEvent);			
		}		
	}

	private Runnable tapRunnable = new TapTimeoutTask(this);

	private ScaleGestureDetector scaleDetector=null;


	/**
	 * The Euclidean distance between the first two pointers, or 0 with a single pointer. Callers
	 * use values above 10 px as a real pinch.
	 */
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	private float spanOf(MotionEvent event) {
		return event.getPointerCount() > 1?  //Less than 2 fingers ? no span
				(float) Math.sqrt((event.getX(0)-event.getX(1))*(event.getX(0)-event.getX(1)) //(x0-x1)**2
						+ (event.getY(0)-event.getY(1))*(event.getY(0)-event.getY(1))):     //(y0-y1)**2
							0;	
	}

	/**
	 * Return the scale factor from the matrix (first unit vector size)
	 */
	static float matrixScale(Matrix mat) {
		// Maps (0,0) and (0,1). The distance between the results is the length of the unit vector
		// on screen, which rotation does not change. A scale of 2 with any rotation gives 2.
		float pos[] = {0,0,0,1};
		mat.mapPoints(pos);
		return (float) Math.sqrt(Math.pow(pos[0]-pos[2],2) + Math.pow(pos[1]-pos[3],2));
	}

	/**
	 * Center the view on the given item, or on the current selection,
	 * and zoom on it when requested.
	 */
	@Override
	public boolean onItemSelected(Object item, int flags, ListCollector selection) {
		// Only centering (0x100) and zooming (0x200) requests are handled
		if ((flags & 0x300) == 0) {
			// False tells the caller that the request was not handled.
			return false;
		}
		try {
			// A non-MLGraphics item throws here and is caught at the end.
			MLGraphics graphic = (MLGraphics) item;
			RectF screen = new RectF(0, 0, getWidth(), getHeight());
			float xcen = (screen.right + screen.left) / 2;
			float ycen = (screen.bottom + screen.top) / 2;
			RectF bounds;
			// A low byte of 1 means a single item. Otherwise the bounds of every selected graphic
			// that has bounds are joined, and an empty selection returns false.
			if (selection != null && (flags & 0xff) != 1) {
				ArrayList<MLGraphics> selected = new ArrayList<>();
				if (selection.collect(MLGraphics.class, selected) <= 0) {
					return false;
				}
				bounds = new RectF();
				for (MLGraphics selectedItem : selected) {
					if (selectedItem.getBounds() != null) {
						bounds.union(selectedItem.getBounds());
					}
				}
			} else {
				bounds = graphic.getBounds();
			}
			// Measured in world units, before the rectangle is mapped to screen pixels.
			boolean tiny = bounds.width() < 10 && bounds.height() < 10;
			chartMatrix.mapRect(bounds);
			float dx = (bounds.right + bounds.left) / 2 - xcen;
			float dy = (bounds.bottom + bounds.top) / 2 - ycen;
			// Pans only when the center is more than 1 px away from the screen center.
			if (Math.abs(dx) > 1 || Math.abs(dy) > 1) {
				panBy(-dx, -dy);
				scheduleSettle();
			}
			if (!tiny && (flags & 0x200) != 0) {
				// Fits the bounds into 90 percent of the width and 80 percent of the height, and
				// takes the smaller factor so both fit. Bounds of 400x100 px on 800x600 give 1.8
				// and 4.8, so 1.8 is used.
				float xScale = getWidth() * 0.9f / bounds.width();
				float yScale = getHeight() * 0.8f / bounds.height();
				zoomAt(yScale < xScale ? yScale : xScale, xcen, ycen);
				scheduleRedraw();
			}
			// The highlight is a touch-sized square at the screen center, now the item's center,
			// in world coordinates.
			float[] area = touchArea(xcen, ycen);
			highlightRect = new RectF(area[0], area[1], area[2], area[3]);
			return true;
		} catch (ClassCastException e) {
			Log.w("ScanNavView", "Not an MLGraphics!", e);
			return false;
		}
	}



	// /////////////////////////////////////////////////////////////////////////////////////////////
	// / DRAWING
	// /////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.LTGRAY);

		// The scale display is refreshed from the current matrix on every frame.
		DisplayScale.getInstance().setScale(MapScale.getScale(chartMatrix));

		// Layer the currently available cache bitmap
		boolean bitmapOk = false;
		canvas.save(); // save initial canvas layout
		// Uses the view's lock, like the matrix mutators. The restore and save pair returns to the
		// initial canvas, so chartMatrix is not stacked on bitmapMatrix.
		synchronized (this) {
			if (chartGroup != null && cachedBitmap != null) {
				canvas.concat(bitmapMatrix);
				canvas.drawBitmap(cachedBitmap,0,0,null);
				bitmapOk = true;
				canvas.restore();
				canvas.save();
			}
		}
		canvas.concat(chartMatrix);

		if (chartGroup != null && !bitmapOk) {
			RectF area = new RectF(canvas.getClipBounds());
			canvas.getMatrix().mapRect(area);
		
			chartGroup.draw(canvas);
		}


		// Draw CHART overlay (debug mode)
		if (ScanNavActivity.isCoverageShown() &&  (chartLayer != null)) {
			chartLayer.drawCharts(canvas);
		}

		// Draw main (unloaded) stuff 
		if (mainGroup != null) {
			mainGroup.draw(canvas);
		}

		// Draw selection highlight
		if (highlightRect != null) {
			// A stroke width of 0 draws a one-pixel hairline whatever the matrix scale.
			if (rectPaint == null) {
				rectPaint = new Paint();
				rectPaint.setAntiAlias(true);
				rectPaint.setStyle(Paint.Style.STROKE);
				rectPaint.setColor(Color.MAGENTA);
				rectPaint.setStrokeWidth(0);						

			}
			canvas.drawRect(highlightRect, rectPaint);
		}
		if (boat != null) {
			boat.draw(canvas);
		}
		canvas.restore();
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// //// Touch / Move events
	@Override
	public boolean onDown(MotionEvent e0) {
		// A tool may take the down. Otherwise the matrix is recorded as it stands when the gesture
		// starts.
		if (gestureHandler != null) {
			if (gestureHandler.onDown(e0)){
				return true;
			}
		} 
		downMatrix.set(chartMatrix);
		return true;
	}

	/**
	 * Default fling action : long auto-pan
	 */
	@Override
	public boolean onFling(MotionEvent e0, MotionEvent e1, float velocityX, float velocityY) {
		if (gestureHandler != null) {
			if (gestureHandler.onFling(e0, e1, velocityX, velocityY)){
				return true;
			}
		} 
		// Pixels per second divided by 20 becomes pixels per 10 ms step. 2000 px/s gives 100 px on
		// the first step.
		float dx = velocityX/20;
		float dy =  velocityY/20;
		flingVelocity.set(Math.round(dx), Math.round(dy));
		handler.postDelayed(flingRunnable, 10);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A and Z zoom by 2 and 0.5, and the up and down pad keys by 1.2, all around the last
		// touch. Q only schedules a settle. Other keys fall through to the default handling.
		float scale = 1;
		switch (keyCode) {
		case KeyEvent.KEYCODE_A:
			scale = 2.0f;
			break;
		case KeyEvent.KEYCODE_Z:
			scale = 0.5f;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			scale = 1.2f;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			scale = 1/1.2f;
			break;
		case KeyEvent.KEYCODE_Q:
			scheduleSettle();
			return true;
		}
		if (scale != 1) {
			zoomAt(scale, lastTouch.x, lastTouch.y);
			scheduleRedraw();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyShortcut(int keyCode, KeyEvent event) {
		return super.onKeyShortcut(keyCode, event);
	}

	@Override
	public void onLongPress(MotionEvent e0) {
		// Pinch ?
		if (scaleDetector != null && scaleDetector.isInProgress())
			return;
		if (gestureHandler != null) {
			if (gestureHandler.onLongPress(e0)){
				return;
			}
		} 

		// The highlight stays on the pressed area. A null result is passed on when no waypoint is
		// there.
		highlightRect = touchRect(e0);
		// Select a waypoint here
		MLWaypoint wp = (MLWaypoint) ((mainGroup == null)?null:mainGroup.findAt(highlightRect,MLWaypoint.class));
		ScanNavActivity nav = (ScanNavActivity) activity;
		if (nav != null){
			nav.setSelectedWaypoint(wp);
		}

	}

	/**
	 * Zoom, unless the current tool handles the gesture
	 */
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		if (gestureHandler != null) {
			if (gestureHandler.onScale(detector)){
				return true;
			}
		} 
		// The factor is relative to the previous scale event, so zooms build up step by step.
		zoomAt(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
		scheduleRedraw();
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		if (gestureHandler != null) {
			gestureHandler.onScaleBegin(detector);
		} 
		// Always returns true, so the detector keeps sending scale events even when the tool
		// ignores the start.
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		if (gestureHandler != null) {
			gestureHandler.onScaleEnd(detector);
		} 
	}




	/**
	 * Also called by FlingTask and by the manual move path. distanceX is the previous position
	 * minus the current one, so the pan uses its negation.
	 */
	@Override
	public boolean onScroll(MotionEvent e0, MotionEvent e1, float distanceX, float distanceY) {
		if (gestureHandler != null) {
			if (gestureHandler.onScroll(e0, e1, distanceX, distanceY)){
				return true;
			}

		} 
		// No lock : apply the default implementation

		panBy(-distanceX,-distanceY);
		scheduleRedraw();
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e0) {
		if (scaleDetector != null && scaleDetector.isInProgress())
			return;
		if (gestureHandler != null) {
			gestureHandler.onShowPress(e0);
		} 
		return;
	}

	/**
	 * Select the touched item, or show the properties of the chart below
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e0) {
		if (scaleDetector != null && scaleDetector.isInProgress())
			return false;
		// A tool that suppresses the tap takes it without any selection.
		if (gestureHandler != null &&  gestureHandler.isSuppressed(e0)) 
			return true;
		// Nav item ?
		RectF touchBounds = touchRect(e0);
		highlightRect = touchBounds;	
		// If ok select the nav on display
		MLGraphics item = (MLGraphics) ((mainGroup != null) ? mainGroup.findAt(touchBounds,NavItem.class)
				: null);
		if (item != null) {
			// Flags 1 carry neither the center bit nor the zoom bit. If the handler is absent or
			// declines, the item's dialog is shown.
			if (selectionHandler == null || !selectionHandler.onItemSelected(item,1,null)) {
				Dialog dialog = item.createDialog(touchBounds,false);
				if (dialog != null) dialog.show();
			}
		} else {
			// Show chart properties 
			MLChart  chart = (MLChart) ((chartGroup != null)?
					chartGroup.findTopAt(touchBounds, MLChart.class):
						null);
			if (chart != null) {
				Dialog dialog = new ChartPropertiesDialog(this.getContext(),chart);
				dialog.show();
			}

		}
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e0)  {
		if (scaleDetector != null && scaleDetector.isInProgress())
			return false;
		if (gestureHandler != null) {
			// Returns true whatever the tool returns.
			gestureHandler.isLocked(e0);
		} 
		return true;
	}
	@Override
	public boolean onDoubleTapEvent(MotionEvent e0) {
		if (scaleDetector != null && scaleDetector.isInProgress())
			return false;
		return true;
	}

	/**
	 * no lock handling, we use gestureDetector.single click confirmed instead
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e0) {
		// The whole tap is handled in onSingleTapConfirmed. This only refuses taps during a pinch.
		if (scaleDetector != null && scaleDetector.isInProgress())
			return false;
		return true;
	}

	@Override
	protected void onSizeChanged(int w,int h,int oldw,int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		//  Size changed, so regenerate the render thread
		if (w != 0 && h != 0) {
			synchronized (this) {
				cachedBitmap = null;
				stopRenderThread();
				cachedBitmap = null;
				startRenderThread();					
			}
		}
		else {
			// Stop render thread
			stopRenderThread();
		}

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops the render thread so it does not keep running once the view is detached.
		stopRenderThread();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// The manual state machine runs when gestures are off or there is no scale detector.
		if (! gestureEnabled || scaleDetector == null) {
			// Manual move / zoom / click handling

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				handler.removeCallbacks(longPressRunnable);
				if (touchState == TOUCH_MOVE) {
					handler.removeCallbacks(flingRunnable);
					// A release within 500 ms starts a fling. 200 px in 100 ms gives 200*50/100 =
					// 100 px per step.
					long dt = event.getEventTime() - event.getDownTime();
					if (dt < 500) {
						float dx = event.getX() - lastDownEvent.getX();
						float dy = event.getY() - lastDownEvent.getY();
						flingVelocity.set(Math.round(dx * 50 / dt), Math.round(dy *50/dt));
						handler.postDelayed(flingRunnable, 10);
					}

					touchState = TOUCH_IDLE;
				} else if (touchState == TOUCH_PRESSED) {
					// After a first release, TapTimeoutTask runs 200 ms later unless another down
					// comes first. It returns to idle and calls onDoubleTap with the down event.
					touchState = TOUCH_LOCKED;
					// Change state w. time out
					handler.postDelayed(tapRunnable, 200);
				} else if (touchState == TOUCH_LOCKED) {
					// We have a 3rd touch & release. Has to be considered
					// as a locked single 
					if (gestureHandler != null) {
						gestureHandler.isLocked(event);
					}
					touchState = TOUCH_IDLE;

				} else {
					// We have aleady handle the move event: ignore this one
					touchState = TOUCH_IDLE;

				}
				// Every release schedules a settle, whatever the state.
				scheduleSettle();
				break;				
			case MotionEvent.ACTION_DOWN:
				handler.removeCallbacks(tapRunnable); // Remove any pending click
				handler.removeCallbacks(flingRunnable); // Remove any pending flight
				downMatrix.set(chartMatrix);
				lastTouch.set(event.getX(), event.getY());
				// The framework reuses event objects, so a copy is kept for the long-press, tap
				// and fling runnables.
				lastDownEvent = MotionEvent.obtainNoHistory(event);
				// A down during a fling stops it: the zero velocity ends FlingTask at its next
				// step.
				if (!flingVelocity.equals(0,0)) {
					// Cancel fling and swallow current event
					flingVelocity.set(0, 0);
					touchState = TOUCH_IDLE;
				} 
				// Keeping LOCKED lets the next release count as a third touch.
				if (touchState != TOUCH_LOCKED) touchState = TOUCH_PRESSED;					
				handler.postDelayed(longPressRunnable, 500);
				break;
			case MotionEvent.ACTION_MOVE:
				if (touchState == TOUCH_PRESSED || touchState == TOUCH_LOCKED) {
					//Start moving
					float dx = Math.abs(event.getX() - lastTouch.x);
					float dy = Math.abs(event.getY() - lastTouch.y);
					// Movement counts only after more than 6 px in x plus y. Below that, a press
					// can still become a tap or a long press.
					if (dx + dy > 6) {
						// We are moving
						// Remove any pending long click
						handler.removeCallbacks(longPressRunnable);
						// Remove pending click (which may be handled in the next action
						handler.removeCallbacks(tapRunnable);
						touchState = TOUCH_MOVE;
					}
				} 
				if (touchState == TOUCH_MOVE) {
					// The distance is the previous point minus the current one, the same
					// convention as the detector's onScroll.
					onScroll(lastDownEvent, event, lastTouch.x - event.getX(), lastTouch.y - event.getY());
					lastTouch.set(event.getX(), event.getY());
					float dx = event.getX() - lastDownEvent.getX();
					float dy = event.getY() -lastDownEvent.getY();
					float dt = event.getEventTime() - lastDownEvent.getEventTime();
					// Velocity is the total displacement since down, scaled by 100 over the
					// elapsed milliseconds.
					flingVelocity.set(Math.round(dx * 100 / dt), Math.round(dy *100/dt));
				} else if (touchState == TOUCH_ZOOM){
					float span = spanOf(event);
					if (span > 10) {
						// The factor is relative to the last span. 200 to 220 px zooms by 1.1
						// around the pinch center.
						float factor = span / pinchSpan;
						zoomAt(factor,pinchCenter.x,pinchCenter.y);
						pinchSpan = span;
					}
				}
				if (touchState == TOUCH_MOVE || touchState == TOUCH_ZOOM) {
					scheduleRedraw();
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				handler.removeCallbacks(longPressRunnable);
				handler.removeCallbacks(flingRunnable);
				pinchSpan = spanOf(event);
				// Zoom mode starts only when the two fingers are more than 10 px apart. The center
				// is their midpoint.
				if (pinchSpan > 10) {
					downMatrix.set(chartMatrix);
					PointF p = pinchCenter;
					if (event.getPointerCount() > 1) {
						p.set((event.getX(0)+event.getX(1))/2, (event.getY(0)+event.getY(1))/2);
					}
					touchState = TOUCH_ZOOM;
				}
				break;
			}

			return true;


		} else {
			// Gesture detectors handle move / click / long press
			boolean consumed  = false;
			// All three detectors see every event. The result joins the scale and gesture results,
			// and the rotate detector's result is not used.
			if (scaleDetector != null) {
				consumed = scaleDetector.onTouchEvent(event);
			}
			if (gestureDetector != null) {
				consumed  =  gestureDetector.onTouchEvent(event) || consumed;
			}
			if (multiTouchDetector != null) {
				multiTouchDetector.onTouchEvent(event);
			}
			switch (event.getAction() & MotionEvent.ACTION_MASK){
			case MotionEvent.ACTION_UP:
				if (gestureHandler != null) {
					gestureHandler.onUp(event);
				} 

				scheduleSettle();
				break;
			case MotionEvent.ACTION_DOWN:
				lastTouch.set(event.getX(), event.getY());
				lastDownEvent = event;
				// A zero velocity makes any running FlingTask stop at its next step.
				flingVelocity.set(0,0);
			}
			return consumed;
		}
	}
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
	}

	protected MLGroup currentChartGroup() {
		// Group used in visible charts
		MLGroup visib = null;
		if (chartLayer == null) {
			visib = chartGroup;
		} else {
			// Maps the screen to world coordinates. The scale is pixels per world unit along the
			// height, so 600 px over 150000 units gives 0.004.
			RectF netbounds = new RectF(0,0,getWidth(),getHeight());
			Matrix netmat = new Matrix();
			chartMatrix.invert(netmat);
			netmat.mapRect(netbounds);
			// Select visible charts
			float height = getHeight();
			float scale = height / netbounds.height();
			visib = chartLayer.selectCharts(scale,netbounds);
		}
		return visib;
	}

	protected MLGroup buildVisibleGroup() {	
		// Returns null without an overlay group. Otherwise it returns a new group of the graphics
		// visible on screen on each call.
		if (overlayGroup == null) return null;
		RectF netbounds = new RectF(0,0,getWidth(),getHeight());
		Matrix netmat = new Matrix();
		chartMatrix.invert(netmat);
		netmat.mapRect(netbounds);
		ArrayList<MLGraphics> graphicList = overlayGroup.getVisibleIn(netbounds);
		MLGroup visib = new MLGroup();
		visib.addAll(graphicList);
		return visib;
	}

	/**
	 * Add a graphic to the overlay, through the activity when there is one.
	 * For temporary overlay such as routing
	 */
	public void addOverlayGraphic(MLGraphics graphic) {
		// The activity is set in the constructor, so the overlayGroup branch runs only if it is
		// null.
		ScanNavActivity nav = (ScanNavActivity) activity;
		if (nav != null){
			nav.addGraphic(graphic);
		} else if (overlayGroup != null) {
			overlayGroup.add(graphic);
		}
	}

	/**
	 * Remove a graphic from the overlay, through the activity when there is one.
	 */
	public void removeOverlayGraphic(MLGraphics graphic) {
		ScanNavActivity nav = (ScanNavActivity) activity;
		if (nav != null){
			nav.removeGraphic(graphic);
		} else if (overlayGroup != null) {
			overlayGroup.remove(graphic);
		}
	}

	/**
	 * Return the item of the given class found in the touched area.
	 */
	public Object findItem(RectF touchRect, Class<?> clazz) {
		// Searches only mainGroup, and returns null when it is missing.
		if (mainGroup == null) return null;
		return mainGroup.findAt(touchRect, clazz);
	}


	public boolean isRotationActive() {
		return this.rotationActive;
	}

	public void setRotationActive(boolean active) {
		this.rotationActive = active;
	}

	/**
	 * Stop the current gesture by resetting the tool
	 */
	public void stopGesture() {
		if (gestureHandler != null) {
			// Has no effect when no tool handler is active.
			gestureHandler.reset();
		}
	}


	/**
	 * Must run on the UI thread.
	 */
	void updateToolButtons() {
		// Only these three buttons are styled. A tool such as tool_addwp matches none of them, so
		// all three show the idle background.
		int buttonList[] = new int[] { R.id.tool_select, R.id.tool_waypoint,
				R.id.tool_route };
		if (idleBackground == null) {

			idleBackground = getResources().getDrawable(
					R.drawable.transparent_background);
			selectedBackground = getResources().getDrawable(R.drawable.sblue);
		}
		for (int id : buttonList) {
			View button = activity.findViewById(id);
			if (button != null) {
				button.setSelected(false);
				button.setPressed(false);
				Drawable d = id == currentTool ? selectedBackground : idleBackground;
				button.setBackgroundDrawable(d);
				button.invalidate();
			}
		}
	}
}
