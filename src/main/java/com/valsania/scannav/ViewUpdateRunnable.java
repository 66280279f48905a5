package com.valsania.scannav;

/**
 * Holds a position and scale so that applyViewport can run later, for example from a message
 * queue.
 */
class ViewUpdateRunnable implements Runnable {
	final ScanNavView view;
	final double latitude;
	final double longitude;
	final float scale;
	/**
	 * x is stored as latitude and y as longitude, in that order, for applyViewport.
	 */
	ViewUpdateRunnable(ScanNavView view, double x, double y, float dpscale)
	{
		this.view = view;
		this.latitude = x;
		this.longitude = y;
		this.scale = dpscale;
	}	
	@Override
	public void run()
	{
		view.applyViewport(latitude, longitude, scale);
	}
}
