package com.valsania.scannav.nmea;

import android.location.LocationListener;
import android.location.LocationManager;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Owns at most one listener thread. Each start method stops the previous thread first.
 */
public class NmeaReceiver
{
	static HashMap<String, NmeaReceiver> instances;

	private ListenerThread listenerThread = null;
	
	// Where do we send the fix updates to
	LocationManager locationManager = null;
	final String providerName;
    /**
     * Shared with the parser's UI dispatch. Changes are made while synchronized on the set.
     */
    HashSet<LocationListener> listeners = new HashSet<LocationListener>();
	
	// The destination for receiving NMEA data
    int port = 3555;
    InetAddress address = null;
    String hostName = null;
	
	/**
	 * A null provider name defaults to "NMEA".
	 */
	public NmeaReceiver(String providerName)
	{
		if (providerName == null)
			this.providerName = "NMEA";
		else
			this.providerName = providerName;
	}
	
	/*
	 * Public entry points
	 */
	public void startTcp(int port, String hostName)
	{
		// Cancel any existing thread
		stopListening();
		
		// Create a new thread with the requested parameters
		this.port = port;
		// Cleared so that the new thread resolves hostName again.
		this.address = null;
		this.hostName = hostName;
		listenerThread = new TcpListener( this, null );
		listenerThread.start();
	}
	
	public void startUdp(int port)
    {
		// Cancel any existing thread
		stopListening();
		
		// Create a new thread with the requested parameters
		this.port = port;
		this.address = null;
		this.hostName = null;
		listenerThread = new UdpListener( this, null );
		listenerThread.start();
    }
	
	public void startUdpClient(int port, String hostName)
    {
		// Cancel any existing thread
		stopListening();
		
		// Create a new thread with the requested parameters
		this.port = port;
		this.address = null;
		this.hostName = hostName;
		listenerThread = new UdpListener( this, null );
		listenerThread.start();
    }
	
	public void stopListening()
    {
    	if(listenerThread != null)
    	{
            // Does not wait for the thread to end, so the old thread may still be closing when a
            // new one starts.
            if(listenerThread.isAlive())
            	listenerThread.stopListening();
            
    		listenerThread = null;
    	}
    }
	
	/*
	 * Accessors
	 */
    public void removeListener(LocationListener listener)
    {
    	synchronized(listeners)
    	{
   			listeners.remove(listener);
   		}
    }
    
    public void addListener(LocationListener listener)
    {
    	synchronized(listeners)
		{
    		listeners.add(listener);
		}
    }
}
