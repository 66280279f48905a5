/*
 * Forwards the phone's GPS NMEA sentences to a network talker. Each start method stops any
 * previous session, registers for NMEA messages and GPS updates, and starts a TCP or UDP talker
 * only when GPS is reported enabled. onNmeaMessage puts every sentence into the current talker's
 * queue. stop unregisters both listeners and asks the talker to shut down, and close() and
 * finalize() call stop().
 */
package com.valsania.scannav.nmea;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valsania.scannav.R;
import com.valsania.scannav.ScanNavActivity;

import java.io.Closeable;
import java.util.HashMap;

public class WifiNmeaTalker implements Closeable, OnNmeaMessageListener, LocationListener {
    static final String TAG = "WifiNmeaTalker";
    static HashMap<String, WifiNmeaTalker> registry;
    private LocationManager locationManager = null;
    /**
     * True between a start that launched a talker and the next stop(); it only drives the stop
     * toast and isRunning().
     */
    private boolean running = false;
    private Stoppable talker = null;

    public WifiNmeaTalker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static void log(String message) {
        ScanNavActivity.showToast("WifiNmeaTalker: " + message);
    }

    /**
     * Returns false when the NMEA listener cannot be added or the GPS provider is disabled, and
     * both cases show the activation prompt; if requestLocationUpdates throws, status keeps the
     * true from addNmeaListener.
     */
    private boolean startGps(String message) {
        // The main-looper Handler makes onNmeaMessage run on the main thread, which then only
        // queues the sentence for the talker thread.
        boolean status = locationManager.addNmeaListener(this, new Handler(Looper.getMainLooper()));
        if (status) {
            try {
                // Zero minimum time and distance ask for every GPS fix; the location callbacks
                // below do nothing with them.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                status = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                message = String.format("\nGPS Location activated : %s", (status ? "TRUE" : "FALSE"));
            } catch (Exception e) {
                Log.e(WifiNmeaTalker.TAG, "GPS Location threw Exception", e);
                message = String.format("\nGPS Location threw Exception %s", e.toString());
            }
        }
        if (!status) {
            ScanNavActivity.showMessageById(R.string.msg_activategps, R.string.title_activategps);
        }
        return status;
    }

    public boolean startTcp(int port, String host) {
        // Stopping first shuts down any previous talker and drops the old listener registrations
        // before new ones are made.
        stop();
        boolean gpsstatus = startGps("");
        if (gpsstatus) {
            talker = new TcpNmeaTalker(this, port, host);
            ((TcpNmeaTalker) talker).start();

            running = true;
            log("\nTCP NmeaTalker started on port " + port + " IP " + host);
        }
        return gpsstatus;
    }

    @Override
    public void close() {
        stop();
    }

    public boolean startUdp(int port) {
        stop();
        boolean gpsstatus = startGps("");
        if (gpsstatus) {
            talker = new UdpNmeaTalker(this, port);
            ((UdpNmeaTalker) talker).start();

            running = true;
            log("\nUDP NmeaTalker started on port " + port);
        }
        return gpsstatus;
    }

    public boolean startUdpTo(int port, String host) {
        stop();
        boolean gpsstatus = startGps("");
        if (gpsstatus) {
            talker = new UdpNmeaTalker(this, port, host);
            ((UdpNmeaTalker) talker).start();

            running = true;
            log("\nUDP NmeaTalker started on port " + port + " IP " + host);
        }
        return gpsstatus;
    }

    // LocationListener follows

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onNmeaMessage(String nmea, long timestamp) {
        // The field is read once, so the null check and the call use the same talker.
        Stoppable current = talker;
        if (current != null) ((NmeaTalker) current).enqueue(nmea);
    }

    public void stop() {

        locationManager.removeUpdates(this);
        locationManager.removeNmeaListener(this);

        if (running) {
            running = false;
            log("WifiNmeaTalker stopped");
        }
        // shutdown() only signals the thread, so stop returns without waiting for the socket to
        // close.
        if (talker != null) talker.shutdown();
        talker = null;
    }

    @Override
    protected void finalize() throws Throwable {
        stop();
        super.finalize();
    }

    public boolean isRunning() {
        return running;
    }

}
