/*
 * Linear layout that mirrors stored progress values into child views with ids progressBar and
 * progtext, found by id. Values are cached in fields; once the child views are known, setters push
 * changes to them, and updateViews reapplies everything when the view is attached, so values set
 * before attachment are kept.
 */
package com.valsania.scannav.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valsania.scannav.R;

public class MLProgressView extends LinearLayout {

  ProgressBar progressBar     = null;
  TextView    progressText    = null;
  private int maxProgress     = 100;        // negative maxProgress forces indeterminate
  int         progress        = 0;
  int         secondaryProgress = 0;

  private CharSequence text   = "pending";

  public MLProgressView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // During inflation children are added after the constructor, so this lookup may find no views;
    // onAttachedToWindow repeats it.
    updateViews();
  }

  private void updateViews(){
    progressBar  = (ProgressBar)this.findViewById(R.id.progressBar);
    progressText = (TextView)   this.findViewById(R.id.progtext);
    
    if(progressBar != null){
      // A negative max switches to indeterminate and sets the bar max to 100.
      progressBar.setIndeterminate(maxProgress < 0);
      progressBar. setMax(maxProgress < 0 ? 100 : maxProgress);
      progressBar.setProgress(progress);
      progressBar.setSecondaryProgress(secondaryProgress);
    }
    if(progressText != null){
      progressText.setText(text);
    }
  }
  
  // negative maxProgress forces indeterminate
  public void setMaxProgress(int maxProgress){
    // Unlike the other setters, this one updates the bar directly rather than posting.
    if (this.maxProgress == maxProgress) return;
    this.maxProgress = maxProgress;
    if(progressBar != null){
      progressBar.setIndeterminate(maxProgress < 0);
      progressBar.setMax(maxProgress < 0 ? 100 : maxProgress);
    }
  }
  
  public void setProgress(int i){
    if (i==progress) return;
    progress = i;
    if(progressBar != null){
    	// Update on the UI thread
    	post(new ProgressUpdater(this));
    }
  }
  
  public void setSecondaryProgress(int i){
    secondaryProgress = i;
    if(progressBar != null){
    	post(new SecondaryProgressUpdater(this));
    }
  }
  
  public void setProgressText(CharSequence s){
	if (this.text.equals(s))
		return;
    this.text = s;
    if(progressText != null){
      post(new ProgressTextUpdater(this, s));
    }
  }

  @Override
  protected void onAttachedToWindow(){
    super.onAttachedToWindow();
    updateViews();
  }
}
