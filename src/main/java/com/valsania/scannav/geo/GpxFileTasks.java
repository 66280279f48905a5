/*
 * Static entry points that each start one background load or save task; the shared lock makes
 * those tasks do their file work one at a time.
 */
package com.valsania.scannav.geo;

// Background tasks for loading/saving GPX
public class GpxFileTasks {

    static Object lock = new Object();

    public static void loadGpx(String path) {
        new LoadGpxTask().execute(path);
    }

    public static void loadBinaryGpx(String path) {
        new LoadBinaryGpxTask().execute(path);
    }

    public static void saveGpx(Object data, String path) {
        new SaveGpxTask(data).execute(path);
    }
}
