/*
 * Drives chart downloads through the Android DownloadManager. A packs-list XML is enqueued, and on
 * completion handleDownloadResult parses it into the ChartPackRegistry. Each chart is then
 * enqueued by startDownload and tracked in the entry store under its DownloadManager id, and a
 * ChartDownloader is woken to watch those entries. Install results come back through
 * onInstallEnded, which updates the chart's status bits and the pack's counters and drops finished
 * entries. syncDownloads rebuilds the store from what the service still holds. startDownload,
 * onInstallEnded, syncDownloads and cancelPackDownloads all lock on the store, and changes are
 * pushed to DownloadListener objects through notifyListeners.
 */
package com.valsania.scannav.charts;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valsania.scannav.MLPreferences;
import com.valsania.scannav.R;
import com.valsania.scannav.ScanNavActivity;
import com.valsania.scannav.geo.Md5Checker;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Singleton that tracks two kinds of downloads in the system DownloadManager. One is the
 * packs-list download held in downloadId. The others are the per-chart downloads kept in
 * downloadEntries. A single receiver gets the completion and notification-click broadcasts.
 */
@TargetApi(11)
public class ChartDownloadManager implements Closeable
{
    /**
     * Set only by getOrCreateInstance, and only when a main activity exists; nothing in this class
     * clears it.
     */
    private static ChartDownloadManager instance;
    /**
     * Several methods fetch this again from the current activity before using it; cleanup sets it
     * to null.
     */
    DownloadManager downloadManager=null;
    private BroadcastReceiver receiver=null;;
    /**
     * Created on first use by startPolling or syncDownloads, and closed and nulled by cleanup.
     */
    private ChartDownloader downloader=null;
    /**
     * Raw set of DownloadListener objects, created by the first addListener; null means no
     * listener was ever added.
     */
    private Set listeners=null;
    /**
     * Id of the packs-list download, with -1 meaning none is tracked; enqueueDownload,
     * cancelDownload and isActive all test this sentinel.
     */
    long downloadId=-1;
    /**
     * Per-chart downloads keyed by DownloadManager id; the object itself also serves as the lock
     * for changes to it.
     */
    final ChartStore downloadEntries=new DownloadEntryStore(this, null);
    ChartPackRegistry packs;
    /**
     * Number of silent re-enqueues of the packs list after ERROR_CANNOT_RESUME; restartDownload
     * sets it back to zero.
     */
    private int retryCount=0;

    /** The activity the receiver is registered on, and unregistered from in cleanup. */
    private final Context registeredOn;

    /**
     * The same receiver is registered once per action so it gets both broadcasts. It is
     * unregistered in cleanup through the same activity.
     */
    private ChartDownloadManager(Context activity)
    {
        registeredOn=activity;
        packs=ChartPackRegistry.getInstance();
        receiver = new DownloadReceiver(this);
        downloadManager = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
        activity.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        activity.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
    }

    /**
     * Each step logs and swallows its own exception so the later steps still run. Fields are
     * nulled, so a second call skips the receiver and downloader.
     */
    private void cleanup()
    {
        if(receiver!=null)
        {
            try{
                registeredOn.unregisterReceiver(receiver);
            }
            catch(Exception ex)
            {
                Log.e("download","Exception unregisterReceiver in Cleanup",ex);
                ex.printStackTrace();
            }
            receiver=null;
        }
        if(downloader!=null)
        {
            try{
                downloader.close();
            }
            catch(Exception ex)
            {
                Log.e("download","Exception Close Thread in Cleanup",ex);
                ex.printStackTrace();
           }
            downloader=null;
        }
        downloadManager=null;
        // Resetting the id makes isActive report false after cleanup.
        downloadId=-1;
    }

