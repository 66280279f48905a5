/*
 * Captures a path now and adds it as a chart directory later, turning the CharSequence into a
 * String only when the runnable runs.
 */
package com.valsania.scannav;

/**
 * Adds the path as a chart directory through the shared ScanNavActivity instance.
 */
final class AddChartDirectoryRunnable implements Runnable
{
	final CharSequence path;

	AddChartDirectoryRunnable(CharSequence path)
	{
		this.path = path;
	}

	@Override
	public void run()
	{
		ScanNavActivity.instance.addChartDirectory(this.path.toString());
	}
}
