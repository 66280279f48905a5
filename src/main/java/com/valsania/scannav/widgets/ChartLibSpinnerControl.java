package com.valsania.scannav.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.valsania.scannav.MLPreferences;
import com.valsania.scannav.R;

import java.io.File;
import java.util.Arrays;

/****************************************************************************
 ** Spinner widget control to display the various root directories used
 ** for chart folders.
 ** Note that this widget is not designed for multiple selection, and only
 ** lists "existing" folders (uncreated subfolders cannot be selected
 ** from it).
 ****************************************************************************/
public class ChartLibSpinnerControl extends Spinner {

	/**
	 * Root given to refresh(); null or empty stands for the default root. It is kept apart from
	 * the displayed title so that getSelectedValue() returns the caller's value, not the localized
	 * label.
	 */
	private String mRootPath;
	
	public ChartLibSpinnerControl(Context context, AttributeSet attrs, int defStyle ) {
		super(context, attrs, defStyle);
		mRootPath = null;
	}

	public ChartLibSpinnerControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRootPath = null;
	}	
	
	private void populate(String rootPath) {		
		mRootPath = rootPath;
		// Only the displayed title falls back on the default root name
		if ( (rootPath == null) || (rootPath.equals("")) )
			rootPath = getContext().getText(R.string.dialinstall_root).toString();

		// List actual folders in default path, after the root item
		DirectoryFilter filter = new DirectoryFilter();
		// listFiles returns null when the default charts folder is missing or unreadable, which
		// leaves only the root item.
		File [] arr = (new File(MLPreferences.getDefaultChartsDir())).listFiles(filter);
		ArrayAdapter<String> adapter;

		String [] opts = null;
		// Oops: no directory yet available.  Then populate only with root
		if (arr==null) {
			opts = new String [1];
			
			opts[0] = rootPath;
		}
		else { // Directory listed: add its subfolders after the root item
			opts  = new String [arr.length + 1];

			opts[0] = rootPath;
			int idx = 1;
			for (int i=0;i<arr.length;i++) 
				opts[idx++] = arr[i].getName();
			// Only indices 1..arr.length are sorted, so the root item always stays first. With 3
			// folders, opts[1..3] are sorted.
			Arrays.sort(opts, 1, arr.length + 1);
		}
        adapter = new ArrayAdapter<String> (getContext(),
        		android.R.layout.simple_list_item_1, opts);
        this.setAdapter(adapter);
	}
	
	public String getSelectedValue() {
		ArrayAdapter<String> adapter = (ArrayAdapter<String>)this.getAdapter();
		final int ppos = this.getSelectedItemPosition();
		// The first item is the root, whose displayed text may be the default title. Return the
		// stored root (possibly null or empty) instead.
		if (ppos == 0)
			return mRootPath;
		
		return adapter.getItem(ppos);
	}
	
	/******************************************
	 ** Rebuild the list with the given root
	 ******************************************/
	public void refresh(String rootPath) {
		populate(rootPath);
	}
	
	public void selectItem(String libdir) {
		@SuppressWarnings("unchecked")
		ArrayAdapter<String> adapter = (ArrayAdapter<String>)this.getAdapter();
        this.setSelection( ((libdir==null) || (libdir.equals("")))
        // Null or empty selects the root item
        ? 0  
        : adapter.getPosition(libdir)
      );
	}
	
	@Override
	protected void onFinishInflate() {
		// Fill the list once at inflation so an adapter exists before selectItem() or
		// getSelectedValue() cast and use it.
		populate(null);
		super.onFinishInflate();
	}
}