    /**
     * Maps the COLUMN_REASON of the cursor's current row to a label. A missing column gives
     * "noreason", and a code not listed gives "undocumented reason N". ERROR_UNKNOWN and
     * PAUSED_UNKNOWN share the label "UNKNOWN".
     */
    private static String reasonText(Cursor c)  {
        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_REASON);
        if(columnIndex<0) return "noreason";
        int reason = c.getInt(columnIndex);

        switch (reason) {
        case DownloadManager.ERROR_CANNOT_RESUME:
            return "CANNOT_RESUME";

        case DownloadManager.ERROR_DEVICE_NOT_FOUND:
            return "DEVICE_NOT_FOUND";

        case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
            return "FILE_ALREADY_EXISTS";

        case DownloadManager.ERROR_FILE_ERROR:
            return "FILE_ERROR";

        case DownloadManager.ERROR_HTTP_DATA_ERROR:
            return "HTTP_DATA_ERROR";

        case DownloadManager.ERROR_INSUFFICIENT_SPACE:
            return "INSUFFICIENT_SPACE";

        case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
            return "TOO_MANY_REDIRECTS";

        case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
            return "UNHANDLED_HTTP_CODE";
        case DownloadManager.ERROR_UNKNOWN:
        case DownloadManager.PAUSED_UNKNOWN:
            return "UNKNOWN";


        case DownloadManager.PAUSED_QUEUED_FOR_WIFI: 
            return "QUEUED_FOR_WIFI";

        case DownloadManager.PAUSED_WAITING_FOR_NETWORK: 
            return "WAITING_FOR_NETWORK";

        case DownloadManager.PAUSED_WAITING_TO_RETRY: 
            return "WAITING_TO_RETRY";

        default:
            return "undocumented reason "+reason;
        }
    }

    /**
     * Calls every listener synchronously on the caller's thread; before any addListener it does
     * nothing.
     */
    final void notifyListeners()
    {
        if(listeners!=null)
        {
            for(DownloadListener l:(Set<DownloadListener>)listeners)
                l.onDownloadChanged();
        }
    }


    /**
     * Labels the status of the current row, so the cursor must already be positioned. Failed and
     * paused rows append reasonText: for example, a failed row with ERROR_INSUFFICIENT_SPACE gives
     * "failed: INSUFFICIENT_SPACE", and a paused row gives "paused WAITING_FOR_NETWORK" with no
     * colon.
     */
    static String statusText(Cursor c)
    {
            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
            if(columnIndex<0)return "nostatus";
            int status = c.getInt(columnIndex);
            switch (status) {
            case DownloadManager.STATUS_FAILED:
                return "failed: " + reasonText(c);
            case DownloadManager.STATUS_PAUSED:
                return "paused " + reasonText(c);
            case DownloadManager.STATUS_PENDING:
                return "pending";
            case DownloadManager.STATUS_RUNNING:
                return "running";
            case DownloadManager.STATUS_SUCCESSFUL:
                return "successful";
            default:
                return "unknown("+status+")";
            }
    }

    /**
     * Maps "packId/fileName" to a PackSourcePair for each chart of each registered pack.
     * syncDownloads looks a download's title up in this map. The isDownloading check runs before
     * each chart, so a pack already downloading adds no keys.
     */
    private HashMap buildDownloadMap ()
    {
        HashMap m=new HashMap();
        {
            {
                for(int cidx=0;cidx<packs.getPackCount();cidx++)
                {
                    ChartPack pack=packs.getPack(cidx);
                    ArrayList charts=pack.getCharts();

                    for(int idx=0;idx<charts.size();idx++)
                    {
                        if(pack.isDownloading())break;
                        ChartEntry entry=(ChartEntry)charts.get(idx);
                        String key=pack.getId() + "/" + entry.fileName;
                        m.put(key,new PackSourcePair(this,pack,entry));
                    }
                }
            }
        }
        return m;
    }

    /**
     * For each tracked download of the given pack, this removes it from the service, releases one
     * active count on the pack, changes the chart's status and drops the entry from the store. The
     * PackInfo passed in is returned unchanged.
     */
    static PackInfo cancelPackDownloads(ChartDownloadManager dm,PackInfo chart)
    {
        String packId = chart.getId();
        // The field is fetched again here, so it holds a service even after cleanup nulled it.
        dm.downloadManager=(DownloadManager)ScanNavActivity.getCurrentActivity().getSystemService(Context.DOWNLOAD_SERVICE);

        {
        Long key;
            synchronized(dm.downloadEntries)
            {
                Set<Map.Entry<Long,DownloadEntry>> entries=((DownloadEntryStore)dm.downloadEntries).entries.entrySet();
                for(Map.Entry<Long,DownloadEntry> entry:entries)
                {
                    key=entry.getKey();
                    DownloadEntry cde = entry.getValue();
                    if(packId.equals(cde.pack.getId()))
                    {
                        dm.downloadManager.remove(cde.downloadId);

                        cde.pack.releaseActive();
                        // Bit 1 is cleared and then 0x50 is set; for example, a chart at status 1
                        // ends up at 0x50.
                        cde.source.status &= ~1;
                        cde.source.status |= 0x50;
                        ((DownloadEntryStore)dm.downloadEntries).removeEntry(cde.downloadId);
                    }
                }
                
            }
            return chart;
        }
    }

    /**
     * Deletes the chart files of a pack folder, then the folder itself.
     * @param dm
     * @param chart
     */
    static void deletePackFiles(ChartDownloadManager dm,PackInfo chart)
    {
        String packFolder = chart.getDisplayName();
        File packDir = new File(MLPreferences.getDefaultChartsDir(),packFolder);
        if(packDir.isDirectory())
        {
            FilenameFilter filter2=new SnmapMlbFilter(dm);
            // Only names accepted by SnmapMlbFilter are deleted; any other file is left in the
            // folder.
            String[] filenames = packDir.list(filter2);
            for(int i=0;i<filenames.length;++i)
            {
                File chartFile=new File(packDir,filenames[i]);
                chartFile.delete();
            }
            // File.delete does not remove a non-empty directory, so the folder stays if other
            // files remain in it.
            packDir.delete();
        }
    }

    /**
     * Marks the entry of a canceled download, removes it from the map and from the DownloadManager.
     * @param downloadId
     */
    static void onDownloadCanceled(ChartDownloadManager cdm,long downloadId)
    {
        Long downloadIdKey=downloadId;
        DownloadEntry cde;

        {
            cde=(DownloadEntry)((DownloadEntryStore)cdm.downloadEntries).entries.get(downloadId);

            if(cde!=null)
            {
                // Status 16 with reason ERROR_UNKNOWN is what a canceled chart is left with. An id
                // not in the map is only logged.
                cde.source.status=16;
                cde.source.reason=DownloadManager.ERROR_UNKNOWN;
                Log.e("download","Download ID "+downloadId+" Cancelled");
                ((DownloadEntryStore)cdm.downloadEntries).entries.remove(downloadIdKey);
                // The entry leaves the store before the service record is removed, and listeners
                // are told last, so they see both gone.
                cdm.downloadManager.remove(downloadId);
                cdm.notifyListeners();
            }
            else  Log.e("download","OnDownloadCanceled: downloadId "+downloadId+" not in map");
        }
    }

    /**
     * Handles the end of the packs list download: reports a failure or parses the downloaded list.
     * @param cdm
     * @param c
     * @return <code>true</code> if the list was downloaded and parsed
     */
    static boolean handleDownloadResult(ChartDownloadManager cdm,Cursor c)
    {
        long downloadId;
        int idIndex,uriIndex,failedIdIndex;
        int status;
        String filename=null;
        boolean success=false;
        
        idIndex = c.getColumnIndex(DownloadManager.COLUMN_ID);
        downloadId=c.getLong(idIndex);
        // status first holds the column index and then the value. A missing column leaves -1,
        // which is not STATUS_FAILED, so the row is parsed as a packs list.
        status = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
        if(status<0)status=-1;else status=c.getInt(status);
        failedIdIndex = -1;
        int titleIndex = -1;
        if(DownloadManager.STATUS_FAILED==status)
        {
            int reason=0;
            uriIndex = c.getColumnIndex(DownloadManager.COLUMN_URI);
            failedIdIndex = c.getColumnIndex(DownloadManager.COLUMN_ID);
            titleIndex = c.getColumnIndex(DownloadManager.COLUMN_TITLE);
            reason = c.getColumnIndex(DownloadManager.COLUMN_REASON);

            // If the id, title or reason column is missing, only a warning is logged: the download
            // stays in the service and downloadId is not reset.
            if(failedIdIndex<0||titleIndex<0||reason<0)
            {//Internal error
                Log.e("download","Warning Download failed with status: " + statusText(c) + "Internal error, missing information");
            }
            else
            {
                reason = c.getInt(reason);
                downloadId=c.getLong(failedIdIndex);
                filename=c.getString(titleIndex);
                Log.e("download","Warning Download ID " + downloadId + "(" + filename + ") failed with status: " + statusText(c));

                // Once cleanup has nulled the service, the failure is only logged.
                if(cdm.downloadManager!=null)
                {
                    cdm.downloadManager.remove(downloadId);
                    // downloadId has to be -1 before enqueueDownload, which returns at once while
                    // a download is tracked.
                    cdm.downloadId=-1;
                    // Only ERROR_CANNOT_RESUME is retried silently. retryCount goes 0 to 1, 1 to 2
                    // and 2 to 3, giving three re-enqueues; the fourth such failure, or any other
                    // failure, shows the dialog.
                    if(cdm.retryCount<3 && reason== DownloadManager.ERROR_CANNOT_RESUME )
                    {
                        ++cdm.retryCount;
                        cdm.enqueueDownload();
                    }
                    else
                    {
                        Context activity=ScanNavActivity.getCurrentActivity();
                        String message=activity.getString(R.string.err_download) + ":\n" + ChartDownloadManager.statusText(c);
                        new AlertDialog.Builder(activity)
                            .setTitle(R.string.download_index).setMessage(message)
                            .setPositiveButton("Retry",new ReloadDialogListener(cdm))
                            .setNegativeButton(R.string.cancel_button,new RetryCancelListener(cdm))
                            .show();
                    }
                } 
            }
        } 
        else
        {// parse the downloaded xml
            Document doc=null;
            String errorMessage=null;
            String infoMessage=null;
            // The file is opened by its download id, and try-with-resources closes the
            // descriptor-backed stream on every path. openDownloadedFile throws
            // FileNotFoundException when there is no file, which is caught below.
            try (InputStream stream=new ParcelFileDescriptor.AutoCloseInputStream(cdm.downloadManager.openDownloadedFile(downloadId)))
            {
                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                try
                {
                    // External general and parameter entities are disabled before the builder is
                    // made. A parser lacking these features keeps its defaults, and parsing goes
                    // on.
                    docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                }
                catch(ParserConfigurationException ex)
                {
                    // the parser does not support these features
                }
                DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                doc = docBuilder.parse(stream);
                success=true;
            } 
            catch (SAXException ex)
            {
                ex.printStackTrace();
                success = false;
                errorMessage = ex.getLocalizedMessage();
            }
            catch(FileNotFoundException ex)
            {
                ex.printStackTrace();
                success = false;
                errorMessage = ex.getLocalizedMessage();
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
                success = false;
                errorMessage = ex.getLocalizedMessage();
            }
            catch(ParserConfigurationException ex)
            {
                ex.printStackTrace();
                success = false;
                errorMessage = ex.getLocalizedMessage();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                success = false;
                // toString is used here so the exception class is kept in the message.
                errorMessage = ex.toString();
            }
            
            // A parsed document goes to the registry, whose success flag, error message and info
            // message replace the ones set here.
            if(success)
            {
                ChartPackRegistry registry=cdm.packs;
                success=registry.parseDocument(doc);
                errorMessage=registry.getErrorMessage();
                infoMessage=registry.getInfoMessage();
            }
		    else if(errorMessage==null)
		        errorMessage="An error occured while downloading the Packs list";

            // An error takes priority: any info message is appended to it under a separator. An
            // info message alone is shown with the Info title.
            if(errorMessage!=null)
            {
                if(infoMessage!=null)
                    errorMessage=errorMessage + "\n=====\n" + infoMessage;
                ScanNavActivity.showTitledMessage(errorMessage, "Error");
            }
            else if(infoMessage!=null)
                ScanNavActivity.showTitledMessage(infoMessage, "Info");

            // Whether parsing succeeded or not, the list download is removed and the id reset, so
            // enqueueDownload can queue it again.
            cdm.downloadManager.remove(downloadId);
            cdm.downloadId=-1;
        }
        return success;
    }

    /**
     * Creates the ChartDownloader on first use from the current service and entry store, then
     * wakes it. The same downloader is reused until cleanup closes it.
     */
    static void startPolling(ChartDownloadManager cdm)
    {
        if(cdm.downloader  == null ) cdm.downloader = new ChartDownloader(cdm.downloadManager,cdm.downloadEntries);
        cdm.downloader.wake();
    }

    /**
     * Queues the packs-list download only when none is tracked, and nothing is queued without the
     * service. The query carries the locale language and the "lic_codeproduit" preference, which
     * is empty when unset. The server's base URL is the "pref_packlistserver" preference.
     */
    private void enqueueDownload()
    {
        if(downloadId!=-1)return;

        {
            Context activity = ScanNavActivity.getCurrentActivity();
            // The service is fetched again from the current activity on each call.
            downloadManager = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
            if(downloadManager!=null)
            {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                String codeProduit=sharedPreferences.getString("lic_codeproduit", "");

                String url = sharedPreferences.getString("pref_packlistserver", "https://www.chart-packs.example") + "/PacksRaster/DLPacks-ANV.php?PROTOCOL=XML&LANG="+activity.getResources().getConfiguration().locale.getLanguage()+"&CT=raster&productid="+codeProduit+"&FORMAT=zip&DT";
                DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
                // The returned id becomes downloadId. This makes isActive true and blocks further
                // enqueues until handleDownloadResult or cancelDownload resets it.
                downloadId = downloadManager.enqueue(r);
                notifyListeners();
            }
        }
    }

    /**
     * Creates the instance on demand, so it returns null while no main activity exists.
     */
    public static ChartDownloadManager getInstance ()
    {
        return getOrCreateInstance(true);
    }

    /**
     * With create false, this never constructs and returns the current instance or null. With
     * create true, it constructs once, bound to the main activity rather than the current one.
     */
    public static ChartDownloadManager getOrCreateInstance(boolean create)
    {
        if(create)
        {
            if(instance==null)
            {
                Activity activity=ScanNavActivity.getMainActivity();
                if(activity!=null)instance=new ChartDownloadManager(activity);
            }
        }
        return instance;
    }

    /**
     * Removes the packs-list download and resets downloadId. If nothing is tracked, or no service
     * is available, nothing changes and listeners are not told.
     */
    public void cancelDownload()
    {
        if(downloadId==-1) return;

        late: {
            Context activity = ScanNavActivity.getCurrentActivity();
            downloadManager=(DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
            // Breaking out of the labelled block skips the remove, the reset and the notification.
            if(downloadManager==null) break late;

            downloadManager.remove(downloadId);
            downloadId=-1;
            notifyListeners();
        }
    }

    /**
     * Returns true only when a download was enqueued, so a chart already present and valid counts
     * as not started. A chart is queued only if its pack is not downloading and its status bit 1
     * is clear, which keeps an already queued chart from being queued twice.
     */
    public boolean startDownload(ChartPack pack,ChartEntry ce,String baseUri)
    {
        boolean started = false;
        String filename=ce.fileName;
        // The file name is appended as an SC parameter, so baseUri is expected to end inside a
        // query string: for example "...?A=1" becomes "...?A=1&SC=name".
        Uri uri=Uri.parse(baseUri+"&SC="+filename);
        DownloadEntry cde = new DownloadEntry(this,pack,ce,uri,"snmap");
        boolean valid;

        {
            String chartsFolder = MLPreferences.getDefaultChartsDir();
            // The expected path is the charts dir, then the pack display name, then the file name:
            // the same folder that deletePackFiles clears.
            File chartFile=new File(chartsFolder + "/" + pack.getDisplayName() + "/" + filename);

            // The check compares the file against the size and MD5 recorded in the chart entry; if
            // it passes, the network is skipped entirely.
            valid=new Md5Checker().verifyFile(chartFile, ce.fileSize, ce.md5);
            if(valid)
            {
                // the chart file is already there and valid
                ce.status = 8;
                pack.incrementActive();
                pack.incrementInstalled();
                notifyListeners();
            }
            else
            {
                synchronized(downloadEntries)
                {
                    if(!cde.pack.isDownloading() && (cde.source.status & 1)==0)
                    {
                        String title=cde.source.fileName;
                        android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(cde.uri);
                        request.setMimeType(cde.mimeType);

                        request.setTitle(cde.getPath());
                        // The DownloadManager id is used as the map key.
                        cde.downloadId = downloadManager.enqueue(request);
                        cde.pack.incrementActive();
                        // Status becomes exactly 1, which sets the bit tested above, and both
                        // attempt counters start again at zero.
                        cde.source.status = 1;
                        cde.source.retries=0;
                        cde.source.attempts=0;
                        ((DownloadEntryStore)downloadEntries).putEntry(cde.downloadId,cde);
                        started=true;
                    }
                }
            }
        }
        return started;
    }

    /**
     * Delegates to cleanup; a second call only repeats the field resets, because the receiver and
     * downloader are already null.
     */
    @Override
    public void close()
    {
        cleanup();
    }

    /**
     * Resets the retry count and starts downloading the packs list
     */
    public void restartDownload()
    {
        retryCount=0;
        enqueueDownload();
    }

    /**
     * Called from the ChartInstallRequest when it has finished installing the chartfile
     * @param downloadId The id of the download the request was based on
     * @param success <code>true</code> if the install was a success, false on error
     * @param ex The error of a failed install, or null
     */

    public void onInstallEnded(long downloadId,boolean success,Throwable ex)
    {
        Long downloadIdKey=downloadId;
        DownloadEntry cde;
        synchronized(downloadEntries)
        {
            cde = (DownloadEntry)((DownloadEntryStore)downloadEntries).entries.get(downloadIdKey);
            if(cde!=null)
            {
                ChartPack pack=cde.pack;
                ChartEntry chart=cde.source;
                if(success)
                {
                    // Success sets status 8, the same value startDownload gives a file that
                    // already verifies.
                    chart.status=8;
                    chart.error=null;
                    pack.incrementInstalled();
                }
                else
                {
                    // A failure clears bit 4 and sets 0x20: for example, status 5 becomes 0x21,
                    // and attempts grows by one.
                    chart.status=chart.status & ~4;
                    chart.status|=0x20;
                    chart.error=ex;
                    chart.attempts++;
                    String.format("OnEndInstall(%s) failed, ninstretries=%d", downloadId,chart.attempts);
                    Log.e("download","OnEndInstall: downloadId "+downloadId+" failed");
                    // On the third failed install the chart is recorded on the pack as failed.
                    if(chart.attempts>2)
                        pack.addFailedChart(chart);
                }

                // After one or two failed installs the entry stays tracked. It is dropped from the
                // store and the service on success, or once attempts exceeds 2.
                if(success || chart.attempts>2 )
                {
                    ((DownloadEntryStore)downloadEntries).entries.remove(downloadIdKey);
                    downloadManager.remove(downloadId);
                }
            }
            else  Log.e("download","OnEndInstall: downloadId "+downloadId+" not in map");
            // Listeners are told even when the id was not in the store.
            notifyListeners();
        }
    }

    /**
     * A collected instance still unregisters its receiver and closes its downloader.
     */
    @Override
    protected void finalize() throws Throwable
    {
        cleanup();
        super.finalize();
    }

    /**
     * Walks every download the service reports. An id already in the store is counted as running.
     * An unknown id whose title matches a buildDownloadMap key is adopted as a new entry with
     * status 1. Any other id is removed from the service, unless it is the packs-list download.
     */
    public void syncDownloads()
    {
        synchronized(downloadEntries)
        {
            int nstarted=0;
            int ndownloads=0;

            HashMap downloadMap=buildDownloadMap();
            downloadManager=(DownloadManager)ScanNavActivity.getCurrentActivity().getSystemService(Context.DOWNLOAD_SERVICE);

            DownloadManager.Query q = new DownloadManager.Query();
            // An empty Query applies no id or status filter.
            Cursor c = downloadManager.query(q);
            int idIndex = c.getColumnIndex(DownloadManager.COLUMN_ID);
            int statusIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int uriIndex = c.getColumnIndex(DownloadManager.COLUMN_URI);
            int titleIndex = c.getColumnIndex(DownloadManager.COLUMN_TITLE);
            int bytesSoFarIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            int totalBytesIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);

            boolean hasRow=c.moveToFirst();
            while(hasRow)
            {
                long id=c.getLong(idIndex);
                int status=c.getInt(statusIndex);
                String statusLabel=ChartDownloadManager.statusText(c);
                
                String title=c.getString(titleIndex);
                String uri=c.getString(uriIndex);
                int currentSize=c.getInt(bytesSoFarIndex);
                int totalSize=c.getInt(totalBytesIndex);

                l2:
                {
                    if(((DownloadEntryStore)downloadEntries).getEntry(id)==null)
                    {
                        PackSourcePair pair=(PackSourcePair)downloadMap.get(title);
                        if(pair==null)
                        {
                            // The packs-list download has no pack key, so it is exempted here;
                            // otherwise it would be removed while still downloading.
                            if(id!=downloadId)
                                downloadManager.remove(id);
                            break l2;
                        }
                        DownloadEntry cde = new DownloadEntry(this,pair.pack,pair.source,Uri.parse(uri),"snmap");

                        cde.downloadId = id;

                        cde.pack.incrementActive();
                        cde.source.status = 1;
                        cde.source.retries=0;
                        ((DownloadEntryStore)downloadEntries).putEntry(id,cde);
                        ++nstarted;
                    }
                    else ++ndownloads;
                }

                hasRow=c.moveToNext();
            }
            c.close();

        // nstarted counts adopted rows and ndownloads counts rows already tracked. When both are
        // zero, the downloader is neither created nor woken.
        if(nstarted>0||ndownloads>0)
        {
            if(downloader  == null ) downloader = new ChartDownloader(downloadManager,downloadEntries);
            downloader.wake();
        }
        }
    }

    /**
     * True only while the packs-list download is tracked; chart downloads are not counted.
     */
    public boolean isActive()
    {
        return downloadId!=-1;
    }

    /**
     * The new listener is called once straight away with the current state. listeners is a
     * HashSet, so adding an equal listener again keeps a single copy.
     */
    public void addListener(DownloadListener listener)
    {
        if(listeners==null)listeners=new HashSet();
        listeners.add(listener);
        listener.onDownloadChanged();
    }

    /**
     * Does nothing before the first addListener.
     */
    public void removeListener(DownloadListener listener)
    {
        if(listeners!=null)
            listeners.remove(listener);
    }
}
