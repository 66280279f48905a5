package com.valsania.scannav.nmea;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

class UdpNmeaTalker extends NmeaTalker {
    private DatagramSocket socket = null;

    UdpNmeaTalker(WifiNmeaTalker owner, int port, String ip) {
        super(owner, port, ip);
    }

    UdpNmeaTalker(WifiNmeaTalker owner, int port) {
        super(owner, port);
    }

    @Override
    protected void closeResources() {
        if (socket != null) try {
            // Sent directly because the send loop has already ended when this runs.
            send("#Goodbye from UDP NMEA sender, port: " + port + "\r\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
        DatagramSocket s = socket;
        socket = null;
        if (s != null) s.close();
    }

    @Override
    protected boolean open() {         // false: Unrecoverable error
        // Stays false if the socket cannot be created or configured, which makes run() skip the
        // send loop.
        Boolean ok = false;
        try {
            socket = new DatagramSocket();
            if (address == null) {
                try {
                    address = InetAddress.getByName("255.255.255.255");
                } catch (UnknownHostException e) {
                    Log.e(WifiNmeaTalker.TAG, "UnknownHostException in getBroadcastAddr()", e);
                    address = null;
                }
                socket.setBroadcast(true);
                if (address == null)
                    address = InetAddress.getByName("127.0.0.1");    // Special case:
                // if Broadcasting not possible, try loopback instead
            }
            ok = true;
        } catch (SocketException e) {
            Log.e(WifiNmeaTalker.TAG, "Socket Exception", e);
            if (socket != null) socket.close();
            socket = null;
        } catch (UnknownHostException e) {
            Log.e(WifiNmeaTalker.TAG, "Unknown Host Exception", e);
        }
        // Queued even when ok is false; in that case the send loop never runs and the greeting is
        // never sent.
        enqueue("#hello world from UDP NMEA sender, port: " + port + "\r\n");
        return ok;
    }

    @Override
    protected void send(String sentence) throws IOException {
        // Makes send a no-op when open failed or the socket has been closed.
        if (socket == null) return;
        DatagramPacket dp = new DatagramPacket(sentence.getBytes(), sentence.length(), address, port);
        socket.send(dp);
    }
}
