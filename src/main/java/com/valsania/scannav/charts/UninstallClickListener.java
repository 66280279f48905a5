/*
 * Confirms an uninstall. On the UI thread the pack is marked as downloading and deselected at
 * once. A PackUninstallTask, tied to the adapter's fragment for the list reload, then removes the
 * pack and later clears that flag.
 */
package com.valsania.scannav.charts;

import android.content.DialogInterface;

class UninstallClickListener implements DialogInterface.OnClickListener {
	final ChartPack pack;
	final ChartsAdapter adapter;

	UninstallClickListener(ChartsAdapter adapter, ChartPack pack) {
		this.adapter = adapter;
		this.pack = pack;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		ChartDownloadManager mgr = ChartDownloadManager.getInstance();
		pack.startDownloading();
		pack.setSelected(false);
		new PackUninstallTask(mgr, pack, adapter.fragment).execute();
	}
}
