/*
 * Adapter whose items are the symbol names of a scaled icon registry, loaded once at construction.
 * The collapsed view and each drop-down row are built by the same method, which inflates a row and
 * fills in the name and its icon.
 */
package com.valsania.scannav.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valsania.scannav.R;
import com.valsania.scannav.graphics.IconRegistry;

public class IconAdapter extends ArrayAdapter {

	IconRegistry iconProvider = null;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public IconAdapter(final Context context) {

		super(context, R.layout.sp_row_icons);
		this.iconProvider = IconRegistry.createScaled();
		// ArrayAdapter.addAll needs Honeycomb, which is why the constructor targets that API
		// level.
		addAll(this.iconProvider.getSymbolNames());

	}
	
	public View getIconView(int position, ViewGroup parent) {
		
	    LayoutInflater inflater = (LayoutInflater) getContext()
	    		.getSystemService(
	        Context.LAYOUT_INFLATER_SERVICE);
	    // A new row is inflated on every call, because convertView is never passed in here.
	    View row = inflater.inflate(R.layout.sp_row_icons, parent, false);
	    try {
	    	final TextView tv = (TextView) row.findViewById(R.id.iconname);
	    	final String iconName = (String)this.getItem(position);
	    	tv.setText(iconName);
		    
		    final ImageView iv = (ImageView)row.findViewById(R.id.image);
		    iv.setImageDrawable(iconProvider.loadIcon(iconName));
	    } catch (Exception e){
			e.printStackTrace();
		}
	    
	    return row;
	}

	@Override
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {
		
	     return getIconView(position, parent);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
	     return getIconView(position, parent);
	}
}
