/*
 * Averages angles in degrees by summing their unit-vector cosines and sines as samples enter and
 * leave the window, so values on either side of 0 average correctly.
 */
package com.valsania.scannav.geo;

public class CircularRunningAverage extends RunningAverage
{
	double sumCos = 0, sumSin = 0;
	
	public CircularRunningAverage(String prefix) {
		super(prefix);
	}

	@Override
	void onAdd(int index) {
		double value = samples[index].value;
		value = value / (180/Math.PI);
		double cosAngle = Math.cos(value);
		double sinAngle = Math.sin(value);
		sumCos += cosAngle;
		sumSin += sinAngle;
	}

	@Override
	void onRemove(int index) {
	
		double value = samples[index].value;
		value = value / (180/Math.PI);
		double cosAngle = Math.cos(value);
		double sinAngle = Math.sin(value);
				
		sumCos -= cosAngle;
		sumSin -= sinAngle;
	}
	
	@Override
	public double average() {
		double avg = 90.0d;
		if (sumCos != 0) {
			// Example: samples 350 and 10 give sumSin near 0 and a positive sumCos, so the average
			// is 0, not 180.
			avg = Math.atan(sumSin/sumCos) * (180/Math.PI);
		} else if (sumSin < 0)
			avg = -90;
			
		if (sumCos < 0) {
			avg = avg + 180;			
		}
		return avg;
	}

	
	
}
