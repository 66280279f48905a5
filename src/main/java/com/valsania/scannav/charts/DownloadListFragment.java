/*
 * Shows the system download manager's downloads in a list that a background ProgressThread keeps
 * refreshing. updateList queries all downloads, keeps one DownloadRowInfo per download id in
 * entries across calls, and rebuilds rows from it. onResume starts the thread only if none is
 * running.
 */
package com.valsania.scannav.charts;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valsania.scannav.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Lists the system DownloadManager's downloads. A ProgressThread is started in onResume and
 * interrupted in onDestroy and onPause.
 */
public class DownloadListFragment extends Fragment
{

	DownloadListAdapter adapter;
	private ListView listView = null;

	ProgressThread updateThread = null;

	/**
	 * Keyed by download id. An existing key keeps its insertion place when replaced, so rows stay
	 * in first-seen order across refreshes.
	 */
	LinkedHashMap entries = new LinkedHashMap();
	/**
	 * Null until the first updateList that gets a cursor.
	 */
	DownloadRowInfo[] rows = null;

	/**
	 * This is synchronized on the fragment, as onResume's start block is, so starting and stopping the
	 * thread cannot interleave.
	 */
	private synchronized void stopUpdateThread() {
		if (this.updateThread != null && this.updateThread.isAlive()) {
			this.updateThread.interrupt();
			this.updateThread = null;
		}
	}

	/**
	 * Returns early when there is no context, as when the fragment is not attached, or no
	 * DownloadManager.
	 */
	synchronized void updateList() {
		Context context = this.getContext();
		DownloadManager manager = context == null ? null : (DownloadManager) context
				.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
		if (manager == null) {
			Log.e("DownloadListFragment", "updateList: Null context or DownloadManager!!");
			return;
		}
		DownloadManager.Query myQuery = new DownloadManager.Query();
		Cursor cursor = manager.query(myQuery);
		if (cursor != null) {
			boolean loop = cursor.moveToFirst();
			HashSet<Long> ids = new HashSet<Long>();
			while (loop) {
				DownloadRowInfo info = new DownloadRowInfo(this, cursor);
				// Each row replaces any earlier entry for its id with fresh data and keeps that
				// entry's place.
				ids.add(info.id);
				this.entries.put(info.id, info);
				loop = cursor.moveToNext();
			}
			cursor.close();
			// rows is sized by the ids seen in this query, and each of those ids is in entries, so
			// the loop below fills it exactly. If entries held 1, 2, 3 and the query returns 2, 3,
			// 4, rows becomes 2, 3, 4 and id 1 is deleted.
			rows = new DownloadRowInfo[ids.size()];
			// now cleanup the synchronization table
			ArrayList<Long> del = new ArrayList<Long>();
			int count = 0;
			for (Map.Entry<Long, DownloadRowInfo> e : (Set<Map.Entry<Long, DownloadRowInfo>>) entries
					.entrySet()) {
				Long id = e.getKey();
				if (!ids.contains(id)) {
					del.add(id);
				} else {
					this.rows[count++] = e.getValue();
				}
			}
			for (Long id : del) {
				this.entries.remove(id);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.listdownloads_layout, container, false);
		listView = (ListView) rootView.findViewById(R.id.listView01);
		getActivity();
		adapter = new DownloadListAdapter(this);
		if (listView != null) {
			listView.setAdapter(adapter);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		stopUpdateThread();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		stopUpdateThread();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Create the update thread
		synchronized (this) {
			// A thread still alive is kept, so repeated resumes run at most one thread.
			if (updateThread == null || !updateThread.isAlive()) {
				updateThread = new ProgressThread(this, null);
				updateThread.start();
			}
		}
	}
}
