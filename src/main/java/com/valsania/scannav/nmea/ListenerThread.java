/*
 * Runs a background network listener: it resolves the owner's host name if needed, enables the
 * owner's test location provider, runs the subclass's listen loop, then disables the provider once
 * the loop returns. Subclasses supply listen and stopListening; connection settings live on the
 * shared NmeaReceiver, and the resolved address is written back to it.
 */
package com.valsania.scannav.nmea;

import android.util.Log;

import com.valsania.scannav.ScanNavActivity;

import java.net.InetAddress;
import java.net.UnknownHostException;

abstract class ListenerThread extends Thread
{
    final NmeaReceiver owner;
    
    protected abstract void listen();
    protected abstract void stopListening();
    
    ListenerThread(NmeaReceiver owner, Marker marker)
    {
        this.owner = owner;
    }
        
    @Override
	public void run()
    {
    	// Each start method on the receiver clears the address first, so this lookup runs once per
    	// thread; with no host name, as in UDP server mode, nothing is looked up.
    	if( owner.address == null && owner.hostName != null )
    	{
	    	try
			{
				owner.address = InetAddress.getByName(owner.hostName);
			}
			catch( UnknownHostException e )
			{
				Log.e( "Wifi Listener", "UnknownHostException", e );
				ScanNavActivity.showToast( "Impossible d'obtenir l'adresse IP du serveur" + "\n" + e.toString() );
			}
			catch( Exception e )
			{
				Log.e( "Wifi Listener", "Exception", e );
				ScanNavActivity.showToast( "Erreur interne lors de l'obtention de l'adresse IP du serveur" + "\n" + e.toString() );
			}
    	}

    	// A failed lookup still reaches this point, so listen runs with a null address; an
    	// exception while enabling the provider skips listen entirely.
    	try
	    	{
        	// Enable the test provider while listening
        	if( owner.locationManager != null )
				owner.locationManager.setTestProviderEnabled( owner.providerName, true );

        	// Enter the main listening loop
        	listen();

        	// After listening is complete, disable the test provider
        	if( owner.locationManager != null )
        		owner.locationManager.setTestProviderEnabled( owner.providerName, false );
	    	}
	    	catch( Exception e )
	    	{
	    		// Error when enabling the test provider, possibly because mock locations are not allowed
	        	ScanNavActivity.showTitledMessage(
	        			"Impossible d'activer le provider " + owner.providerName + ": " + e.toString() + "\n" +
	        		"V\u00E9rifiez que vous avez activ\u00E9 l'option \"Positions fictives\" dans les param\u00E8tres d'Android",
	    			owner.providerName );
	    	}
    }
}
