/*
 * Logs each handled intent with process and thread ids, then writes the current intent and the
 * list of earlier ones to a file. onHandleIntent moves the previous IntentHolder into queue before
 * wrapping the new one, so queue holds the earlier intents of this instance in arrival order. Both
 * objects are written with Java serialization, replacing the file each time, and the worker thread
 * then sleeps three seconds before the next intent is handled.
 */
package com.valsania.scannav.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Test IntentService that logs handled intents and serializes them to a file.
 */
public class TestService extends IntentService {

    private List queue;
    private IntentHolder currentIntent;

    public TestService() {
        super("TestService");
        if (currentIntent != null) {
            logIntent(currentIntent.getIntent(), "CurrentIntent", "TESTSERVICE");
            if (queue != null) {
                int index=0;
                Iterator iter = queue.iterator();
                while (iter.hasNext()) {
                    String text = String.format("Queued %d",  index);
                    logIntent(((IntentHolder)iter.next()).getIntent(), text, "TESTSERVICE");
                    index++;
                }
            }
        }
    }

    private void logIntent(Intent intent, String text, String tag) {
        // The handling process and thread ids are logged beside the "Pid" and "Tid" extras from
        // the sender; missing extras show as -1.
        int ppid = android.os.Process.myPid();
        int ptid = android.os.Process.myTid();
        int id = intent.getIntExtra("TESTNUM", -1);
        int pid = intent.getIntExtra("Pid", -1);
        int tid = intent.getIntExtra("Tid", -1);
        Log.d(tag, String.format("%s ( %d / %d ) handled ( %d / %d ) id %d", text, ppid, ptid, pid, tid, id));
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        logIntent(intent, "onHandleIntent", "TESTSERVICE");

        if (queue == null) {
            queue = new ArrayList();
        }

        if (currentIntent != null) {
            queue.add(currentIntent);
        }
        currentIntent = new IntentHolder(this, intent);


        String path = "/sdcard/ScanNav";
        String filename = "save_object.bin";

        File file = new File(path, filename);

        // FileOutputStream without append overwrites the file, so it holds only the latest
        // snapshot.
        try (ObjectOutputStream output = new ObjectOutputStream(
                                              new FileOutputStream(file))) {
            output.writeObject(currentIntent);
            output.writeObject(queue);
            output.flush();
        } catch (Exception e) {
            Log.v("Serialization Save Error : ", e.getMessage());
            e.printStackTrace();
        }

        try {
            // Holds the worker thread for three seconds, so intents sent meanwhile wait behind
            // this one.
            Thread.sleep(3000);
        }
        catch(java.lang.InterruptedException e) {
            e.printStackTrace();
        }
    }
}
