/*
 * Passes popup menu choices to the fragment's option handler and returns false, so the click is
 * reported as unhandled.
 */
package com.valsania.scannav;

import android.view.MenuItem;
import android.widget.PopupMenu;

class ObjectsMenuItemClickListener implements
	  PopupMenu.OnMenuItemClickListener
	{
		
	  final ObjectsListFragment fragment;
	  
	  ObjectsMenuItemClickListener(ObjectsListFragment fragment)
	  {
		  this.fragment=fragment;
	  }
	  
	  
	  public boolean onMenuItemClick(MenuItem item) {
		  fragment.handleOptionsItem(item);
		  return false;
	  }


	}
