/*
 * Shows the chart packs in a list and connects them to menus, downloads and installer results.
 * onCreateView builds the ChartsAdapter and registers the fragment with the pack registry.
 * onActivityCreated adds it to the download manager's listeners and registers the installer result
 * receiver, and onDestroy undoes all three. onResume and onPause attach and detach the shared
 * progress container. reloadList rebuilds the adapter's items from the registry plus pack folders
 * found on disk.
 */
package com.valsania.scannav.charts;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;

import app.text.Strings;

import com.valsania.scannav.MLPreferences;
import com.valsania.scannav.R;
import com.valsania.scannav.ScanNavActivity;
import com.valsania.scannav.widgets.FileDialog;
import com.valsania.scannav.widgets.ProgressContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ChartsListFragment extends Fragment
	implements ChartsListener,View.OnClickListener, DownloadListener
	{
	/**
	 * The handler and receiver are made once per instance, before any view exists, so the
	 * lifecycle methods register and unregister the same objects.
	 */
	public ChartsListFragment() {
		handler = new ChartsHandler(this, Looper.getMainLooper());
		resultReceiver = new ChartInstallReceiver(this);
	}

	@Override
	public void onSaveInstanceState(Bundle savedObj) {
	}

	/**
	 * The dialog is run through runOnUiThread, so callers on any thread can use this. It does
	 * nothing once the fragment has no activity.
	 */
	void showMessage(String msg, CharSequence title) {
		Activity activity = getActivity();
		if (activity == null)
			return;
		activity.runOnUiThread(new ShowDialogRunnable(this, activity, title, msg));
	}

	/**
	 * Builds one message that lists each failed chart by file name with a description, then shows
	 * it titled with the pack id. A description joins the download error text and reason, used
	 * when status is 16, with the error's localized message on a new tabbed line when both are
	 * present. With neither, it reads unknown error. A pack with no failed charts shows nothing.
	 */
	static void showErrors(ChartsListFragment fragment, ChartPack pack) {
		
		StringBuilder msg = new StringBuilder();
		LinkedHashMap failedMap = pack.getFailedCharts();
		if (failedMap != null && !failedMap.isEmpty()) {
			msg.append(String.format(fragment.getString(R.string.error_failedcharts),
					failedMap.size())
					+ "\n\n");
			Set<Map.Entry<String, ChartEntry>> entries = failedMap
					.entrySet();
			for (Map.Entry<String, ChartEntry> e : entries) {
				String name = e.getKey();
				ChartEntry c = e.getValue();
				String desc = "";
				if (c.status == 16) {
					String errStatus = fragment.getString(R.string.err_download);
					desc = errStatus + ": " + c.reason;
				}
				if (c.error != null) {
					if (!desc.isEmpty()) {
						desc += "\n\t";
					}
					desc += c.error.getLocalizedMessage();
				}
				if (desc.isEmpty()) {
					desc = "unknown error";
				}
				// The map key is replaced by the last path element of fileName, so
				// /sdcard/charts/A/x.kap is listed as x.kap.
				File f = new File(c.fileName);
				name = f.getName();
				msg.append(name + ": " + desc + "\n\n");
			}
			String title = fragment.getString(R.string.installerrors) + ": "
					+ pack.getId();
			fragment.showMessage(msg.toString(), title);
		}
	}

	/**
	 * Builds the order URL from UPDATE_ plus the pack id. It then appends version and build from
	 * the package info, the locale language, and the stored lic_codeproduit code, each only when
	 * available. For pack X1, version 2.0, build 7 and language fr, with no code stored, the URL
	 * ends in order_UPDATE_X1?version=2.0&build=7&LNG=fr.
	 */
	static void openUpdateOrderPage(ChartsListFragment fragment, String packId) {
		String product = Strings.concat("UPDATE_", packId);
		Context context = fragment.getContext();
		StringBuilder url = new StringBuilder(Strings.concat3("https://www.chartapp.example/order_", product, "?"));
		try {
			String packageName = context.getPackageName();
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			int versionCode = info.versionCode;
			url.append(String.format("version=%s&build=%d", info.versionName, versionCode));
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("about", "Unable to get version code.", e);
		}
		String language = fragment.getResources().getConfiguration().locale.getLanguage();
		if (!language.isEmpty()) {
			url.append("&LNG=" + language);
		}
		String cp = PreferenceManager.getDefaultSharedPreferences(context).getString("lic_codeproduit", "");
		if (!cp.isEmpty()) {
			url.append("&CP=" + cp);
		}
		Uri uri = Uri.parse(url.toString());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);
		try {
			String message = "Launching web url " + uri;
			fragment.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			fragment.showMessage(Strings.startBuilder("Unable to open Web page.\n").append(ex.toString()).toString(), "Error");
		}
	}

	ChartsAdapter adapter = null;

	ListView listView = null;
	/**
	 * Wait frame shown while the download manager is active. It may be null when the layout lacks
	 * it.
	 */
	private View pleaseWaitFrame=null;
	/**
	 * Parent and layout params used to attach the shared ProgressContainer in onResume.
	 */
	private ViewGroup progressParent=null;
	private LinearLayout.LayoutParams progressLayoutParams=null;
	int lastPosition = -1;
	/**
	 * Rebuilds items from three sources in order: the registry packs, then each entry
	 * DirectoryFilter accepts in the charts folder whose name is not already a pack id, loaded as
	 * a custom pack, then a root pack. Every pack then refreshes its file count against the charts
	 * folder. visibleItems is pointed at the new list before the rows are redrawn.
	 */
	public void reloadList() {
		ChartsAdapter listAdapter = adapter;
		ChartPackRegistry registry = ChartPackRegistry.getInstance();
		ArrayList list = new ArrayList();
		if (registry != null) {
			registry.copyPacksInto(list);
		}
		// The wait frame is hidden as soon as the registry has at least one pack.
		if (!list.isEmpty() && listAdapter.fragment.pleaseWaitFrame != null) {
			listAdapter.fragment.pleaseWaitFrame.setVisibility(View.GONE);
		}
		listAdapter.items = list;
		File chartsDir = new File(MLPreferences.getDefaultChartsDir());
		if (chartsDir.isDirectory()) {
			File[] files = chartsDir.listFiles(new DirectoryFilter(listAdapter));
			// The id set lets the disk scan skip entries named after a registry pack, so that pack
			// is not added a second time.
			HashSet ids = new HashSet();
			for (PackInfo item : (ArrayList<PackInfo>) listAdapter.items) {
				ids.add(item.getId());
			}
			ChartPackRegistry packRegistry = ChartPackRegistry.getInstance();
			for (File file : files) {
				if (!ids.contains(file.getName())) {
					ChartPack pack = new ChartPack(packRegistry);
					pack.loadCustom(file, null);
					listAdapter.items.add(pack);
				}
			}
			String rootTitle = listAdapter.fragment.getString(R.string.dialinstall_root);
			// Charts lying directly in the charts folder form their own pack
			ChartPack rootPack = new ChartPack(packRegistry);
			rootPack.loadCustom(chartsDir, rootTitle);
			// A charts folder with no loose charts adds no root pack.
			if (rootPack.getChartCount() > 0) {
				rootPack.setId("");
				listAdapter.items.add(rootPack);
			}
		}
		File rootDir = new File(MLPreferences.getDefaultChartsDir());
		for (PackInfo item : (ArrayList<PackInfo>) listAdapter.items) {
			// The cast expects every item to be a ChartPack.
			ChartPack pack = (ChartPack) item;
			if (pack != null) {
				pack.refreshFileCount(rootDir);
			}
		}
		listAdapter.visibleItems = listAdapter.items;
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Handle item selection
		return handleMenuItem(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		ScanNavActivity.setForegroundActivity(getActivity());
        // Request code 1 is the file browse started by action_instexistingcharts. RESULT_PATH
        // holds the chosen file; a cancelled browse may bring no data.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
        	String localPath = data.getStringExtra("RESULT_PATH");
        	System.out.println("Browsed... " + localPath);
        	if (localPath != null)
        	{
        		// The chosen file's parent folder is stored as pref_lastinstallsource, which
        		// action_instexistingcharts uses as the next start path. The file is then handed
        		// to ChartInstallDialog.
        		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        		SharedPreferences.Editor prefedit = preferences.edit();
				File f = new File(localPath);
				String parentdir = f.getParent();
				prefedit.putString("pref_lastinstallsource", parentdir);
				MLPreferences.applyEditor(prefedit);
				ChartInstallDialog dialog = new ChartInstallDialog(getActivity(), localPath);
				dialog.show();
        	}
        }
	}


	/**
	 * Returns true for each handled item and false otherwise, so onContextItemSelected reports
	 * unknown items as not consumed.
	 */
	public boolean handleMenuItem(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_dlreconnect:
			ChartDownloadManager manager = ChartDownloadManager.getInstance();
			manager.syncDownloads();
			return true;
		case R.id.action_showdownloadlist:
			manager = ChartDownloadManager.getInstance();
			if (manager != null)
			{
				Context context = ScanNavActivity.getCurrentActivity();
				Intent intent = new Intent(context,DownloadListActivity.class);
				context.startActivity(intent);
			}
			return true;
		case R.id.action_instexistingcharts:
			Context context = getContext();
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// The browse starts in the last install folder, or the public Downloads folder the
			// first time. It shows only zip and exe files with folder selection off, and the
			// result returns to onActivityResult under request code 1.
			String dir = preferences.getString("pref_lastinstallsource", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
			Intent intent = new Intent(context, FileDialog.class);
			intent.putExtra("TITLE", getString(R.string.dialinstall_source));
			intent.putExtra("START_PATH", dir);
			intent.putExtra("SELECTION_MODE", 1);
			intent.putExtra("INCLUDE_DOWNLOADS", true);
			// can user select directories or not
			intent.putExtra("CAN_SELECT_DIR", false);
			intent.putExtra("FORMAT_FILTER", new String[] { "zip", "exe" });
			startActivityForResult(intent, 1);
			return true;
		case R.id.action_orderpacks:
			context = getContext();
			// For language de and stored code 123, the URL ends in l=de&CP=123. With no code
			// stored, the CP part is left out.
			String url = Strings.concat("https://www.chartapp.example/link.php?u=PackRaster.php&v=compagnon&l=", getResources().getConfiguration().locale.getLanguage());
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
			String cp = preferences.getString("lic_codeproduit", "");
			String load = cp.isEmpty() ? url : Strings.concat3(url, "&CP=", cp);
			Uri uri = Uri.parse(load);
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(uri);
			try {
				String message = "Launching web url " + uri;
				startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				this.showMessage(Strings.startBuilder("Unable to open Web page.\n").append( ex.toString()).toString(), "Error");
			}
			return true;
		case R.id.action_refresh:
			// Refresh restarts the download manager's download instead of only reloading the list.
			manager = ChartDownloadManager.getInstance();
			manager.restartDownload();
			return true;
		default:
			return false;
		}
	}
	/**
	 * Sets the checked state of every row between anchor and position inclusive, in either order.
	 * For example, (5, 2) sets rows 2, 3, 4 and 5.
	 */
	void setCheckedRange(int anchor, int position, boolean checked) {
		int from,to;
		if (anchor > position)
		{
			from = position;
			to = anchor;
		}
		else
		{
			from = anchor;
			to = position;
		}
		while (from <= to)
		{
			listView.setItemChecked(from, checked);
			from++;
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
										 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.listcharts_layout, container, false);
		View viewdownload = rootView.findViewById(R.id.pleasewaitframe);
		pleaseWaitFrame = viewdownload;
		if (viewdownload != null)
		{

			// The wait frame starts hidden, and updateView shows it while the download manager is
			// active.
			viewdownload.setVisibility(View.GONE);
		}
		progressParent=(ViewGroup)rootView.findViewById(R.id.progressparent);
		progressLayoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		listView = (ListView)rootView.findViewById(R.id.listView01);
		getActivity();
		// The adapter always exists after this. Item listeners and the registry listener are set
		// only when the layout has the list view.
		adapter = new ChartsAdapter(this);
		if (listView != null)
		{
			listView.setAdapter(adapter);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			ChartItemClickListener listener = new ChartItemClickListener(this);
			listView.setOnItemClickListener(listener);
			listView.setOnItemLongClickListener(listener);
			ChartPackRegistry packManager = ChartPackRegistry.getInstance();
			if (packManager != null)
			{
				packManager.setListener(this);
			}
			
		}
		return rootView;
	}

	private Handler handler=null;
	private BroadcastReceiver resultReceiver=null;


	
	@Override
	public void onDestroy()
	{
		// Teardown runs in the reverse direction of setup: progress container, registry listener,
		// download manager listener, then the receiver.
		ProgressContainer progress=ProgressContainer.getInstance();
		progress.detachFrom(progressParent);
		ChartPackRegistry packManager = ChartPackRegistry.getInstance();
		if (packManager != null)
		{
			packManager.removeListener(this);
		}
		
		ChartDownloadManager manager = ChartDownloadManager.getOrCreateInstance(false);
		if (manager != null)
		{
			manager.removeListener(this);
		}
		// unregisterReceiver throws if the receiver is not registered, for example when
		// onActivityCreated never ran. The exception is logged and not rethrown.
		try {
			getActivity().unregisterReceiver(resultReceiver);
		}
		catch(Exception e)
		{
			Log.e("ChartslistFragment", "Exception while unregistering broadcast in onDestroy...",e);
		}
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		// The shared ProgressContainer leaves this layout in onPause and returns in onResume, so it
		// is attached only between onResume and onPause.
		ProgressContainer progress=ProgressContainer.getInstance();
		progress.detachFrom(progressParent);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		ProgressContainer progress=ProgressContainer.getInstance();
		progress.attachTo(progressParent,progressLayoutParams);
	}

	@Override
	public void onActivityCreated(Bundle savedObj) {
		super.onActivityCreated(savedObj);
		int[] items = {R.id.list_butmenu,R.id.butcancelrefresh};
		for (int id : items)
		{
			// getView is non-null here because onActivityCreated runs after onCreateView, which
			// always returns its root view.
			View view = getView().findViewById(id);
			if (view != null)
				view.setOnClickListener(this);
		}
		// The listener is added here and removed in onDestroy. If no manager exists at this point,
		// the fragment gets no download changes.
		ChartDownloadManager manager = ChartDownloadManager.getInstance();
		if (manager != null)
			manager.addListener(this);
		// Installer results arrive as broadcasts on this action. The receiver is unregistered in
		// onDestroy.
		getActivity().registerReceiver(resultReceiver,new IntentFilter("com.valsania.scannav.services.chartinstaller.results"));
		
	}

	/**
	 * Redraws the rows and shows the wait frame only while a download manager exists and reports
	 * itself active.
	 */
	static void updateView(ChartsListFragment fragment) {
		fragment.adapter.notifyDataSetChanged();
		View frame = fragment.pleaseWaitFrame;
		if (frame != null)
		{
			ChartDownloadManager manager = ChartDownloadManager.getInstance();
			int visibility = (manager != null && manager.isActive()) ? View.VISIBLE : View.GONE;
			frame.setVisibility(visibility);
		}
	}
	@Override
	public void onDownloadChanged()
	{
		// Only posts message 10 to the handler created with the main looper, so the handling runs
		// on the main thread and not on the caller's.
		handler.obtainMessage(10).sendToTarget();
	}
	@Override
	public void onClick(View v) {
        switch(v.getId())
        {
        // The cancel button cancels the download manager's current download.
        case R.id.butcancelrefresh:
        	ChartDownloadManager manager = ChartDownloadManager.getInstance();
        	manager.cancelDownload();
        	break;
        case R.id.list_butmenu: 
        	// The menu button opens a popup of the same menu resource the context menu uses, and
        	// ChartMenuListener handles the picks.
        	PopupMenu popup = new PopupMenu(getActivity(), v);
        	popup.getMenuInflater().inflate(R.menu.menucharslist, popup.getMenu());
        	popup.setOnMenuItemClickListener(new ChartMenuListener(this));
        	popup.getMenu();
        	popup.show();
        	break;
        }
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) 
	{
        // Only the menu button gets the chart list menu. Any other view falls through to a fixed
        // one-item menu.
        switch(view.getId())
        {
        case R.id.list_butmenu:
        	Activity activity = getActivity();
    		MenuInflater inflater = activity.getMenuInflater();
    		inflater.inflate(R.menu.menucharslist, menu);
    		return;
        }
    		// Set the context menu header
    		menu.setHeaderTitle("Sample menu");
     
    		// Add menu items
    		menu.add(0, 0, 0, "This is the menu Item");
    		return;
	}
}
