/*
 * Keeps one WifiNmeaTalker per port name in a static map on WifiNmeaTalker, created on first use,
 * and checks or stops all of them together.
 */
package com.valsania.scannav.nmea;

import android.content.Context;

import java.util.HashMap;

public class NmeaSourceRegistry
{
	public static WifiNmeaTalker get(Context context, String portName)
	{
		if( WifiNmeaTalker.registry == null )
			WifiNmeaTalker.registry = new HashMap<String, WifiNmeaTalker>();
		WifiNmeaTalker nmeaTalker = WifiNmeaTalker.registry.get(portName);
		// The context only matters on the first request for a name; later calls return the stored
		// talker.
		if( nmeaTalker == null )
		{
			nmeaTalker = new WifiNmeaTalker( context );
			WifiNmeaTalker.registry.put(portName, nmeaTalker );
		}
		
		return( nmeaTalker );
	}
	
	public static boolean isAnyActive()
	{
		if( WifiNmeaTalker.registry == null )
			return( false );
		
		for( WifiNmeaTalker nmeaTalker : WifiNmeaTalker.registry.values() )
		{
			if( nmeaTalker.isRunning() == true )
				return( true );	// Found one, we are done
		}
		
		return( false );	// Not found any
	}

	public static void stopAll()
	{
		if( WifiNmeaTalker.registry == null )
			return;
		
		// Stopped talkers stay in the map and are returned again by get.
		for( WifiNmeaTalker nmeaTalker : WifiNmeaTalker.registry.values() )
			nmeaTalker.stop();
	}
}
