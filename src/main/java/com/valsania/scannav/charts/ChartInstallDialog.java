/*
 * Shows a dialog for installing a chart file at a given path into a chart library the user picks,
 * then starts ChartInstallerService with the file and the destination directory. The constructor
 * inflates the layout, appends the file name to the source label, preselects a library and wires
 * the buttons. onAttachedToWindow then puts InstallButtonListener on the positive button. The
 * static install method checks the source and the spinner, saves the chosen library under
 * pref_lastinstalldest and builds the destination path. It then either starts the service at once
 * or first shows the archive's legal notice.
 */
package com.valsania.scannav.charts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.text.Strings;
import com.valsania.scannav.MLPreferences;
import com.valsania.scannav.R;
import com.valsania.scannav.ScanNavActivity;
import com.valsania.scannav.services.ChartInstallerService;
import com.valsania.scannav.widgets.ChartLibSpinnerControl;

import java.io.File;

public class ChartInstallDialog extends AlertDialog {

    ChartLibSpinnerControl chartLibSpinner = null;
    private String sourcePath = null;

    public ChartInstallDialog(Context context, String path) {
        super(context);

        sourcePath = path;
        // getName keeps only the last path element, so '/sdcard/x/area.kap.zip' gives
        // 'area.kap.zip'.
        String fileName = new File(sourcePath).getName();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialinstallchart, null);

        if (fileName != null) {
            TextView sourceLab = (TextView) v.findViewById(R.id.sourcelab);
            if (sourceLab != null) {
                sourceLab.setText(sourceLab.getText() + ": " + fileName);
            }
        }

        chartLibSpinner = (ChartLibSpinnerControl) v.findViewById(R.id.spchartlib);
        if (chartLibSpinner != null) {
            String defaultLibName = null;
            if (fileName != null) {
                // Use the base file name as a default chart library if possible.
                defaultLibName = fileName.replaceFirst("[.][^.]+$", "");
            }

            // The regex strips only the last extension: 'area.kap.zip' becomes 'area.kap', a name
            // with no dot stays whole, and '.zip' becomes empty. The spinner is refreshed with
            // that name before an item is selected.
            chartLibSpinner.refresh(defaultLibName);

            // The saved last destination is used only when no name could be derived from the file.
            if (defaultLibName != null) {
                chartLibSpinner.selectItem(defaultLibName);
            } else {
                // Set default from last install dest.
                String name = prefs.getString("pref_lastinstalldest", "");
                chartLibSpinner.selectItem(name);
            }
        }

        Button b = (Button) v.findViewById(R.id.butnew);
        if (b != null) {
            b.setOnClickListener(new NewPackClickListener(this, fileName));
        }

        // Touches outside the dialog do not cancel it.
        setCanceledOnTouchOutside(false);
        setButton(BUTTON_POSITIVE, context.getText(R.string.but_install), new DismissDialogListener(this));
        setButton(BUTTON_NEGATIVE, context.getText(R.string.cancel_button), new InstallCancelListener(this));
        setView(v);
        setTitle(R.string.dialinstall_title);
    }

    /**
     * Error messages are joined with newlines and shown together, and the install itself runs only
     * when the error count is zero. The selected library is saved as the last destination whenever
     * a value was read, even if the other check failed.
     */
    static void install(ChartInstallDialog dialog) {
        String path = dialog.sourcePath;
        int errcount = 0;
        String val, err = null;
        if (path == null) {
            err = dialog.getContext().getString(R.string.dialinstall_noselectedsource);
            ++errcount;
        }
        val = null;
        if (dialog.chartLibSpinner != null) {
            val = dialog.chartLibSpinner.getSelectedValue();
        } else {
            ++errcount;
            String msg = dialog.getContext().getString(R.string.dialinstall_noselecteddest);
            err = err == null ? msg : err + "\n" + msg;
        }
        if (errcount > 0) {
            ScanNavActivity.showMessage(err, R.string.dialinstall_title);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(dialog.getContext());
        SharedPreferences.Editor editor = prefs.edit();
        if (val != null) {
            editor.putString("pref_lastinstalldest", val);
        }
        MLPreferences.applyEditor(editor);

        if (errcount == 0) {
            // Start install service on the selected chart zip file
            String destdir = MLPreferences.getDefaultChartsDir();

            // An empty or missing library keeps the default charts directory; otherwise a default
            // of '/x/charts' and a library 'Lib' give '/x/charts/Lib'.
            if (val != null && val.length() > 0) {
                destdir = Strings.concat3(destdir, "/", val);
            }

            // Look for a legal notice file
            ChartInstaller installer = new ChartInstaller();
            String legalNotice = installer.extractLegalNotice(path);

            // Without a notice the service starts at once. With one, ChartActionListener on the
            // notice's install button receives the path and destination, and cancel only closes
            // the notice.
            if (legalNotice == null || legalNotice.isEmpty()) {
                dialog.startInstallService(path, destdir);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(dialog.getContext())
                                                             .setIcon(android.R.drawable.ic_dialog_info)
                                                             .setTitle(R.string.title_legalnotice)
                                                             .setMessage(legalNotice)
                                                             .setPositiveButton(
                                                                     R.string.install_button,
                                                                     new ChartActionListener(dialog, path, destdir))
                                                             .setNegativeButton(R.string.cancel_button, null);
                builder.show();
            }

            // The install dialog is dismissed right after the notice is shown, not after the user
            // answers it.
            dialog.dismiss();
        }
    }

    final void startInstallService(String src, String dest) {
        Intent intent = new Intent(getContext(), ChartInstallerService.class);
        intent.putExtra("filename", src);
        intent.putExtra("destdir", dest);
        getContext().startService(intent);
    }

    @Override
    public void onAttachedToWindow() {
        // The positive button exists only once the dialog's window is set up, so its click
        // listener is replaced here rather than in the constructor. A listener set directly on the
        // button also replaces the dialog's automatic dismiss on click.
        Button b = getButton(BUTTON_POSITIVE);
        b.setOnClickListener(new InstallButtonListener(this));
    }
}
