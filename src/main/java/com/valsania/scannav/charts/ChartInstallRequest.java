package com.valsania.scannav.charts;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Installs one finished download into path, choosing the installer by the MIME type's suffix. Zip
 * archives go through installZip and "snmap" files through installChart.
 */
@TargetApi(11)
public class ChartInstallRequest implements InstallTask
{
    private final DownloadManager downloadManager;
    private final String path;
    private final int downloadId;
    private final String dataset;

    ChartInstallRequest(DownloadManager downloadManager,String path,int downloadId,String dataset)
    {
        this.downloadManager=downloadManager;
        this.path=path;
        this.downloadId=downloadId;
        this.dataset=dataset;
    }
    @Override
    public boolean install ()
    {
        boolean success = false;
        // With no MIME type, or any other suffix, nothing is installed, false is returned and
        // onInstallEnded is not called.
        String mimeType = downloadManager.getMimeTypeForDownloadedFile(downloadId);
        ArrayList names = null;
        if(mimeType != null)
        {
            boolean isZip = mimeType.endsWith("zip");
            boolean isSnmap = !isZip && mimeType.endsWith("snmap");
            if(isZip || isSnmap)
            {
                Throwable error = null;
                try
                {
                    ParcelFileDescriptor f = downloadManager.openDownloadedFile(downloadId);
                    InputStream stream = new ParcelFileDescriptor.AutoCloseInputStream(f);
                    if(isZip)
                    {
                        ChartInstaller installer = new ChartInstaller();
                        names = installer.installZip(path, stream, dataset);
                        // A zip that yields no installed names counts as a failure.
                        success = !names.isEmpty();
                    } 
                    else
                    {
                        ChartInstaller installer = new ChartInstaller();
                        success = installer.installChart(path, stream, dataset);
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
                    // Runs after success and after an exception alike, so the download entry is
                    // always updated. It is skipped when no manager instance exists.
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
