/*
 * Preference that shows a SeekBar between a minimum and a maximum read from XML attributes, with
 * optional unit labels on either side and an optional step interval. The bar works in offsets from
 * the minimum: its max is max-min and its progress is value-min. onCreateView inflates the seek
 * bar layout beside the summary, and onBindView fills it from the stored value. onProgressChanged
 * maps touches back to a value, consults the change listener, then stores and persists it, while
 * onSetInitialValue loads the persisted int or persists the default.
 */
package com.valsania.scannav.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valsania.scannav.R;

public class SeekBarPreference extends Preference 
    implements SeekBar.OnSeekBarChangeListener 
{
    /**
     * Set in onCreateView and looked up again in onBindView; each may be null if the layout lacks
     * its id.
     */
    private TextView valueText;
    private SeekBar seekBar;
    private TextView unitsRightText;
    private TextView unitsLeftText;
    
    /**
     * Max & min value for the slider
     */
    private int maxValue = 100;
    /**
     * Lower bound; bar progress 0 stands for this value.
     */
    private int minValue = 0;
    /**
     * Step size; 1 leaves values unsnapped, and any other value makes onProgressChanged round to
     * the nearest multiple.
     */
    private int interval = 1;
    /**
     * Value read from the storage
     */
    private int value;
    /**
     * Units show on the left/right of the slider
     */
    private String leftUnits = "";
    private String rightUnits = "";

    public SeekBarPreference(Context prefContext, AttributeSet args) {

        super(prefContext, args);

        readAttributes(args);
    }

    public SeekBarPreference(Context prefContext, AttributeSet args, int defStyle) {

        super(prefContext, args, defStyle);

        readAttributes(args);
    }
    /**
     * Attempts to resolve a string resource that is referenced by the given string, as we can't (sigh)
     * use the normal string resource lookup capabilities in as much as we'd like...
     * @param args: the attribute set for this preferences.xml element
     * @param namespace: namespace of the attribute name to resolve
     * @param strId: id of the attribute name
     * @param defStr: default value to use if the attribute is missing (Hint: send "" :) )
     * @return the resolved string, the raw attribute value if it can't be resolved, or defStr
     */
    private String resolveStringAttribute(AttributeSet args, String namespace, String strId, String defStr) {
        // A missing attribute returns defStr unchanged.
        String result = args.getAttributeValue(namespace, strId);
        
        if(result != null) {    
            // OK, we have a reference to a string resource, where's the 
            // catch ?
            if(result.length() > 1 && result.startsWith("@")) {
                // "@" followed by digits parses directly as a resource id; a named form such as
                // "@string/x" throws and is handled in the catch.
                String resId = result.substring(1);
                int refId = 0;
                try {
                    refId = Integer.parseInt(resId);
                } catch (NumberFormatException e) {
                    // Only four names are mapped to R ids; any other name leaves refId at 0.
                    if (result.startsWith("@string/")) {
                        resId = result.substring("@string/".length());
                        if(resId.equals("pref_memorycache_unitsR")) {
                            refId = R.string.pref_memorycache_unitsR;
                        } else if(resId.equals("pref_distinterp_unitsR")) {
                            refId = R.string.pref_distinterp_unitsR;
                        } else if(resId.equals("pref_displaysscale_unitsR")) {
                            refId = R.string.pref_displaysscale_unitsR;
                        } else if (resId.equals("pref_autosave_unit")) {
                            refId = R.string.pref_autosave_unit;
                        }
                        
                    }
                }
                // A zero id or a missing resource falls through to returning the raw text, so
                // "@string/other" comes back exactly as written.
                if(refId != 0) {
                    try {
                        return getContext().getString(refId);
                    } catch(Resources.NotFoundException e) {
                        // fall back to the raw attribute value
                    }
                }
            
            }
            // Plain, non-reference values are also returned verbatim.
            defStr = result;
        }
        
        return defStr;
    }
    
    private void readAttributes(AttributeSet args) {
        // max is read from the android namespace, the rest from the app namespace; missing values
        // keep 100 and 0.
        maxValue = args.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
        minValue = args.getAttributeIntValue("http://www.scannav.com", "min", 0);
        leftUnits = resolveStringAttribute(args, "http://www.scannav.com", "unitsLeft", "");
        // unitsRight takes precedence; units is used only when unitsRight is absent.
        rightUnits = resolveStringAttribute(args, "http://www.scannav.com", "unitsRight", resolveStringAttribute(args, "http://www.scannav.com", "units", ""));
        
        String s;
        try {
            // A non-numeric interval is ignored, keeping the previous value (1 by default).
            s = args.getAttributeValue("http://www.scannav.com", "interval");
            if(s != null) {
                interval = Integer.parseInt(s);
            }
        } catch(NumberFormatException e) {            
        }
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        
        // The bar's range is offset by the minimum, e.g. min 10 and max 50 give a bar of 0..40.
        seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        if(seekBar != null) {
            seekBar.setOnSeekBarChangeListener(this);
            seekBar.setMax(maxValue-minValue);
        }
        
        valueText = (TextView) view.findViewById(R.id.seekBarPrefValue);
        unitsRightText = (TextView) view.findViewById(R.id.seekBarPrefUnitsRight);
        unitsLeftText = (TextView) view.findViewById(R.id.seekBarPrefUnitsLeft);
        
        if (valueText != null){
            // Shows the stored value, not the bar position.
            valueText.setText(String.valueOf(value));
            valueText.setMinimumWidth(30);
        }
        
        if (seekBar != null) {
            // Converts the value to a bar offset, e.g. value 25 with min 10 sets progress 15.
            seekBar.setProgress(value - minValue);
        }
        
        if (unitsRightText != null) {
            unitsRightText.setText(rightUnits);
        }
        
        if(unitsLeftText != null) {
            unitsLeftText.setText(leftUnits);
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {

        
        // Builds the standard preference row, then inflates the seek bar layout into the summary's
        // parent container.
        View view = super.onCreateView(parent);
        
        
        View summaryView = view.findViewById(android.R.id.summary);
        
        if(summaryView != null) {
            ViewParent viewParent = summaryView.getParent();
            
            // Without a summary view, or with a non-ViewGroup parent, the row is returned with no
            // seek bar added.
            if(viewParent instanceof ViewGroup) {
            
                
                LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
                layoutInflater.inflate(R.layout.seek_bar_preference, (ViewGroup)viewParent);
    
                seekBar = (SeekBar) ((ViewGroup)viewParent).findViewById(R.id.seekBar);
                seekBar.setMax(maxValue-minValue);
                seekBar.setOnSeekBarChangeListener(this);
                
                valueText = (TextView) ((ViewGroup)viewParent).findViewById(R.id.seekBarPrefValue);
                unitsRightText = (TextView) ((ViewGroup)viewParent).findViewById(R.id.seekBarPrefUnitsRight);
                unitsLeftText = (TextView) ((ViewGroup)viewParent).findViewById(R.id.seekBarPrefUnitsLeft);
            }
        }

        return view;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray typedArray, int index) {

        // An XML default that is absent falls back to 50.
        return typedArray.getInt(index, 50);
    }

    public void onProgressChanged(SeekBar bar, int progress, boolean fromTouch) {
        // Progress is an offset from minValue; the result is clamped to the range and, if interval
        // is not 1, rounded to the nearest multiple capped at maxValue. With min 0, max 100 and
        // interval 5, progress 12 gives 2.4, rounded to 2, so 10; progress 98 gives 19.6, rounded
        // to 20, so 100.
        int newValue = progress + minValue;

        if (newValue > this.maxValue) {

            // seekbar may do this
            newValue = this.maxValue;

        } else if (newValue < this.minValue) {

            // seekbar SHOULD NOT do this
            newValue = this.minValue;
        } 
        else {
            if(interval != 1) {
                if(newValue % interval != 0) {
                    // We got out of wack with interval (use round to get the closest, at most max)
                    newValue = Math.min(this.maxValue, interval * Math.round((float)newValue / (float)interval));
                }
                
                
            }
        }
        // Only user touches are stored; programmatic changes, including the reset just below,
        // leave value alone.
        if (fromTouch) {
            // A rejecting listener moves the bar back to the stored value's position.
            if(!callChangeListener(newValue)) {
                bar.setProgress(value - minValue);
                return;
            }
            // change accepted, store it
            value = newValue;
            if (valueText != null) {
                valueText.setText(String.valueOf(newValue));
            }
            // A ClassCastException while persisting is swallowed, so value and the label still
            // change.
            try {
                // This may fail!
                persistInt(newValue);
            } catch (ClassCastException e) {
                // wow... we've been lied to!
            }
            
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Reads the persisted int, falling back to the current value; a stored non-int is logged
        // and value stays as it was.
        if (restoreValue) {
        	try {
        		value = getPersistedInt(value);     
        	} catch (ClassCastException e) {
        		Log.e("SeekBarPref", "Exception in SetInitialValue while restoring", e);
        	}
        } else {
            // Casts the default to Integer; a null or non-Integer default leaves 0, which is then
            // persisted as the value.
            int temp = 0;
            try {
                temp = (Integer)defaultValue;
            } catch(Exception ex) {

            } try {
                persistInt(temp);
			} catch (ClassCastException e) {
				Log.e("SeekBarPref", "Exception in SetInitialValue while persisting", e);
			}
            value = temp;
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    public void onStopTrackingTouch(SeekBar seekBar) {

           // Runs once the user releases the bar, so the row rebinds with the final value.
           notifyChanged();
    }
}
