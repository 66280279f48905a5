/*
 * Vertical LinearLayout that holds progress views, one per request id, reached through a static
 * instance created lazily on the current ScanNavActivity. getProgressView looks up a view or
 * inflates a new one and queues its display on the UI thread. removeProgressView queues the view's
 * removal and drops it from the map. attachTo and detachFrom move the container between parent
 * ViewGroups, and close empties and detaches it.
 */
package com.valsania.scannav.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valsania.scannav.R;
import com.valsania.scannav.ScanNavActivity;

import java.io.Closeable;

/**
 * Shared container for the app's progress views. Progress views are created on demand,
 * keyed by request id, and are added to or removed from the container on the UI thread.
 */
public class ProgressContainer extends LinearLayout implements Closeable{
    
    /**
     * Created once by getInstance, using whichever activity is current at that first call.
     */
    static ProgressContainer instance = null;
    
    /**
     * Maps request id to MLProgressView; stays null until the first getProgressView call.
     */
    private SparseArray progressViews;
    
    public ProgressContainer(Context context) {
        super(context);
        
        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.NO_GRAVITY);
        // The params are RelativeLayout ones with ALIGN_PARENT_BOTTOM, so under a RelativeLayout
        // parent the container is pinned to the bottom at full width.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        
        this.setLayoutParams(lp);
    }

    public static ProgressContainer getInstance() {
        if(instance == null) {
            Activity activity = ScanNavActivity.getCurrentActivity();    
            instance = new ProgressContainer(activity);
        }
        return instance;
    }

    public MLProgressView createProgressView() {
        Activity activity = ScanNavActivity.getCurrentActivity();
        LayoutInflater inflater = (LayoutInflater )activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a root; the view is handed to ShowProgressRunnable on the UI thread and
        // returned at once, possibly before it is shown.
        MLProgressView result = (MLProgressView)inflater.inflate(
                R.layout.progressview, null);
        
        activity.runOnUiThread(new ShowProgressRunnable(this, result));
        
        return result;
    }

    public void removeProgressView(int reqId) {
        
        // Unknown ids, and calls made before any getProgressView, do nothing.
        if(progressViews != null) {
            MLProgressView view = (MLProgressView)progressViews.get(reqId);
            if(view != null) {
                // Removal from the layout is queued on the UI thread, but the map entry goes at
                // once, so a later getProgressView for the same id builds a new view.
                removeViewDeferred(view);
                progressViews.remove(reqId);
            }
        }
    }

    /**
     * Finds and, if necessary, creates the progress view for the given reqId
     * 
     * @param reqId the request id the progress view belongs to
     * @return the progress view for that request
     */
    public MLProgressView getProgressView(int reqId) {
        if(progressViews == null) {
            progressViews = new SparseArray();
        }
        MLProgressView view = (MLProgressView)progressViews.get(reqId);
        // A repeat id returns the stored view; a miss inflates a new one and stores it under that
        // id.
        if(view == null) {
            view = createProgressView();
            progressViews.put(reqId, view);
        }
            
        return view;
    }

    @Override
    public void close() {
        removeAllViews();
        // Only the parent recorded by attachTo is detached.
        if(parent != null) {
            parent.removeView(this);
            parent = null;
        }
    }

    public void removeViewDeferred(View view) {
        ScanNavActivity.getCurrentActivity().runOnUiThread(new HideProgressRunnable(this, view));        
    }
    
    private ViewGroup parent = null;
    public void attachTo(ViewGroup parent, ViewGroup.LayoutParams params) {
        // Passing the current parent again does nothing, so new params are not applied; a null
        // parent only detaches.
        if(parent != this.parent) {
            if(this.parent != null) {
                this.parent.removeView(this);
            }
            this.parent = parent;
            if(parent != null) {
                if(params == null)
                    parent.addView(this);
                else
                    parent.addView(this, params);
            }
        }
    }
    
    public void detachFrom(ViewGroup parent) {
        // Detaches only when the given parent is the current one, so a call naming any other
        // parent is ignored.
        if (parent == this.parent) {
            if(this.parent != null)
                this.parent.removeView(this);
            this.parent = null;
        }
    }

    /**
     * These constructors skip the orientation, gravity and layout params that the Context-only
     * constructor sets.
     */
    public ProgressContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ProgressContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
}
