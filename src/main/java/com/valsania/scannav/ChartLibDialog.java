/*
 * Shows a multi-choice list of a folder's subdirectories and, when OK is pressed, saves the
 * checked names to the "pref_chartliblist" string set. The constructor builds one ChartLibEntry
 * per subdirectory, checking it when its name is already in the saved set. It then sorts the
 * entries by name and binds them to the list view. ChartLibItemClickListener keeps each entry's
 * flag in step with taps, and saveChanges reads those flags back; Cancel only closes the dialog.
 */
package com.valsania.scannav;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ChartLibDialog extends AlertDialog implements android.content.DialogInterface.OnClickListener {
  ListView listView = null;
  ArrayAdapter adapter = null;
  ChartLibEntry[] entries = null;
  /**
   * Used when the constructor gets a null folder; listFiles returns null for a path that is not a
   * directory, and that leaves the list empty.
   */
  String folder = "xxx";

  public ChartLibDialog(Context context, String folder) {
    super(context);
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View v = inflater.inflate(R.layout.dialsimplechecklist, null);
    setView(v);
    if (folder != null) {
      this.folder = folder;
    }
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ScanNavActivity.getAppContext());
    Set<String> prefList = prefs.getStringSet("pref_chartliblist", null);
    File dir = new File(this.folder);
    FileFilter filter = new DirectoryFilter(this);
    File[] files = dir.listFiles(filter);
    if (files != null) {
      entries = new ChartLibEntry[files.length];
      for (int i = 0; i < files.length; ++i) {
        File f = files[i];
        String name = f.getName();
        // A null saved set, meaning nothing was ever saved, leaves every entry unchecked.
        boolean checked = prefList != null && prefList.contains(name);
        ChartLibEntry e = new ChartLibEntry(this, name, checked);
        entries[i] = e;
      }
      Arrays.sort(entries, new ChartLibNameComparator(ChartLibDialog.this));
    } else {
      entries = new ChartLibEntry[0];
    }
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
    setTitle(R.string.pref_chartlib_title);
    listView = (ListView) v.findViewById(R.id.listlayers);
    adapter = new ArrayAdapter(context, android.R.layout.simple_list_item_checked, entries);
    listView.setAdapter(adapter);
    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    listView.setOnItemClickListener(new ChartLibItemClickListener(this));
    setButton(AlertDialog.BUTTON_POSITIVE, context.getText(R.string.ok_button), this);
    setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(R.string.cancel_button), this);
    setCanceledOnTouchOutside(false);
    // The row check marks are set from the entries' flags here, because the adapter only supplies
    // each row's text, taken from toString.
    for (int i = 0; i < entries.length; ++i) {
      listView.setItemChecked(i, entries[i].isChecked());
    }
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * The set is built from scratch, so saved names whose directory is no longer listed are dropped.
   * Entries with empty names are stored under the noname text that getName returns.
   */
  void saveChanges() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ScanNavActivity.getAppContext());
    Set<String> previous = prefs.getStringSet("pref_chartliblist", null);
    Log.i("DialChartLibs", "validateChanges (prev): " + previous);
    Set<String> selection = new HashSet<String>();
    for (int i = 0; i < entries.length; ++i) {
      if (entries[i].isChecked()) {
        selection.add(entries[i].getName());
      }
    }
    Log.i("DialChartLibs", "validateChanges (New): " + selection);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putStringSet("pref_chartliblist", selection);
    MLPreferences.applyEditor(editor);
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    if (which == DialogInterface.BUTTON_POSITIVE) {
      saveChanges();
    }
  }
}
