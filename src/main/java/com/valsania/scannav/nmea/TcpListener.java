package com.valsania.scannav.nmea;

import android.util.Log;

import com.valsania.scannav.ScanNavActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

class TcpListener extends ListenerThread
{
    /**
     * Same object as the base class owner; kept here as a separate field.
     */
    final NmeaReceiver owner;
	Socket socket = null;
        	InputStream inputStream = null;
	
	TcpListener( NmeaReceiver owner, Marker marker )
    {
        super( owner, null );
        this.owner = owner;
    }
	
	/**
	 * No message is shown once stopListening has cleared the socket, so a deliberate stop does not
	 * produce an error dialog.
	 */
	private void reportError(Exception ioError)
    {
		Log.i("Wifi Listener", "TCP Listener Aborted");
    	if(socket != null)
		{
    		ScanNavActivity.showTitledMessage("Impossible d'ouvrir le port TCP " + owner.port + ", adresse IP: " + owner.address +
    				"\n" + ioError.toString() + "\n\nRefaites un essai en D\u00E9sactivant et r\u00E9activant le suivi GPS, et si le probl\u00E8me persiste, v\u00E9rifiez qu'aucun autre programme utilise ce port UDP",
    			owner.providerName );
		}
    }
    
	@Override
	protected void stopListening()
    {
    	// Interrupting does not unblock a socket read. Closing the stream and socket makes the
    	// blocked read fail.
    	interrupt();
    	
    	synchronized(this)
		{
    		InputStream is = inputStream;
    		Socket s = socket;
    		
    		// Clear fields then close objects
    		socket = null;
    		inputStream = null;
    		
    		// Close in inverse order of opening
    		if(is != null)
    		{
				try
				{
					is.close();
				}
	    		catch( IOException e )
	    		{
	    			// Ignore
	    		}
    		}
    		if(s != null)
    		{
				try
				{
					s.close();
				}
	    		catch( IOException e )
	    		{
	    			// Ignore
	    		}
    		}
		}
    }

	@Override
	protected void listen()
	{
    	Log.i("Wifi Listener", "Starting TCP Listener");
    	socket = null;
    	inputStream = null;
    	boolean connected = false;
    	boolean waitingForConnection = true;
    	// A connect timeout (10 s) retries. Any other error reports and ends the thread.
    	while (waitingForConnection)
		{
			try
			{
				// This call blocks.
				socket = new Socket();
    			SocketAddress endpoint = new InetSocketAddress( owner.address, owner.port );
    			socket.connect( endpoint, 10000 );	// 10 seconds
    			inputStream = socket.getInputStream();

    			connected = true;
				waitingForConnection = false; // Got it
			}
			catch (SocketTimeoutException socketTimeout)
			{
				// Connection timed out: keep trying
			}
			catch (SocketException e)
			{
				reportError(e);
				waitingForConnection = false;
			}
			catch ( IOException ioException )
			{
				reportError(ioException);
	    		waitingForConnection = false;
			}
		}

    	if (!connected)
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
            while( !Thread.interrupted() && inputStream != null )
	    	{
				try
				{
					InputStream tmpInputStream;
					synchronized(this)
					{
						// Copy to local to avoid race conditions
						tmpInputStream = inputStream;
					}
					
					int length;
					// Don't try to read if the stream has been closed (By stopListening in other thread)
					if(tmpInputStream != null)
					{
						// Blocks until data arrives. A sentence may be split across two reads and
						// is then fed as two fragments.
						length = tmpInputStream.read( buffer );
						
						// A negative length means the end of the stream has been reached
				    	if( length >= 0 )
				    	{
                            // Send the data buffer to the NMEA parser
                           	String nmea = new String(buffer, 0, length);
		    	       		parser.feed(nmea);
				    	}
						else
						{
								// A null socket means stopListening ran, so no message is shown.
								if(socket != null)
									ScanNavActivity.showTitledMessage("Connection Reset", owner.providerName);
								break; // Connection closed by the host
						}
					}
					else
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
    	try
		{
			// Closed under the same lock as stopListening, so only one of them closes the socket.
			synchronized(this)
			{
	    		if(socket != null)
	    		{
					socket.close();
					socket = null;
	    		}
			}
		}
		catch( IOException e )
		{
			Log.e("Wifi Listener", "IOException closing socket", e);
		}

    	Log.i("Wifi Listener", "TCP Listener as Ended");
    }
}
