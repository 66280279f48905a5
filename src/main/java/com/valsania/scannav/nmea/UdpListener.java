package com.valsania.scannav.nmea;

import android.util.Log;

import com.valsania.scannav.ScanNavActivity;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

class UdpListener extends ListenerThread
{
    final NmeaReceiver owner;
	DatagramSocket socket = null;
	
	UdpListener( NmeaReceiver owner, Marker marker )
    {
        super( owner, null );
        this.owner = owner;
    }
	
	private void reportError(Exception ioError)
    {
		Log.i("Wifi Listener", "UDP Listener Aborted");
    	if(socket != null)
		{
    		// Suppressed when stopListening has already cleared the socket.
    		ScanNavActivity.showTitledMessage("Impossible d'ouvrir le port UDP " + owner.port + ", adresse IP: " + owner.address +
    				"\n" + ioError.toString() + "\n\nRefaites un essai en D\u00E9sactivant et r\u00E9activant le suivi GPS, et si le probl\u00E8me persiste, v\u00E9rifiez qu'aucun autre programme utilise ce port UDP",
    			owner.providerName );
		}
    }
    
	@Override
	protected void stopListening()
    {
    	// Closing the socket makes a blocked receive throw. It is nulled first, so reportError
    	// stays silent.
    	interrupt();
    	
    	synchronized(this)
		{
    		DatagramSocket s = socket;
    		socket = null;
    		
    		if(s != null)
    			s.close();
		}
    }

	@Override
	protected void listen()
	{
    	Log.i("Wifi Listener", "Starting UDP Listener");
    	socket = null;
    	boolean continueListening = true;
    	try
		{
			// We specify the port only, leaving the address as the default.
			socket = new DatagramSocket( owner.port );
			// The timeout wakes receive every 2 s, so the loop can check for interruption.
			socket.setSoTimeout( 2000 ); // 2 second timeout
		}
		catch (SocketException e)
		{
			// Error creating socket. Possible error is that the port is already being used
    		Log.e("Wifi Listener", "SocketException", e);
			Log.i("Wifi Listener", "UDP Listener Aborted");
			ScanNavActivity.showTitledMessage("Erreur de lecture sur le port UDP " + owner.port + ":\n" + e.toString() + "\n\nRefaites un essai en D\u00E9sactivant et r\u00E9activant le suivi GPS, et si le probl\u00E8me persiste, v\u00E9rifiez qu'aucun autre programme utilise ce port UDP",
					owner.providerName );
			continueListening = false;
		}

    	if (continueListening == false)
    		return;
		try
		{
			// Allocate a buffer to read the NMEA data into
            byte[] buffer = new byte[1500];

	        // Create our parser
            NmeaParser parser;
            if (owner.locationManager != null)
            	parser = new NmeaParser(owner.locationManager, owner.providerName);
            else
            	parser = new NmeaParser(owner.listeners, owner.providerName);

            // Loop until we are interrupted
            while( !Thread.interrupted() )
	    	{
				try
				{
                    // Each datagram is fed separately. Anything beyond 1500 bytes is truncated.
                    DatagramPacket udpPacket = new DatagramPacket( buffer, buffer.length );
					
					DatagramSocket tmpSocket;
					synchronized(this)
					{
						tmpSocket = socket;
					}
					// Don't try to read if the datagram socket has been closed
					if(tmpSocket != null)
					{
						// Wait to receive UDP data into the buffer
						tmpSocket.receive( udpPacket );
                    
                    	// Get the number of bytes of data received
                    	int length = udpPacket.getLength();
                    
                        // Send the data buffer to the NMEA parser
                        String nmea = new String(buffer, 0, length);
		    	       	parser.feed(nmea);
					}
					else
						break;
				}
				catch( SocketTimeoutException socketTimeout )
				{
					// Normal condition, lets the loop check for interruption
				}
				catch (SocketException e)
				{
		    		Log.e("Wifi Listener", "SocketException", e);
					reportError(e);

			        break;
				}
				catch ( IOException ioException )
				{
		    		Log.e("Wifi Listener", "IOException", ioException);
					reportError(ioException);

		    		break;
				}
        	}	// End of network loop
	    }
		catch( Exception e )
		{
			Log.e("Wifi Listener", "Other Exception", e);
			reportError(e);
		}

		// Clean up after we cancel listening
		synchronized(this)
		{
    		if(socket != null)
    		{
				socket.close();
				socket = null;
    		}
		}

    	Log.i("Wifi Listener", "UDP Listener as Ended");
    }
    		
}
