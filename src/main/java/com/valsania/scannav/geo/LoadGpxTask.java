/*
 * Parses a GPX XML file in the background with a SAX parser driven by GpxHandler, whose results
 * list becomes the task result. The same two locks as the binary loader guard the read: the
 * process-wide lock shared with the save task and an OS lock on the ".LOCK" sibling file. A parse
 * error still returns whatever objects the handler had gathered. onPostExecute then adds a
 * non-null list to the canvas on the main thread.
 */
package com.valsania.scannav.geo;

import android.os.AsyncTask;
import android.util.Log;

import com.valsania.scannav.ScanNavActivity;
import com.valsania.scannav.graphics.MLGeorefObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

final class LoadGpxTask extends AsyncTask<String, Void, ArrayList> {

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
                GpxHandler handler = null;
                boolean loaded = false;
                try {
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    spf.setNamespaceAware(true);
                    SAXParser sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();
                    handler = new GpxHandler();
                    xr.setContentHandler(handler);
                    xr.parse(new InputSource(fis));
                    result = handler.results;
                    loaded = true;
                } catch (Exception E) {
                    Log.d("XML", "GPXSaxReader: parse() failed");
                    E.printStackTrace();
                    // Keep the objects read before the failure, if any
                    if (handler != null && handler.results != null && !handler.results.isEmpty()) {
                        result = handler.results;
                        loaded = true;
                    }
                } finally {
                    fis.close();
                }
                // When the parse failed with nothing read, result stays null, the report carries
                // no count, the toast below is shown with an empty report and onPostExecute adds
                // nothing.
                if (loaded) {
                    report += String.format("read %d objects\n", result.size());
                }
                LockFile.delete();
                // Closing the channel releases the file lock; nulling fileLock keeps the finally
                // block from closing it again.
                fileLock.channel().close();
                fileLock = null;
            }
        } catch (Exception E) {
            // Errors outside the parse, such as a missing file or a failed lock, end up here and
            // leave result null.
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
                // Taken before addGraphics, so the check below sees the canvas as it was before
                // this load.
                int initialsize = m.getObjectCount();
                m.addGraphics(result);
                ScanNavActivity.refreshNavView();
                if (initialsize == 0)
                    MLGeorefObject.updateOrigin();   // The canvas was empty when we started
            }
        }
    }
}
