/*
 * Loads a file of marshalled Parcel bytes in the background, rebuilds an MLGroup from it and
 * collects every MLGraphics instance inside into a list. While reading, doInBackground holds both
 * the process-wide lock shared with the other GPX tasks and an OS lock on a sibling ".LOCK" file.
 * It always shows a toast report and returns null on any failure. onPostExecute then runs on the
 * main thread and adds a non-null list to the activity's canvas.
 */
package com.valsania.scannav.geo;

import android.os.AsyncTask;
import android.os.Parcel;

import com.valsania.scannav.ScanNavActivity;
import com.valsania.scannav.graphics.MLGeorefObject;
import com.valsania.scannav.graphics.MLGraphics;
import com.valsania.scannav.graphics.MLGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;

final class LoadBinaryGpxTask extends AsyncTask<String, Void, ArrayList> {

    @Override
    protected ArrayList doInBackground(String... params) {
        ArrayList result = null;
        String report = "";
        FileLock fileLock = null;
        try {
            synchronized (GpxFileTasks.lock) {
                String SavePath = params[0];

                File LockFile = new File(SavePath + ".LOCK");
                fileLock = new RandomAccessFile(LockFile, "rw").getChannel().lock();
                FileInputStream fis = new FileInputStream(SavePath);
                FileChannel ch = fis.getChannel();
                int BinaryLength = (int) ch.size();
                byte[] Binary = new byte[BinaryLength];
                int size = BinaryLength, n, pos = 0;
                try {
                    // read may return fewer bytes than asked, so the loop advances pos until size
                    // reaches zero or the stream returns no more data.
                    while (size > 0 && (n = fis.read(Binary, pos, size)) > 0) {
                        pos += n;
                        size -= n;
                    }
                } finally {
                    fis.close();
                }
                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(Binary, 0, BinaryLength);
                // unmarshall leaves the data position at the end of the bytes; rewinding to 0 lets
                // the MLGroup constructor read from the start.
                parcel.setDataPosition(0);
                MLGroup group = new MLGroup(parcel);
                result = new ArrayList<MLGraphics>();
                group.collectInstances(MLGraphics.class, result);
                report += String.format("read %d objects\n", result.size());

                parcel.recycle();
                LockFile.delete();
                // Closing the channel releases the lock; clearing fileLock stops the finally block
                // from closing it a second time.
                fileLock.channel().close();
                fileLock = null;
            }
        } catch (Exception E) {
            report += String.format("Exception: %s\n%s", E.getMessage(),
                    E.getStackTrace().toString());
        } finally {
            if (fileLock != null) try {
                fileLock.channel().close();
            } catch (IOException E) {
                E.printStackTrace();
            }
        }
        ScanNavActivity.showToast(report);
        return result;
    }

    @Override
    protected void onPostExecute(ArrayList result) {
        if (result != null) { //Success: add the loaded objects to the canvas
            // In Main thread, so access to Canvas is possible
            ScanNavActivity m = (ScanNavActivity) ScanNavActivity.getMainActivity();
            if (m != null) {
                // Counted before adding, so the origin is updated only when this load fills an
                // empty canvas.
                int initialsize = m.getObjectCount();
                m.addGraphics(result);
                ScanNavActivity.refreshNavView();
                if (initialsize == 0)
                    MLGeorefObject.updateOrigin();   // The canvas was empty when we started
            }
        }
    }
}
