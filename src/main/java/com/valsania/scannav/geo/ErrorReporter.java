/*
 * Collects crash reports and sends them later. After register, it becomes the default
 * uncaught-exception handler. On a crash it builds a text report and writes it as a private file
 * named stack-<random>.stacktrace in the app files directory, then passes the exception on to the
 * previous handler. The report holds the exception, package and device details, storage sizes, a
 * logcat dump, custom pairs, preferences, and the stack traces of the exception and its causes. On
 * a later run, sendReports gathers the files that StacktraceFilter accepts, from filesDir or its
 * later subdirectory, deletes them and offers their text through a send chooser.
 * moveReportsToLater and deleteReports manage the same files.
 */
package com.valsania.scannav.geo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;

import app.text.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public class ErrorReporter implements java.lang.Thread.UncaughtExceptionHandler {
	
	/**
	 * Created by the first getInstance call, using that call's context.
	 */
	private static ErrorReporter instance;
	/**
	 * Set only by register. uncaughtException reads package info and preferences through it, so
	 * register must run before a crash is handled.
	 */
	private Context context=null;
	/**
	 * The default handler that was in place before register. uncaughtException forwards each
	 * exception to it after saving the report, so the platform's normal crash handling still runs.
	 */
	private  java.lang.Thread.UncaughtExceptionHandler previousHandler=null;

		/**
		 * The fields below are filled by uncaughtException just before formatting. They stay null
		 * until then, and later ones stay null if reading package info throws partway.
		 */
		private String version;
		private String buildDate;
		private String packageName;
		private String filesDir;
		private String manufacturer;
		private String release;
		private String sdkVersion;
		private String board;
		private String brand;
		private String cpuAbi;
		private String device;
		private String display;
		private String fingerprint;
		private String host;
		private String buildId;
		private String model;
		private String product;
		private String tags;
		private String buildTime;
		private String buildType;
		private String user;
		/**
		 * Key/value pairs printed under Custom Informations. Keys and values are cast to String
		 * when the report is built.
		 */
		private HashMap customInfo = new HashMap();
		/**
		 * Subdirectory of filesDir that holds reports set aside by moveReportsToLater.
		 */
		private String laterDir;
	/**
	 * Returns the report file names in one of the two directories. mkdirs runs first because
	 * File.list returns null for a directory that does not exist.
	 */
	private String[] listReports(boolean laterReports) {
		File dir = new File((laterReports ? laterDir : filesDir) + "/");
		dir.mkdirs();
		return dir.list(new StacktraceFilter(this));
	}
		public static ErrorReporter getInstance(Context appContext)
		{
			if (instance == null) {
				instance = new ErrorReporter(appContext);
			}
			return instance;
		}
		
		
		/**
		 * Reads every report in the chosen directory and deletes each one, but only the first six
		 * go into the text, since c is tested as 0 through 5 before it fails. Any exception is
		 * printed and swallowed, so a failed send leaves already-deleted files gone.
		 */
		public void sendReports(Context context, boolean laterReports)
		{
			try {
				boolean sendReports = listReports(laterReports).length > 0;
				if (sendReports) {
					String debugText = "";
					String dir = laterReports ? laterDir : filesDir;
					int c=0;
					for (String reportFileName : listReports(laterReports)) {
						File reportFile = new File(dir, reportFileName);
						if (c++<=5) {
							debugText+="New Trace collected :\n";
							debugText+="=====================\n ";
							BufferedReader input = new BufferedReader(new FileReader(
									reportFile));
							String line;
							while ((line = input.readLine()) != null) {
								debugText+=line+"\n";
							}
							input.close();
						}

						reportFile.delete();
					}

					sendReport(context, debugText);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		

		/**
		 * Deletes every listed report in the chosen directory without sending it.
		 */
		public void deleteReports(boolean laterReports)
		{
			String dir = laterReports ? laterDir : filesDir;
			for (String reportFileName : listReports(laterReports))
				new File(dir, reportFileName).delete();
		}
		/**
		 * Renames the current reports into laterDir, so a later sendReports or deleteReports call
		 * with laterReports true handles them.
		 */
		public void moveReportsToLater()
		{
			//get only the existing reports!
			String[] existingReports = listReports(false);
			// Needed because renameTo fails when the target directory is missing, and
			// listReports(false) only creates filesDir.
			new File(laterDir).mkdirs();
			for (String reportFileName : existingReports)
				new File(filesDir, reportFileName).renameTo(new File(laterDir,reportFileName));
		}

		/**
		 * A second call keeps the handler saved the first time and only logs. Saving the current
		 * default again would store this object itself, and its uncaughtException would then call
		 * itself.
		 */
		public void register(Context appContext)
		{

			if (previousHandler==null) {
				previousHandler = Thread.getDefaultUncaughtExceptionHandler();
			} else {
				Log.e("ErrorReporter", String.format("Warning ! mPreviousHandler is already assigned!! this=0x%x , mPreviousHandler=0x%x",hashCode(),previousHandler.hashCode()));
			}		
			
			context = appContext;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
		/**
		 * True when the chosen directory holds at least one report. hasLaterReports is the same
		 * check fixed to the later directory.
		 */
		public boolean hasReports(boolean modeLater)
		{
			return listReports(modeLater).length>0;
		}
		public boolean hasLaterReports(){
			return listReports(true).length>0;
		}
		
		/**
		 * The message/rfc822 type makes the chooser offer mail apps. The collected text becomes
		 * the body, with a fixed recipient and subject.
		 */
		private void sendReport(Context c, String debugText) {

			final Intent intent = new Intent(Intent.ACTION_SEND);

			debugText= Strings.concat(debugText,"\n\n");
			intent.putExtra(Intent.EXTRA_EMAIL,
					new String[] { "postmaster@crash-reports.example" });
			intent.putExtra(Intent.EXTRA_TEXT, debugText);
			intent.putExtra(Intent.EXTRA_SUBJECT,
					"*** AndroNav Crash Report ***");
			intent.setType("message/rfc822");
			c.startActivity(Intent.createChooser(intent,"Title:"));
		}

		/**
		 * Only resolves the two storage paths. The context and previous handler are set later by
		 * register.
		 */
		public ErrorReporter(Context appContext) {

			this.filesDir=appContext.getFilesDir().getAbsolutePath();

			this.laterDir=this.filesDir+"/later";

		}

	/**
	 * Runs on the crashing thread. The header and exception summary go into builder, the device
	 * and log sections into info, and everything after that is appended to the Report string. The
	 * file is written before the exception is forwarded.
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		// STEP 1: We compute the debug informations
		Date CurDate = new Date();
		// One writer pair serves the main trace and every cause. The buffer is cleared before each
		// cause, so only that cause's trace is appended.
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);

		String Report  = Strings.concat("Error Report collected on : "+ CurDate.toString(), "\n");

		StringBuilder builder= Strings.startBuilder(Report);
		builder.append(exception.toString());

		builder.append(Strings.concat("\n\nInformations :\n==============\n\n",""));
		// 2- read the package info

		final Context context = this.context;

		{
			try {
				PackageManager packagemanager = context.getPackageManager();
				PackageInfo packageinfo = packagemanager.getPackageInfo(context.getPackageName(), 0);

				this.version =String.format("%s  build: %d",packageinfo.versionName, packageinfo.versionCode);
				// The build date is a fixed timestamp passed through the default format, not a
				// value read from the package.
				this.buildDate =TimeFormats.getDefaultFormat().format(new Date(1593352965609L)); //format date
				this.packageName = packageinfo.packageName;
				this.manufacturer = Build.MANUFACTURER;
				this.release = Build.VERSION.RELEASE;
				this.sdkVersion =Integer.toString(Build.VERSION.SDK_INT);
				this.board = Build.BOARD;
				this.brand = Build.BRAND;
				this.cpuAbi = Build.CPU_ABI;
				this.device = Build.DEVICE;
				this.display = Build.DISPLAY;
				this.fingerprint = Build.FINGERPRINT;
				this.host = Build.HOST;
				this.buildId = Build.ID;
				this.model = Build.MODEL;
				this.product = Build.PRODUCT;
				this.tags = Build.TAGS;
				this.buildTime =TimeFormats.getDefaultFormat().format(new Date(Build.TIME));
				this.buildType = Build.TYPE;
				this.user = Build.USER;
			} catch (Exception e) {
				e.printStackTrace();
			}}
		{	StringBuilder info = new StringBuilder("** Application Info **");
			info.append(Strings.appendPair(Strings.appendPair(Strings.appendPair(Strings.startBuilder("\nVersion : "), this.version, info, "\nBuildDate : "), this.buildDate, info, "\nPackage : "), this.packageName, info, "\nFilePath : ").append(filesDir).toString());
			info.append("\n\n** System Info **");
			info.append(Strings.appendPair(Strings.appendPair(Strings.appendPair(Strings.appendPair(Strings.appendPair(Strings.appendPair(Strings.appendPair(Strings.appendPair(Strings.appendPair(Strings.appendPair(Strings.appendPair(Strings.appendPair(Strings.appendPair(Strings.appendPair(new StringBuilder().append("\nAndroid Version : "), this.release, info, "\nSDK : "), this.sdkVersion, info, "\nManufacturer : "), this.manufacturer, info, "\nProduct : "),  this.product, info, "\nModel : "),  this.model, info, "\nBoard : "),  this.board, info,	"\nBrand : "),  this.brand, info, "\nCpu_Abi : "),  this.cpuAbi, info, "\nDevice : "),   this.device, info, "\nDisplay : "),  this.display, info, "\nFinger Print : "),  this.fingerprint, info, "\nHost : "),   this.host , info, "\nID : "),   this.buildId, info, "\nTags : "),   this.tags, info, "\nTime : ").append(this.buildTime).toString());
			StringBuilder userInfo=Strings.appendPair(Strings.appendPair(new StringBuilder().append("\nType : "), this.buildType, info, "\nUser : "), this.user, info, "\nTotal Internal memory : ");
			// Total internal size is block count times block size. For example, 1,000,000 blocks
			// of 4096 bytes give 4,096,000,000 bytes. Both values are held as long before
			// multiplying, so the product does not overflow int.
			File root = Environment.getDataDirectory();
			StatFs stat = new StatFs(root.getPath());
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			info.append(userInfo.append(totalBlocks * blockSize).toString());

			File path = Environment.getDataDirectory();
			StatFs stat2 = new StatFs(path.getPath());
			long blockSize2 =  stat2.getBlockSize();
			long availableBlocks =  stat2.getAvailableBlocks();
			// Free space is found the same way from the available block count.
			info.append("\nAvailable Internal memory : "+availableBlocks * blockSize2);
			info.append("\n========================== LOGCAT ======================\n");
			try {
				// logcat -d dumps the current buffer and exits, so the read loop ends at end of
				// stream. An IOException only cuts the log section short.
				String command = "logcat -d";
				Process process = Runtime.getRuntime().exec(command);
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(process.getInputStream()));
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					info.append(line+"\n");
				}

			} catch (IOException e) {
			}

			// From here on, every section is appended to the Report string.
			Report=builder.append(info.append("\n========================== ENDLOGCAT ======================\n").toString()).toString();
		}
		// If there's user supplied data, add that
		if (!customInfo.isEmpty()) {
			Iterator iterator = customInfo.keySet().iterator();
			Report=Strings.concat(Report,"\n\nCustom Informations :\n=====================\n");
			String customText = "";
			while (iterator.hasNext()) {
				String curKey = (String) iterator.next();
				String curVal = (String) customInfo.get(curKey);
				customText+=curKey + " = " + curVal  + "\n";
			}
			Report=Strings.concat(Report,customText);
		}

		Report=Strings.concat(Report,"\n\nPreferences :\n=====================\n");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Map<String, ?> map = prefs.getAll();
		String prefVals=new String();
		// Each preference is shown with its runtime class. For example, key zoom holding Integer 5
		// prints 'zoom (class java.lang.Integer) : 5'.
		for(Map.Entry<String,?> entry : map.entrySet()) {
			Object v = entry.getValue();
			String type = v.getClass().toString();
			prefVals=Strings.concat3(prefVals,"\n",(entry.getKey() + " (" + type+ ") : " + v.toString()));
		}
		Report=Strings.concat(Report,prefVals);

	Report=Strings.concat(Report,"\n\nStack : \n======= \n");
		exception.printStackTrace(printWriter);
		Report=Strings.concat(Report,result.toString());
	Report=Strings.concat(Report,"\n\n");
		// Append the traces of the causes
		Report=Strings.concat(Report,"Cause : \n======= \n");
		// Walks the cause chain to its end and appends each cause's full trace in order.
		Throwable cause = exception.getCause();
		while (cause != null) {
			((StringWriter) result).getBuffer().setLength(0);
			cause.printStackTrace(printWriter);
			Report=Strings.concat(Report,result.toString());
			cause = cause.getCause();
		}
		printWriter.close();
		// FOOTER
	Report=Strings.concat(Report,"****  End of current Report ***");
		// STEP 2: we write the Error report on the disk
		try {
			// The name uses a random number below 99999, so two reports can share a name. Opening
			// it in private mode then replaces the older file.
			Random generator = new Random();
			int random = generator.nextInt(99999);
			String FileName = "stack-" + random + ".stacktrace";

			FileOutputStream trace = context.openFileOutput(FileName,
					Context.MODE_PRIVATE);
			// getBytes uses the platform default charset, and FileReader in sendReports reads the
			// file back with the same default.
			trace.write(Report.getBytes());
			trace.close();

		
		} catch (Exception e) {
		}
		
       // STEP 3: we call the original Handler
		previousHandler.uncaughtException(thread, exception);		
	}
}
