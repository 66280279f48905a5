/*
 * Base thread that sends NMEA sentences, queued from other threads, to a network peer through
 * subclass hooks. enqueue feeds a bounded queue. run resolves a host name if one was given, calls
 * open(), then takes and sends sentences until interrupted or an IOException, and finally calls
 * closeResources. shutdown marks the talker stopped and interrupts it, which ends a blocked
 * take().
 */
package com.valsania.scannav.nmea;

import android.util.Log;

import com.valsania.scannav.ScanNavActivity;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ArrayBlockingQueue;

abstract class NmeaTalker extends Thread implements Stoppable {
    protected int port;
    protected InetAddress address = null;
    protected String host = null;
    /**
     * Holds at most 100 pending sentences; enqueue discards the oldest to make room.
     */
    private final ArrayBlockingQueue<String> queue = new ArrayBlockingQueue<String>(100);
    Boolean stopped = false;
    final WifiNmeaTalker owner;

    abstract protected void closeResources();

    abstract protected boolean open();

    abstract protected void send(String sentence) throws IOException;

    NmeaTalker(WifiNmeaTalker owner, int port) {
        this.owner = owner;
        this.port = port;
        this.address = null;
        this.host = null;
    }

    NmeaTalker(WifiNmeaTalker owner, int port, String host) {
        this.owner = owner;
        this.host = host;
        this.address = null;
        this.port = port;
    }

    @Override
    public void shutdown() {
        stopped = true;
        if (isAlive()) interrupt();
    }

    protected void reportError(Exception e) {
        Log.i(WifiNmeaTalker.TAG, "Nmea Talker Aborted");
        // Errors raised after shutdown() are expected, so only the log line is written and no
        // dialog appears.
        if (!stopped) {
            // In case of error, display a message saying why the network port could not be opened
            String message = "Impossible d'ouvrir le port réseau " + port
                    + ", adresse IP: " + address + "\n" + e.toString()
                    + "\n\nRefaites un essai en Désactivant et réactivant la sortie NMEA,"
                    + " et si le problème persiste, vérifiez qu'aucun autre programme utilise" +
                    " ce port";
            ScanNavActivity.showTitledMessage(message, WifiNmeaTalker.TAG);
        }
    }

    public boolean enqueue(String sentence) {
        // Sentences offered before start() or after run() returns are dropped and false is
        // returned.
        if (!isAlive()) return false;
        // Example: with 100 sentences waiting, poll removes the oldest and offer adds the new one,
        // so the queue stays at 100 and the newest data wins.
        if (queue.remainingCapacity() < 1) {
            queue.poll();    // Used up space : drop oldest element
        }
        return queue.offer(sentence);
    }

    @Override
    public void run() {
        Log.i(WifiNmeaTalker.TAG, "Starting Nmea Talker Thread");

        // Only the host-name constructor leaves address null with a host set; resolving here keeps
        // the network lookup off the caller's thread.
        if (address == null && host != null) {
            // Resolve the target host name on this thread

            try {
                address = InetAddress.getByName(host);
            } catch (UnknownHostException e) {
                Log.e(WifiNmeaTalker.TAG, "UnknownHostException", e);
                ScanNavActivity.showToast("Impossible d'obtenir l'adresse IP du serveur\n" + e.toString());
                reportError(e);
                return;
            } catch (Exception e) {
                Log.e(WifiNmeaTalker.TAG, "Exception", e);
                ScanNavActivity.showToast("Erreur interne lors de l'obtention de l'adresse IP du serveur\n" + e.toString());
                reportError(e);
                return;
            }
        }

        try {
            // When open() returns false the loop never starts and the thread goes straight to
            // closeResources.
            boolean opened = open();      // false on fatal error: exit
            while (opened) {
                String sentence = queue.take();        // take() blocks until an element is available
                if (sentence != null) send(sentence);
            }
        } catch (IOException e) {
            Log.e(WifiNmeaTalker.TAG, "IO Exception", e);
        } catch (InterruptedException e) {
            // Thread exits
            ;
        }

        // Runs after every exit from the send loop, but not after the early returns when the host
        // cannot be resolved.
        closeResources();
    }
}
