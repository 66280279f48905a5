/*
 * Keeps a ring buffer of timestamped samples and a running sum, and returns the mean of the
 * samples inside a time window read from shared preferences (default 5000 ms). add evicts from
 * head and writes at tail, calling the onRemove/onAdd hooks so subclasses can keep their own sums
 * in step.
 */
package com.valsania.scannav.geo;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valsania.scannav.ScanNavActivity;

public class RunningAverage {
	double sum = 0;
	TrackSample[] samples = null;
	int capacity = 0, head = 0, tail = 0, count=0;
	int windowMillis = 5000;
	String prefKey;
	
	public RunningAverage(String prefix) {
		if (prefix == null || prefix.length() == 0)
			prefKey = "interpol_time";
		else 
			prefKey = prefix + "_interpol_time";

		resize(20);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ScanNavActivity.getAppContext());
		windowMillis = settings.getInt(prefKey, windowMillis);
	}
		
	public double add(double newValue, long sampleTime) {
		// sampleTime was sent?
		if (sampleTime != 0 && count != 0) {
			// Allow equal times
			// Sanitize times
			// Sometimes GPS samples come in not sequential times
			int checkIndex = tail == 0 ? capacity - 1 : tail - 1;
			// Out-of-order times are raised to the newest stored time, which keeps the buffer in
			// time order with the oldest sample at head.
			if (sampleTime < samples[checkIndex].timeMillis) {
				sampleTime = samples[checkIndex].timeMillis;
			}
		}
		// Example: with a window of 5000 and samples at 1000 and 3000, a new sample at 7000 gives
		// oldestTime 2000, so the sample at 1000 is evicted. A sampleTime of 0 skips time-based
		// eviction, leaving only the capacity limit.
		long oldestTime = sampleTime - windowMillis;
		// Always try not to alloc more capacity than needed
		while (count >= capacity || (sampleTime != 0 && count > 0 && samples[head].timeMillis < oldestTime)) {
			// Old stuff, remove
			sum -= samples[head].value;
			onRemove(head);
			head++;
			if (head >= capacity)
				head = 0;
			count--;
		} 

		if (count >= capacity) {
			resize(capacity + 20);
		}
					
		if (tail >= capacity)
			tail = 0;

		if (samples[tail] == null)
			samples[tail] = new TrackSample();
		samples[tail].timeMillis = sampleTime;
		samples[tail].value = newValue;
		onAdd(tail);
		sum += newValue;
		tail++;
		
		count++;
		return average();
	}

	public double average() {
		// With no samples, count is 0 and the result is NaN.
		return sum / count;
	}
	
	public void resize(int newCapacity) {
		if (samples != null  &&  newCapacity == capacity)
			return;
		TrackSample[] newArray = new TrackSample[newCapacity];
		if (samples != null) {
			int newCount = 0;
			int newIndex = 0;
			while (count > 0) {
				if (count > newCapacity) {
					continue;
				}
				newArray[newIndex++] = samples[head++];
				if (head >= capacity)
					head = 0;
				count--;
				newCount++;
			}		
			samples = newArray;
			count = newCount;
			head = 0;
			tail = count;
		}
		samples = newArray;
		capacity = newCapacity;
	}
	
	void onRemove(int index) {
		
	}
	
	void onAdd(int index) {
		
	}
}
