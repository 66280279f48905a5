package com.valsania.scannav;

/**
 * Adds the text as a chart directory through the shared ScanNavActivity instance.
 */
final class ShowTextRunnable implements Runnable
{
	final CharSequence s;

	ShowTextRunnable(CharSequence s)
	{
		this.s = s;
	}

	@Override
	public void run()
	{
		ScanNavActivity.instance.addChartDirectory(this.s.toString());
	}
}
