/*
 * Writes either a single MLGraphics or an ArrayList of them, wrapped in a new MLGroup, as GPX to a
 * ".TMP" file, then deletes the target and renames the temporary file over it. The work runs under
 * the process-wide lock shared with the load tasks and an OS lock on the ".LOCK" sibling.
 * doInBackground returns null on success or an exception message, and onPostExecute turns that
 * into a success or error toast.
 */
package com.valsania.scannav.geo;

import android.os.AsyncTask;

import com.valsania.scannav.ScanNavActivity;
import com.valsania.scannav.graphics.MLGraphics;
import com.valsania.scannav.graphics.MLGroup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;

final class SaveGpxTask extends AsyncTask<String, Void, String> {

    final Object source;
    Object pending;

    /**
     * Both fields start as the argument; doInBackground reads only pending.
     */
    SaveGpxTask(Object arg) {
        source = arg;
        pending = source;
    }


    @Override
    protected String doInBackground(String... params) {
        String result = null;
        FileLock fileLock = null;

        try {
            synchronized (GpxFileTasks.lock) {
                String SavePath = params[0];

                File LockFile = new File(SavePath + ".LOCK");
                fileLock = new RandomAccessFile(LockFile, "rw").getChannel().lock();
                File TempFile = new File(SavePath + ".TMP");
                File OutputFile = new File(SavePath);
                FileOutputStream fos = new FileOutputStream(TempFile);
                try {
                    GpxWriter xml = new GpxWriter(new OutputStreamWriter(fos));
                    // Anything that is not an MLGraphics must be an ArrayList; any other type is
                    // turned into an IllegalArgumentException, whose message becomes the task
                    // result.
                    if (MLGraphics.class.isAssignableFrom(pending.getClass()))
                        xml.writeGpx((MLGraphics) pending);
                    else {
                        ArrayList list = null;
                        try {
                            list = (ArrayList) pending;
                        } catch (ClassCastException E) {
                            throw new IllegalArgumentException(E);
                        }
                        MLGroup group = new MLGroup();
                        group.addAll(list);
                        xml.writeGpx(group);
                    }
                } finally {
                    fos.close();
                }
                // Reached only after the temporary file was written and closed; if writing throws,
                // the rename is skipped and the existing target file is left in place.
                OutputFile.delete();
                TempFile.renameTo(OutputFile);

                // The lock file is deleted while still locked, then the lock is released with its
                // file closed.
                LockFile.delete();
                fileLock.channel().close();
                fileLock = null;
            }
        } catch (FileNotFoundException E) {
            E.printStackTrace();
            result = E.getMessage();
        } catch (IllegalArgumentException E) {
            E.printStackTrace();
            result = E.getMessage();
        } catch (IllegalStateException E) {
            E.printStackTrace();
            result = E.getMessage();
        } catch (IOException E) {
            E.printStackTrace();
            result = E.getMessage();
        } finally {
            // fileLock is still set here only when something threw after the lock was taken;
            // closing the channel releases it.
            if (fileLock != null) try {
                fileLock.channel().close();
            } catch (IOException E) {
                E.printStackTrace();
            }
        }
        return result;
    }

    /** The system calls this to perform work in the UI thread and delivers
     * the result from doInBackground() */
    @Override
    protected void onPostExecute(String result) {
        if (null == result) {  //Success
            ScanNavActivity.showToast("Finished saving GPX file");
        } else { // Failure
            ScanNavActivity.showToast("Error saving GPX file " + result);
        }
    }
}
