package com.valsania.scannav.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.valsania.scannav.R;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Wraps the Switch (R.id.sw) with a label and a description, and passes user toggles on to every
 * registered SwitchListener.
 */
public class SwitchView extends RelativeLayout implements CompoundButton.OnCheckedChangeListener {

	private String label;
	private String description;
	private boolean checked;
	private Switch toggle;
	private TextView labelView;
	private TextView descriptionView;

	/**
	 * A HashSet: adding the same listener twice registers it once, and the notification order is
	 * not defined.
	 */
	private Set listeners = new HashSet();
	
	public SwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		inflate(context, R.layout.switch_entry, this);
		
		// Without attrs, label and description stay null and checked stays false.
		if (attrs != null) {
			this.label = resolveStringAttribute(attrs, "http://www.scannav.com", "label", "select");
			this.description = resolveStringAttribute(attrs, "http://www.scannav.com", "desc", "");
			this.checked = attrs.getAttributeBooleanValue("http://www.scannav.com", "checked", false);
		}

	}
	/**
	 * Attempts to resolve a string resource that is referenced by the given string, as we can't (sigh)
	 * use the normal string resource lookup capabilities in as much as we'd like...
	 * @param args: the attribute set for this element
	 * @param namespace: namespace of the attribute name to resolve
	 * @param strId: id of the attribute name
	 * @param defStr: default value to use if the attribute is missing (Hint: send "" :) )
	 * @return the resolved string, the raw attribute value if it can't be resolved, or defStr
	 */
	private String resolveStringAttribute(AttributeSet args, String namespace, String strId, String defStr) {
	    // Only a numeric "@<id>" is resolved. A "@string/name" fails the parse and is returned as
	    // written.
	    String result = args.getAttributeValue(namespace, strId);
	    
	    if(result != null) {    
	        // OK, we have a reference to a string resource, where's the 
	        // catch ?
	        if(result.length() > 1 && result.startsWith("@")) {
	            String resId = result.substring(1);
	            int refId = 0;
	            try {
	                refId = Integer.parseInt(resId);
	            } catch (NumberFormatException e) {
	            }
	            if(refId != 0) {
	                try {
	                    return getContext().getString(refId);
	                } catch(Resources.NotFoundException e) {
	                    // fall back to the raw attribute value
	                }
	            }
	        
	        }
	        defStr = result;
	    }
	    
	    return defStr;
	}
	
	public void addListener(SwitchListener listener) {
		this.listeners.add(listener);
	}
	
	/**
	 * The listener is detached around setChecked, so programmatic changes never notify listeners.
	 * Before attachment, only the field is set, and onAttachedToWindow applies it.
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
		if (this.toggle != null) {
			this.toggle.setOnCheckedChangeListener(null);
			this.toggle.setChecked(this.checked);
			this.toggle.setOnCheckedChangeListener(this);
		}
	}
	
	public void removeListener(SwitchListener listener) {
		this.listeners.remove(listener);
	}
	
	@Override
	protected void onAttachedToWindow() {

		super.onAttachedToWindow();
		this.toggle = (Switch) this.findViewById(R.id.sw);
		if (this.toggle != null) {
			// The state is applied before the listener is set, so the first attach does not
			// notify.
			this.toggle.setChecked(checked);
			this.toggle.setOnCheckedChangeListener(this);
		}
		this.labelView = (TextView) this.findViewById(R.id.lab);
		if (this.labelView != null) {
			this.labelView.setText(this.label);
		}
		this.descriptionView = (TextView) this.findViewById(R.id.desc);
		if (this.descriptionView != null) {
			this.descriptionView.setText(this.description);
		}
	}
	
	public SwitchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		this.checked = isChecked;
		// Listeners must not add or remove listeners inside this callback, because the HashSet
		// iterator is fail-fast.
		Iterator i = listeners.iterator();
		while (i.hasNext()) {
			((SwitchListener)i.next()).onCheckedChanged(this, isChecked);
		}
	}

}
