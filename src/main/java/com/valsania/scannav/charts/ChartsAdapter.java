/*
 * Backs the chart pack list with a ListView adapter and holds the row actions that the fragment's
 * listeners call as static helpers taking the adapter and a row position. The constructor copies
 * the packs from the download manager's registry, restarting the download first when that registry
 * is missing or empty. items and visibleItems start as the same list, and every position given to
 * a helper indexes visibleItems. Each helper does nothing, or returns false, when the position is
 * negative.
 */
package com.valsania.scannav.charts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valsania.scannav.R;
import com.valsania.scannav.ScanNavActivity;
import com.valsania.scannav.widgets.CheckableFrameLayout;

import java.util.ArrayList;

class ChartsAdapter extends BaseAdapter
{

	final ChartsListFragment fragment;

	public ChartsAdapter(ChartsListFragment frag) {
		fragment = frag;
		ChartPackRegistry packManager = null;
		items = null;
		visibleItems = null;
		this.selectedPosition = -1;
		ChartDownloadManager downloads = ChartDownloadManager.getInstance();
		if (downloads != null) {
			// packs is read again after restartDownload, so any registry the restart sets up is
			// the one copied. With no download manager the list stays empty.
			packManager = downloads.packs;
			if (packManager == null || packManager.getPackCount() <= 0) {
				downloads.restartDownload();
			}
			packManager = downloads.packs;
		}
		// The packs are copied into a new list, so later registry changes reach the rows only
		// through reloadList replacing items and visibleItems.
		ArrayList<ChartPack> tmplist = new ArrayList<ChartPack>();
		if (packManager != null) {
			packManager.copyPacksInto(tmplist);
		}
		this.items = tmplist;
		this.visibleItems = tmplist;
	}

	ArrayList items = null;
	ArrayList visibleItems = null;
	/**
	 * -1 means no row is selected.
	 */
	int selectedPosition;

	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row wraps the inflated layout in a CheckableFrameLayout with black as its checked
		// color and keeps a holder in its tag. A recycled row reuses that holder and rebinds it to
		// the new position.
		if (convertView == null) {
			Activity activity = fragment.getActivity();
			LayoutInflater inflater = activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.lv_row_chart, parent, false);
			CheckableFrameLayout checkable = new CheckableFrameLayout(fragment.getActivity());
			checkable.setCheckedColor(Color.BLACK);
			checkable.addView(convertView);
			convertView = checkable;
			ChartListHolder holder = new ChartListHolder(this, convertView, position);
			convertView.setTag(holder);
		}
		else
		{
			ChartListHolder holder = (ChartListHolder) convertView.getTag();
			holder.bind(position);
		}
		
		return convertView;
	}

	public int getCount() {
		return this.visibleItems.size();
	}

	public Object getItem(int position) {
		return visibleItems.get(position);
	}

	/**
	 * The position doubles as the id, so an id names a different pack once the list is rebuilt.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Only opens the confirmation dialog and always returns false. The positive button hands the
	 * pack to UninstallClickListener.
	 */
	static boolean confirmUninstall(ChartsAdapter adapter, int position) {
		if (position >= 0) {
			ChartPack pack = (ChartPack) adapter.visibleItems.get(position);
			if (pack != null) {
				String message = String.format(adapter.fragment.getString(R.string.confirm_uninstall),
							pack.getId() + " - " + pack.getTitle());
				Context context = adapter.fragment.getContext();
				AlertDialog.Builder dialog = new AlertDialog.Builder(context)//
						.setTitle(adapter.fragment.getString(R.string.title_uninstall) + " "
									+ pack.getId())//
						.setMessage(message)//
						.setPositiveButton(R.string.ok_button, //
									new UninstallClickListener(adapter, pack))//
						.setNegativeButton(R.string.cancel_button, //
									new DismissListener(adapter));//
				dialog.show();
				return false;
			}
			return false;
		}
		return false;
	}

	static void showDetails(ChartsAdapter adapter, int position) {
		if (position >= 0) {
			ChartPack pack = (ChartPack) adapter.visibleItems.get(position);
			if (pack != null) {
				ChartsListFragment.showErrors(adapter.fragment, pack);
			}
		}
	}

	static boolean installPack(ChartsAdapter adapter, int position) {
		if (position >= 0) {
			PackInfo item = (PackInfo) adapter.visibleItems.get(position);
			// An unavailable pack gets the obsolete-pack message, titled with its id, and no
			// download is started.
			if (!item.isAvailable()) {
				String message = adapter.fragment.getString(R.string.err_packobsolete);
				adapter.fragment.showMessage(message, item.getId());
				return false;
			}
			ScanNavActivity.addChartLibraryStatic(item.getId());
			ChartDownloadManager manager = ChartDownloadManager.getInstance();
			if (manager != null) {
				// The row is reset, marked selected and redrawn before DownloadTask starts, so it
				// shows its new state at once. True is returned only when a download manager
				// exists.
				item.reset();
				item.setSelected(true);
				adapter.notifyDataSetChanged();
				String packid = item.getId();
				new DownloadTask(manager, packid).execute();
				return true;
			}
			return false;
		}
		return false;
	}

	static void cancelDownload(ChartsAdapter adapter, int position) {
		if (position >= 0) {
			PackInfo item = (PackInfo) adapter.visibleItems.get(position);
			ChartDownloadManager manager = ChartDownloadManager.getInstance();
			if (manager == null) return;
			try
			{
				// Only a ChartPack can be cast here. Any other PackInfo is logged, and the cancel
				// still goes ahead.
				ChartPack pack = (ChartPack) item;
				pack.startDownloading();
			}
			catch(ClassCastException e)
			{
				Log.e("download", String.format("CancelPackDownload(%s):logpack Internal error, expected SnMapPack type",item.getId()),e);
			}
			// The row is deselected and handed to PackCancelTask as a one-element array.
			item.setSelected(false);
			new PackCancelTask(manager).execute(new PackInfo[] { item });
		}
	}
}
