/*
 * Listens to the orientation sensor and invalidates the nav view when the azimuth moves by 5 or
 * more. The constructor gets the sensor service from the app context and lists all sensors. start
 * registers only once until stop unregisters, and close simply calls stop. Each status message is
 * shown as a toast and also logged.
 */
package com.valsania.scannav;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;

import java.io.Closeable;
import java.util.List;

public class OrientationSensorManager implements Closeable, SensorEventListener {

  SensorManager sensorManager=null;  
  /**
   * Guards start against registering twice; it is set even when no sensor exists, so start does
   * nothing until stop is called.
   */
  boolean listening = false;
  private float currentValue = 0;
  /**
   * Azimuth at the last redraw request; each change is measured from this value.
   */
  private float lastValue = 0;
  
  OrientationSensorManager() {
    sensorManager = (SensorManager)ScanNavActivity.getAppContext().getSystemService(Context.SENSOR_SERVICE);
    
    listSensors();
  }
  
  private void logMessage(String message, boolean writeLog)
  {
    ScanNavActivity.showToast(message);
    if( writeLog )
      Log.d("Sensor", message);
  }
  
  @TargetApi(Build.VERSION_CODES.GINGERBREAD)
  private void listSensors() {
     String ss = "List of Sensors:";
     int minDelay=0;
     List<Sensor> sList;

     sList = sensorManager.getSensorList(Sensor.TYPE_ALL);

     for( Sensor sensor : sList )
      {
         minDelay = sensor.getMinDelay();
         
         ss = ss + String.format("\nSensor %s : vendor=%s, type=%d, resolution=%f , mindelay=%d Power=%f",
                 sensor.getName(), sensor.getVendor(), sensor.getType(), sensor.getResolution(), minDelay, sensor.getPower());
     } 

    logMessage(ss, true);
  }
 
 
 
 public void start() {
   if (!listening) {
     final List<Sensor> sensors =
     sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
     if (sensors.size() > 0) {
       // Sampling period in microseconds
       sensorManager.registerListener(this, sensors.get(0), 1000000);
       logMessage("Start ORIENTATION Sensor", true);
     } else {
       logMessage("No ORIENTATION Sensor", true);
     }
     listening = true;
   }
 }

 public void stop() {
   sensorManager.unregisterListener(this);
   listening = false;
   logMessage("Sensors stopped", true);
   listSensors();
   
 }

 @Override
 public void close() {
     stop();
     
 }
 
@Override
public void onSensorChanged(SensorEvent event) {
    Sensor sensor = event.sensor;
    if( sensor.getType() == Sensor.TYPE_ORIENTATION ) {
       // values[0] is the azimuth in degrees, rounded, e.g. 12.6 becomes 13.
       currentValue = Math.round(event.values[0]);

       // Redraws only after a move of 5 or more from the last redraw: from 10, a reading of 14 is
       // ignored and 15 triggers a redraw. Slow drift builds up against lastValue, not against the
       // previous reading.
       if (Math.abs(currentValue-lastValue)>=5) {
          lastValue=currentValue;
          ScanNavActivity.invalidateNavView();
       }
    }
    
}

@Override
public void onAccuracyChanged(Sensor sensor, int accuracy) {
    
}
  
  
  
  
}
