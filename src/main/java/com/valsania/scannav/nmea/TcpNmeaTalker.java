/*
 * Sends queued NMEA sentences as raw bytes over one TCP connection to the given host and port.
 * open() connects, retrying on timeouts, and queues a greeting. shutdown() also closes a socket
 * that is still connecting, so a blocked connect() fails at once.
 */
package com.valsania.scannav.nmea;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

class TcpNmeaTalker extends NmeaTalker {
    private OutputStream output = null;
    private Socket socket = null;

    TcpNmeaTalker(WifiNmeaTalker owner, int port, String ip) {
        super(owner, port, ip);
    }

    @Override
    protected void closeResources() {
        // Fields are cleared before closing, so a concurrent shutdown() finds socket null and does
        // not close it a second time.
        OutputStream out = output;
        Socket sock = socket;
        socket = null;
        output = null;
        if (out != null) try {
            out.close();
        } catch (IOException e) {
            ;
        }
        if (sock != null) try {
            sock.close();
        } catch (IOException e) {
            ;
        }
    }

    @Override
    protected boolean open() {
        output = null;
        socket = null;

        // Each attempt waits up to 10 s, and a timeout retries until the talker is stopped. Any
        // other socket error is fatal. The local reference survives shutdown() clearing the field.
        do {
            try {
                Socket sock = socket = new Socket();
                sock.connect(new InetSocketAddress(address, port), 10000);
                output = sock.getOutputStream();
                break;     // OK
            } catch (SocketTimeoutException e) {
                ;            // try again
            } catch (SocketException e) {
                reportError(e);
                return false;
            } catch (IOException e) {
                reportError(e);
                return false;
            }
        } while (!stopped);

        // Queued rather than written, so it becomes the first line sent once the send loop starts.
        enqueue("#hello world from TCP NMEA sender, port: " + port + ", vers adresse IP: " + address +
                "\r\n");
        return true;
    }

    @Override
    protected void send(String sentence) throws IOException {
        OutputStream out = output;
        if (out != null) out.write(sentence.getBytes());
    }

    @Override
    public void shutdown() {
        stopped = true;
        if (isAlive()) interrupt();
        try {
            // Once output is set the connection exists and closeResources handles it on the talker
            // thread; only a socket still connecting is closed here, and reportError stays silent
            // because stopped is already true.
            if (output != null || socket == null) return;
            Socket sock = socket;
            socket = null;
            sock.close();
        } catch (IOException e) {
            Log.e(WifiNmeaTalker.TAG, "IOException in Close_Output", e);
        }
    }
}
