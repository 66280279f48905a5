/*
 * Performs one install of a completed DownloadManager download. The MIME type the service reports
 * for it picks the installer, and the file is opened through the service. The result always
 * reaches ChartDownloadManager.onInstallEnded from a finally block, so a thrown error is reported
 * with success false. A download with no MIME type, or one ending in neither zip nor snmap,
 * returns false without any report.
 */
package com.valsania.scannav.charts;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Installs one finished download, named chartName, into installPath, choosing the installer by
 * the MIME type's suffix. Zip archives go through installZip and "snmap" files through
 * installChart.
 */
@TargetApi(11)
public class ChartInstallRequest implements InstallTask
{
    private final DownloadManager downloadManager;
    private final String chartName;
    private final int downloadId;
    private final String installPath;

    ChartInstallRequest(DownloadManager downloadManager,String chartName,int downloadId,String installPath)
    {
        this.downloadManager=downloadManager;
        this.chartName=chartName;
        this.downloadId=downloadId;
        this.installPath=installPath;
    }
    @Override
    public boolean install ()
    {
        boolean success = false;
        String mimeType = downloadManager.getMimeTypeForDownloadedFile(downloadId);
        ArrayList names = null;
        if(mimeType != null)
        {
            boolean isZip = mimeType.endsWith("zip");
            // Zip is tested first, so a type ending in zip never takes the snmap path.
            boolean isSnmap = !isZip && mimeType.endsWith("snmap");
            if(isZip || isSnmap)
            {
                Throwable error = null;
                try (InputStream stream = new ParcelFileDescriptor.AutoCloseInputStream(downloadManager.openDownloadedFile(downloadId)))
                {
                    if(isZip)
                    {
                        ChartInstaller installer = new ChartInstaller();
                        names = installer.installZip(chartName, stream, installPath);
                        // A zip counts as installed only when installZip returns at least one
                        // name; an empty list is reported as a failure.
                        success = !names.isEmpty();
                    } 
                    else
                    {
                        ChartInstaller installer = new ChartInstaller();
                        success = installer.installChart(chartName, stream, installPath);
                    }
                } 
                catch(FileNotFoundException ex)
                {
                    ex.printStackTrace();
                    error = ex;
                }
                catch(Exception ex)
                {
                    Log.e("DChartInstallRequest", "InstallPack: Unexpected Exception, downloadId=" + downloadId + "\n" + ex.toString(), ex);
                    ex.printStackTrace();
                    error = ex;
                }
                finally
                {
                    // getInstance may create the manager. It returns null when no main activity
                    // exists, and then the result is not reported.
                    ChartDownloadManager cdm=ChartDownloadManager.getInstance();
                    if(cdm!=null)
                        cdm.onInstallEnded(downloadId,success,error);
                }
            }
        }
        if(names != null)
            names.isEmpty();
        return success;
    }
}
