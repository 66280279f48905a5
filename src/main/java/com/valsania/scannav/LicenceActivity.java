/*
 * Runs the licence activation screen: it gathers device identifiers into tagged 64-bit values and
 * hands them to native code, then builds a request from the form fields, the native configuration
 * text and build details, and starts a background download behind a progress dialog. The server
 * reply is split into #-headed sections, or read as a JSON object, and its licence text goes back
 * to native code, whose integer result selects a success or an error dialog. In sendLicenceRequest
 * the ids are registered before GenerateCfg is called. Form values are kept in default shared
 * preferences and refill the form in onCreate.
 */
package com.valsania.scannav;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

import com.valsania.scannav.geo.TimeFormats;

/**
 * The static helpers take the activity as a parameter and work on its views, dialogs and section
 * array, so they need a created instance whose layout is set.
 */
public class LicenceActivity extends Activity {

	public LicenceActivity() {
		new LinkedHashMap<String, String>(0, 0.75f, true);
	}
	
	/**
	 * RegisterLicenceCodes returns a positive value on success, which is formatted into the
	 * acknowledgement text; errorMessage turns zero and negative values into text.
	 */
	private static native int RegisterLicenceCodes(String StrLic);
	/**
	 * Receives the tagged identifiers built by registerDeviceIds; the array is empty if no source
	 * gave a usable value.
	 */
	private static native void RegisterHwids(long[] hwids);
	/**
	 * sendLicenceRequest expects the returned text to hold NewLKEY: and NewHWID: entries, each
	 * ending in a newline.
	 */
	private static native String GenerateCfg();
	
