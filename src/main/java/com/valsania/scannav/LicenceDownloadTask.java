/*
 * Fetches a licence response over HTTP on a background thread and hands it to the activity on the
 * UI thread. doInBackground reads the whole body, records any failure in ErrorHolder, and appends
 * that failure to the returned text between #err and #end lines. onPostExecute tries the JSON
 * handler, then the licence parser, closes the progress dialog, and restarts chart downloads only
 * if one of them processed the response.
 */
package com.valsania.scannav;

import android.os.AsyncTask;
import android.util.Log;

import com.valsania.scannav.charts.ChartDownloadManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

class LicenceDownloadTask extends AsyncTask<String, Integer, String>
{
	final LicenceActivity activity;
	
	LicenceDownloadTask(LicenceActivity activity)
	{
		this.activity=activity;
	}
  /**
   * urls[0] is the address; an optional urls[1] is written to the connection as the request body.
   */
  protected String doInBackground(String... urls)
  {
    String response = null;
    String request = null;

    if( urls.length > 1 )
      request = urls[1];

    // Cleared first so that a failure from an earlier run is not reported again.
    ErrorHolder.errorMessage = null;

    HttpURLConnection connection = null;

    URL url = null;

    try
    {
      url = new URL(urls[0]);		
      connection = (HttpURLConnection)url.openConnection();
      connection.setRequestMethod("GET");
      connection.setDoOutput(true);
      // The read timeout is 100000 ms, that is 100 seconds; no connect timeout is set.
      connection.setReadTimeout(100000);

      connection.setRequestMethod("GET");
      connection.connect();

      if( request != null )
      {
        OutputStreamWriter w = new OutputStreamWriter(
          connection.getOutputStream());

        w.write(request);
        w.flush();
      }

      BufferedReader reader = new BufferedReader(
        new InputStreamReader(connection.getInputStream()));

      String line = null;
      StringBuilder sb = new StringBuilder();

      while( (line = reader.readLine()) != null )
      {
        // readLine drops line ends, so each line gets a single newline back, e.g. CRLF input comes
        // out with LF endings.
        sb.append(line + '\n');
      }

      response = sb.toString();
    }
    catch( MalformedURLException mfe )
    {
      ErrorHolder.errorMessage = mfe.getMessage();
      ErrorHolder.errorMessage += Log.getStackTraceString(mfe);
      mfe.printStackTrace();
    }
    catch( ProtocolException pe )
    {
      ErrorHolder.errorMessage = pe.getMessage();
      ErrorHolder.errorMessage += Log.getStackTraceString(pe);
      pe.printStackTrace();
    }
    catch( IOException ioe )
    {
      ErrorHolder.errorMessage = ioe.getMessage();
      ErrorHolder.errorMessage += Log.getStackTraceString(ioe);
      ioe.printStackTrace();
    }
    finally
    {
      if( connection != null )
        connection.disconnect();
    }

    // A failed fetch leaves response null, so the result then consists of the error block alone.
    String eMessage = ErrorHolder.errorMessage;

    if( (eMessage != null) && (eMessage.length() > 0) )
    {
      if( response == null )
        response = "";

      response += "\n#err\n" + eMessage + "\n#end\n";
    }

    return(response);
  }
  
  protected void onPostExecute(String response)
  {
    boolean processed = false;

    final String eMessage = ErrorHolder.errorMessage;
    if( (eMessage != null) && (eMessage.length() > 0) )
      activity.logDebug("\nError:\n" + eMessage + "\n", true);

    if( response != null )
    {
      // The JSON handler gets the first try; the licence parser runs only when it returns false.
      processed = activity.handleJsonResponse(response);
      if( !processed )
      {
        processed = LicenceActivity.processLicenceResponse(activity,response);
      }
    }
    if( activity.progressDialog != null )
    {
      activity.progressDialog.dismiss();
    }
    else
    {
      activity.logDebug("*** OnPostExecute: Progress is NULL!! ***", true);
    }
    // Cleared whether or not the response was handled.
    activity.resultHandler = null;
    if( processed )
    {
      // Downloads restart only after a processed response, and only when a manager is returned.
      final ChartDownloadManager cdm = ChartDownloadManager.getOrCreateInstance(false);
      
      if( cdm != null )
      {
        cdm.restartDownload();
      }
    }
  }
  
  
}
