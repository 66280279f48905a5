package com.valsania.scannav.charts;

import android.content.DialogInterface;

class UninstallClickListener implements DialogInterface.OnClickListener {
	final ChartPack task;
	final ChartsAdapter host;

	UninstallClickListener(ChartsAdapter host, ChartPack task) {
		this.host = host;
		this.task = task;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		ChartDownloadManager mgr = ChartDownloadManager.getInstance();
		ChartPack task = this.task;
		ChartsListFragment fragment = host.fragment;// ChartsListFragment
		task.startDownloading();
		task.setSelected(false);
		new PackUninstallTask(mgr, task, fragment).execute();
	}
}