 	/**
 	 * Each identifier is parsed as hex, cut to its low 56 bits and tagged in the top byte with its
 	 * source: 6 for the secure Android id, 7 for the telephony device id, 8 for the SIM serial and
 	 * 1 for both MAC addresses. Zero values and unparseable strings are dropped. An exception
 	 * outside the inner guards skips the remaining sources, but the ids collected so far are still
 	 * registered.
 	 */
 	public static void registerDeviceIds(Context cx) {

        ArrayList<Long> l = new ArrayList<Long>();
		try 
		{
			String androidId = Settings.Secure.getString(cx.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			
			if (!androidId.equals("9774d56d682e549c")) {
				// Example: id "1f" gives 0x1f, which the mask leaves unchanged, and the tag makes
				// it 0x060000000000001F. longValue keeps only the low 64 bits of longer strings,
				// and the mask then drops the top two of 16 hex digits.
				long ahex = new BigInteger(androidId, 16).longValue() & 0xFFFFFFFFFFFFFFL;
				ahex = ahex | 0x600000000000000L;
				l.add(ahex);
			}
			
			// Device id and SIM serial number
			try {
				TelephonyManager tm = (TelephonyManager) cx
						.getSystemService(Context.TELEPHONY_SERVICE);
				if (tm != null) {
					String dev = tm.getDeviceId();
					if (dev != null) {
						try {
							// The value is parsed in base 16 even when it holds only digits; a
							// string with any other character throws NumberFormatException, which
							// is reported in a toast.
							long hexdev = new BigInteger(dev, 16).longValue();
							if (hexdev != 0) {
								hexdev = hexdev & 0xFFFFFFFFFFFFFFL;
								hexdev = hexdev | 0x700000000000000L;
								l.add(hexdev);
							}
						} catch (NumberFormatException ex) {
                            ScanNavActivity.showToast(String.format("Exception %s", ex.getMessage()));
							ex.printStackTrace();
						}
					}
					String simnb = tm.getSimSerialNumber();
					if (simnb != null) {
						try {
							long hexsimnb = new BigInteger(simnb, 16)
									.longValue();
							if (hexsimnb != 0) {
								hexsimnb = hexsimnb & 0xFFFFFFFFFFFFFFL;
								hexsimnb = hexsimnb | 0x800000000000000L;
								l.add(hexsimnb);
							}
						} catch (NumberFormatException ex) {
                            ScanNavActivity.showToast(String.format("Exception %s", ex.getMessage()));
							ex.printStackTrace();
						}
					}
				}

			} catch (Exception exy) {
			}

			// Wi-Fi MAC address
			try {
				// Only the wlan0 interface address feeds the list; when it is unavailable, mac
				// stays null and no Wi-Fi id is added.
				String mac = getWifiMacAddress();
				WifiManager wfm;
				if(mac==null)
				{
					wfm = (WifiManager) cx.getSystemService(Context.WIFI_SERVICE);
					if (wfm != null) 
					{
						// the Wi-Fi manager address is checked but not used
						WifiInfo wifi_conn = wfm.getConnectionInfo();
						wifi_conn.getMacAddress().equals("02:00:00:00:00:00");
					}
					mac = null;
				} 
				if (mac != null) {
					try {
						// Example: "00:11:22:33:44:55" becomes 0x001122334455, which fits in 56
						// bits, and is tagged as 0x0100001122334455.
						mac = mac.replaceAll(":", "");
						long hexmac = new BigInteger(mac, 16)
								.longValue();
						if (hexmac != 0) {
							hexmac = hexmac & 0xFFFFFFFFFFFFFFL;
							hexmac = hexmac | 0x100000000000000L;
							l.add(hexmac);
						}
					} catch (NumberFormatException ex) {
                        ScanNavActivity.showToast(String.format("Exception %s", ex.getMessage()));
						ex.printStackTrace();
					}
				}
			} catch (Exception exr) {
			}

			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
					.getDefaultAdapter();
			if (mBluetoothAdapter != null) {
				// Bluetooth uses the same tag 1 as Wi-Fi, so the two values differ only in their
				// low bits; parse failures here are dropped without a toast.
				String btmac = mBluetoothAdapter.getAddress();
				if (btmac != null) {
					try {
						btmac = btmac.replaceAll(":", "");
						long hexmac = new BigInteger(btmac, 16).longValue();
						if (hexmac != 0) {
							hexmac = hexmac & 0xFFFFFFFFFFFFFFL;
							hexmac = hexmac | 0x100000000000000L;
							l.add(hexmac);
						}
					} catch (NumberFormatException ex) {
						
					}
				}
			}

		} catch (Exception e1) {

		}

		long hwlist[] = new long[l.size()];
		for (int i = 0; i < l.size(); i++) {
			hwlist[i] = l.get(i);
		}
		// A failure here is shown as a titled message rather than thrown to the caller.
		try {
             RegisterHwids(hwlist);
		} catch (Exception e) {
			e.printStackTrace();
            ScanNavActivity.showTitledMessage(String.format("Exception %s", e.getMessage()), "Native Code not found");
		}
	
}
	
    /**
     * Looks for an interface named wlan0, ignoring case, and formats its hardware address as
     * upper-case hex pairs joined by colons. %02X prints a negative byte as two unsigned digits,
     * so -86 becomes "AA"; bytes 00 11 22 33 44 55 give "00:11:22:33:44:55" once the trailing
     * colon is removed. Returns null if no such interface has an address or enumeration fails.
     */
    private static String getWifiMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] mac = intf.getHardwareAddress();
                if (mac==null) continue;

                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) buf.append(String.format("%02X:",aMac));
                if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
                return buf.toString();
            }
        } catch (Exception ex) { } // exceptions are ignored
        return null;
    }
	
    /**
     * Reads optional msg, err, lic and dbg keys; optString returns an empty string for a missing
     * key, so absent keys show nothing. Dialogs open in the order message, error, licence result,
     * debug. Returns true only when lic registers with a positive result; malformed JSON prints
     * the stack trace and returns false.
     */
    final boolean handleJsonResponse(String jsonResponse)
    {
    	try {
    		JSONObject json = new JSONObject(jsonResponse);
    		String dbg = json.optString("dbg");
    		String msg = json.optString("msg");
    		String err = json.optString("err");
    		String lic = json.optString("lic");
    		boolean isLicence = false;
    		if(msg!=null&&msg.length()>0)
    			showMessageDialog(msg, "Message");
    		if(err!=null&&err.length()>0)
    			showMessageDialog(err, getText(R.string.err));
    		if(lic!=null&&lic.length()>0)
    		{
	           	int value = RegisterLicenceCodes(lic);
	            if(value>0)
	            {
	            	isLicence=true;
	            	String msgFmt = getText(R.string.lic_acknowledge).toString();
	            	CharSequence title = getText(R.string.lic_ack_title);
	                String msg2 = String.format(msgFmt, value);
	            	showAcknowledgeDialog(msg2, title);
	            }
	            else
	            {
	            	CharSequence title = getText(R.string.err_activation);
	                String msg2 = errorMessage(value);
	            	showMessageDialog(msg2, title);
	            }
    		}	
    		if(dbg!=null&&dbg.length()>0)
    			showMessageDialog(dbg, "Debug");
    		return isLicence;
    	} catch (Exception e){
    		e.printStackTrace();
    		return false;
    	}
    }
        
	/**
	 * When this activity is finishing, the main activity hosts the dialog instead, and the method
	 * returns false if neither is available. The OK button carries a FinishClickListener bound to
	 * this activity.
	 */
	private boolean showAcknowledgeDialog(CharSequence message, CharSequence title) {
		
		Activity act = isFinishing() ? ScanNavActivity.getMainActivity() : this;
		if(act==null) return false;
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok_button, new FinishClickListener(this));
		builder.show();
		return true;
	}
	/**
	 * Uses the same host choice as showAcknowledgeDialog, but the OK button only closes the
	 * dialog.
	 */
	private boolean showMessageDialog(CharSequence message, CharSequence title) {
		Activity act = isFinishing() ? ScanNavActivity.getMainActivity() : this;
		if(act==null) return false;
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok_button, null);
		builder.show();
		return true;
	}
    /**
     * The section that plain lines go to. It starts at 5, the end slot that processLicenceResponse
     * does not read, so lines before the first header are stored but never shown.
     */
    private int currentSection= 5;
    /**
     * Slots are 0 lic, 1 msg, 2 err, 3 dbg, 4 json and 5 end; processLicenceResponse replaces the
     * array with six nulls before each parse.
     */
    String[] sections= new String[]{"","","","","",""};
    /**
     * Header lines are consumed and never stored; a header matching none of the prefixes leaves
     * the current section as it was. Every other line is appended with a newline, so lines "A" and
     * "B" give "A\nB\n". currentSection keeps its value from any earlier response.
     */
    private void parseResponseLine(String line)
    {
    	if(line.startsWith("#"))
    	{// a line starting with # selects the section for the following lines
    		if(line.startsWith("#msg"))
    			currentSection=1;
    		else if(line.startsWith("#lic"))
    			currentSection=0;
    		else if(line.startsWith("#err"))
    			currentSection=2;
    		else if(line.startsWith("#dbg"))
    			currentSection=3;
    		else if(line.startsWith("#json"))
    			currentSection=4;
    		else if(line.startsWith("#end"))
    			currentSection=5;
    	} else if (currentSection >= 0 && currentSection <= 5)
    	{
    		// The first line replaces null rather than being concatenated onto it, which would
    		// otherwise add a leading "null".
    		if(sections[currentSection]==null)
    			sections[currentSection] = line + "\n";
    		else
    			sections[currentSection] += line + "\n";
    	}
    }
	
	/**
	 * A toast is always shown; the text goes into edDebug only if the current layout has that
	 * view, and it replaces the old text unless append is true.
	 */
	final void logDebug(String s, boolean append)
	{
        ScanNavActivity.showToast(s);
		EditText text = (EditText)findViewById(R.id.edDebug);
		if(text!=null)
		{
			text.setText(append?(text.getText().toString()+s):s);
		}
	}
	
	/**
	 * Keeps ASCII letters, digits, '-', '_' and '.', and writes every other character as % plus
	 * the hex of its first ISO-8859-1 byte. Example: "a b" becomes "a%20b" and 'é' becomes "%E9";
	 * characters outside ISO-8859-1 encode to the replacement '?' and appear as "%3F".
	 */
	private static String urlEncode(String s)
	{
	    String result = new String();
	    Charset cs=Charset.forName("ISO-8859-1");
	    for (char c : s.toCharArray())
	    {
	        if ( ('A'<=c && c<='Z') || ('a'<=c && c<='z') || ('0'<=c && c<='9') || c == '-' || c == '_' || c == '.')
	            result+=c;
	        else
	            result=result + String.format("%%%02X", cs.encode(String.valueOf(c)).get());
	    }		
	    return result;
	}

	/**
	 * Splits a line-based reply into sections, shows any msg and err text, and registers the lic
	 * section with native code. Returns false when there is no lic section or registration gives
	 * zero or less; if a json section exists, its handleJsonResponse result replaces that value.
	 */
	static boolean processLicenceResponse(LicenceActivity activity, String responseStr) 
	{
		boolean res = true;
		
		LicenceActivity act = activity;
    	act.sections=new String[6];
    	
    	// getBytes and InputStreamReader both use the platform default charset, so the text comes
    	// back unchanged as lines.
    	byte[] bs = responseStr.getBytes();

		ByteArrayInputStream response = new ByteArrayInputStream(bs);
		BufferedReader in = new BufferedReader(new InputStreamReader(response));
		String line=null;
		try {
			while((line=in.readLine())!=null)
			{
				act.parseResponseLine(line);
				System.out.println(line);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if(act.sections[1]!=null&&act.sections[1].length()>0)
			act.showMessageDialog(act.sections[1], "Message");
        if(act.sections[2]!=null&&act.sections[2].length()>0)
      		act.showMessageDialog(act.sections[2], act.getText(R.string.err));
       	if(act.sections[0]!=null&&act.sections[0].length()>0)
       	{       
	        // The whole lic section, embedded newlines included, goes to native code in one call.
	        int value = RegisterLicenceCodes(act.sections[0]);
	        if(value>0)
	        {
	            String msgFmt = act.getText(R.string.lic_acknowledge).toString();
	            CharSequence title = act.getText(R.string.lic_ack_title);
	            String msg = String.format(msgFmt, value);
	        	act.showAcknowledgeDialog(msg, title);
	        }
	        else
	        {
	        	CharSequence title = act.getText(R.string.err_activation);
	            String msg = act.errorMessage(value);
	        	act.showMessageDialog(msg, title);
	        	res = false;
	        }
       	} else res = false;
       	if(act.sections[4]!=null&&act.sections[4].length()>0)
       	{
       		res = act.handleJsonResponse(act.sections[4]);
       	}
       	return res;
	}

	
	/**
	 * Needs the form laid out, since it reads the five EditText fields. It registers the ids,
	 * reads the native config, builds the info text and the query URL, saves the form, opens the
	 * progress dialog and finally starts LicenceDownloadTask.
	 */
	static void sendLicenceRequest(LicenceActivity activity)
	{
		LicenceActivity act = activity;
        registerDeviceIds(act);
        // The ids were registered just above, so the native call has received them before the
        // configuration is generated.
        String cfg = GenerateCfg();
        String lkeyStr = "NewLKEY:";
        // Takes the text between the marker and the next newline: a config containing
        // "NewLKEY:ABC\n" yields "ABC". NewHWID: below is read by the same rule.
        int l = cfg.indexOf(lkeyStr);
        String LongKey = cfg.substring(l+lkeyStr.length(), cfg.indexOf('\n',l+lkeyStr.length()));
        String hwids = "NewHWID:";
        l = cfg.indexOf(hwids);
        String LogHWid = cfg.substring(l+hwids.length(), cfg.indexOf('\n',l+hwids.length()));
		// Describes the device in the info text with one name:value line per Build field.
		String Popacker = String.format("Android SDK:%d\n", Build.VERSION.SDK_INT);
		Popacker += String.format("Android BOARD:%s\n", Build.BOARD);
		Popacker += String.format("Android BRAND:%s\n", Build.BRAND);
		Popacker += String.format("Android CPU_ABI:%s\n", Build.CPU_ABI);
		Popacker += String.format("Android DEVICE:%s\n", Build.DEVICE);
		Popacker += String.format("Android DISPLAY:%s\n", Build.DISPLAY);
		Popacker += String.format("Android FINGERPRINT:%s\n", Build.FINGERPRINT);
		Popacker += String.format("Android MANUFACTURER:%s\n", Build.MANUFACTURER);
		Popacker += String.format("Android MODEL:%s\n", Build.MODEL);
		Popacker += String.format("Android PRODUCT:%s\n", Build.PRODUCT);
		Popacker += String.format("Android CPU_ABI2:%s\n", Build.CPU_ABI2);
		Popacker += String.format("Android BOOTLOADER:%s\n", Build.BOOTLOADER);
		Popacker += String.format("Android HARDWARE:%s\n", Build.HARDWARE);
		String v = "";
		try {
			String appPackageName = act.getPackageName();
			PackageInfo pInfo = act.getPackageManager().getPackageInfo(appPackageName, 0);
			int appCode = pInfo.versionCode;
			String appName = pInfo.versionName;
			// The build date comes from a fixed timestamp, not from the package information.
			String strBuild = TimeFormats.getDefaultFormat().format(new Date(1593352965609L));
			// Example: versionName "3.0" and versionCode 12 give v "3.0.12", which the URL sends
			// as vers=6%3A3.0.12.
			v = String.format("%s.%d", appName, appCode);
			Popacker +=  String.format("ScanNav Version: %s\nScanNav build: %d\nScanNav Date build:%s",
						new Object[] {appName, appCode, strBuild});
		} catch (PackageManager.NameNotFoundException e1) {
			String msg = "Unable to get version code.\n" + e1.toString();
			Log.w("CFG", msg);
			Popacker = Popacker + msg;
		}
		
       CharSequence ladate = DateFormat.format("dd/MM/yy kk:mm:ss",new Date());
       
        EditText nomF = (EditText) act.findViewById(R.id.ednom);
        String nom = nomF.getText().toString();
        String prenom = ((EditText) act.findViewById(R.id.edprenom)).getText().toString();
        String adresse = ((EditText) act.findViewById(R.id.edaddr)).getText().toString();
        String mail = ((EditText) act.findViewById(R.id.edmail)).getText().toString();
        String CP = ((EditText) act.findViewById(R.id.edCP)).getText().toString();
        // The info text joins the identity lines, the native configuration, the product lines, the
        // current date and the device description, in that order.
        String ident =	"Encoding: UTF-8\nNom:"+nom+"\nPrenom:"+prenom+"\nmail:"+mail+"\nAdresse:"+adresse+"\nCodeProduit:"+CP+"\n";
        String infosMsg = ident+cfg+"\nProduct:ScanNav Compagnon\nVersion:V6:Compagnon 3.0\nDate:"+ladate+"\n"+Popacker;
     	
     	// onCreate reads these values back to refill the form.
     	SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(act);
        SharedPreferences.Editor prefEdit = spref.edit();
    	prefEdit.putString("lic_nom", ((EditText) act.findViewById(R.id.ednom)).getText().toString());
      	prefEdit.putString("lic_prenom", ((EditText) act.findViewById(R.id.edprenom)).getText().toString());
        prefEdit.putString("lic_addr", ((EditText) act.findViewById(R.id.edaddr)).getText().toString());
        prefEdit.putString("lic_mail", ((EditText) act.findViewById(R.id.edmail)).getText().toString());
        prefEdit.putString("lic_codeproduit", ((EditText) act.findViewById(R.id.edCP)).getText().toString());
        MLPreferences.applyEditor(prefEdit);
        
       // Example: first name "a" and last name "b c" give "a_b%20c".
       String nomlog = LicenceActivity.urlEncode(prenom + "_" + nom);

		// The server base comes from the pref_licenceserver preference, with a fixed default; lang
		// is the language code of the current locale.
		String urlStr = spref.getString("pref_licenceserver", "http://www.registration.example") + "/RegisterAN/genlic_user.php?app=ANV" +
		"&vers="+ LicenceActivity.urlEncode("6:" + v) +
  		"&lang=" + act.getResources().getConfiguration().locale.getLanguage() +
  		"&userc=true" +""+
  		"&productid="+LicenceActivity.urlEncode(CP) +
  		"&longkey="+LongKey+
  		"&lhwid="+LogHWid+
  		"&nom="+nomlog;

    	
	       // A new ProgressHandler is attached for each request; it receives message 0 after the
	       // dialog opens and the progress counter is reset to 0.
	       act.resultHandler = new ProgressHandler(act);
	        	act.showDialog(1);
	        act.progress = 0;
	        if(act.progressDialog!=null)
	        	act.progressDialog.setProgress(0);
	        else
				act.logDebug("*** Progress is NULL!! ***", true);  
	        act.resultHandler.sendEmptyMessage(0);
	       
	       // params[0] is the URL and params[1] is the request body text passed to the task.
	       String[] params = new String[2];
	       params[0] = urlStr;
	       params[1] = infosMsg;
	        	LicenceDownloadTask t = new LicenceDownloadTask(act);
	        	t.execute(params);
	        
	}
	
    /**
     * Maps native results 0, -1, -2 and -3 to specific strings and every other value to
     * err_unknown, formatted as error label, the value, a colon and the text. For example, -3
     * gives the err label, " -3: " and the err_nomatchinghw text.
     */
    private String errorMessage(int value) {
		int msgId = R.string.err_unknown;
		switch(value) {
		case 0: msgId = R.string.err_nolicencefound; break;
		case -1: msgId = R.string.err_novalidlicence; break;
		case -2: msgId = R.string.err_emptylkey; break;
		case -3: msgId = R.string.err_nomatchinghw; break;
		//< Other errors	
		default: break;
		}
		String fmt = "%s %d: %s";
		String msg = String.format(fmt, getText(R.string.err), value, getText(msgId));
		return msg;
	}

	/**
	 * Wires the submit button to a LicenceClickListener and refills the five fields from the
	 * values saved by sendLicenceRequest, using empty strings the first time.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diallicence);

        Button button;

        button = (Button) findViewById(R.id.butsubmit);
        button.setOnClickListener(submitListener);       
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String nomlast = prefs.getString("lic_nom", "");
        String prenomlast = prefs.getString("lic_prenom", "");
        String addrlast = prefs.getString("lic_addr", "");
        String maillast = prefs.getString("lic_mail", "");
        String cplast = prefs.getString("lic_codeproduit", "");
        ((EditText) findViewById(R.id.ednom)).setText(nomlast);
        ((EditText) findViewById(R.id.edprenom)).setText(prenomlast);
        ((EditText) findViewById(R.id.edaddr)).setText(addrlast);
        ((EditText) findViewById(R.id.edmail)).setText(maillast);
        ((EditText) findViewById(R.id.edCP)).setText(cplast);
    }

    @Override
    protected void onDestroy() {
        ScanNavActivity.clearForegroundActivity(this);
    	super.onDestroy();
    }

    /**
     * The foreground registration is cleared whenever the screen is left; onResume sets it again.
     */
    @Override
    protected void onPause() {
        ScanNavActivity.clearForegroundActivity(this);
    	super.onPause();
    }
    
    /**
     * This activity becomes the foreground activity only after the base resume completes.
     */
    @Override
    protected void onResume() {
    	super.onResume();
        ScanNavActivity.setForegroundActivity(this);
    }

	/**
	 * Created in onCreateDialog for id 1 and used by sendLicenceRequest; it is package-private, so
	 * other classes in this package can reach it.
	 */
	ProgressDialog progressDialog;
	
    /**
     * Only id 1 is handled: a spinner dialog with max 60 and a hide button that has a
     * DismissClickListener. Other ids return null.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    protected Dialog onCreateDialog(int id) 
    {       
        switch(id) {
        case 1:
            progressDialog = new ProgressDialog(this);
            progressDialog.setIconAttribute(android.R.attr.alertDialogIcon);
            progressDialog.setTitle(R.string.title_operationencours);
        	progressDialog.setMessage("Veuillez patienter quelques instants");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMax(60);
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.alert_hide_button), new DismissClickListener(this));
            return progressDialog;
        default:
            return null;
        }
    }
    /**
     * sendLicenceRequest resets this to 0 before each request.
     */
    int progress;
    Handler resultHandler;
    
    /**
     * Created along with the instance, so it holds this activity; onCreate attaches it to the
     * submit button.
     */
    private View.OnClickListener submitListener = new LicenceClickListener(this);

}
