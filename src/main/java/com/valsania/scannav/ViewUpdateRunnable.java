package com.valsania.scannav;

/**
 * Holds a position and scale so that applyViewport can run later, for example from a message
 * queue.
 */
class ViewUpdateRunnable implements Runnable {
	final ScanNavView view;
	final double x;
	final double y;
	final float scale;
	/**
	 * x and y are projected coordinates, in the order applyViewport takes them.
	 */
	ViewUpdateRunnable(ScanNavView view, double x, double y, float scale)
	{
		this.view = view;
		this.x = x;
		this.y = y;
		this.scale = scale;
	}	
	@Override
	public void run()
	{
		view.applyViewport(x, y, scale);
	}
}
