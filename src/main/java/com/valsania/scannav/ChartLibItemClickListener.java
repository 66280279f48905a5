/*
 * Copies the check state shown by the tapped row's CheckedTextView into the ChartLibEntry at that
 * position and logs it. saveChanges later relies only on these entry flags, not on the list view.
 */
package com.valsania.scannav;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;

class ChartLibItemClickListener implements android.widget.AdapterView.OnItemClickListener {
  final ChartLibDialog dialog;
  
  ChartLibItemClickListener(ChartLibDialog dialog) {
    this.dialog = dialog;
  }
  
  @Override
  public void onItemClick(AdapterView parent, View view, int pos, long id) {
    boolean isChecked = ((CheckedTextView) view).isChecked();
    ChartLibEntry entry = (ChartLibEntry) dialog.listView.getItemAtPosition(pos);
    entry.setChecked(isChecked);
    Log.i("DialChartLibs", "onItemClick: " + pos + ": " + entry.getName() + (isChecked ? " checked" : " unchecked"));
  }
}
