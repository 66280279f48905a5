/*
 * Lets the user grant location, storage and phone-state permissions through three switches.
 * updateSwitches maps each switch found in the layout to its permission and sets it to the current
 * grant state, removing this listener meanwhile so the change does not fire a request. Flipping a
 * switch, on or off, requests that switch's permission with request code 6, and the result handler
 * refreshes all switches so each shows the real grant state again. The activity is registered with
 * ScanNavActivity as foreground while resumed and cleared on pause and destroy.
 */
package com.valsania.scannav;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.widget.Button;

import com.valsania.scannav.widgets.SwitchListener;
import com.valsania.scannav.widgets.SwitchView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PermissionsActivity extends Activity implements SwitchListener {
    SwitchView gpsSwitch, storageSwitch, phoneSwitch;
    HashMap permissionMap = new HashMap();

    private void updateSwitches() {
        if (gpsSwitch != null)
            permissionMap.put(gpsSwitch, android.Manifest.permission.ACCESS_FINE_LOCATION);
        if (storageSwitch != null)
            permissionMap.put(storageSwitch, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (phoneSwitch != null)
            permissionMap.put(phoneSwitch, android.Manifest.permission.READ_PHONE_STATE);

        Iterator it = permissionMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry me = (Map.Entry) it.next();
            String permission = (String) me.getValue();
            SwitchView view = (SwitchView) me.getKey();
            int result = android.support.v4.content.ContextCompat.checkSelfPermission(this, permission);
            view.removeListener(this);
            view.setChecked(result == PackageManager.PERMISSION_GRANTED);
            view.addListener(this);
        }
    }

    @Override
    public void onCheckedChanged(SwitchView view, boolean value) {
        // Looks up the permission mapped to the switch. Only switches put in the map get this
        // listener, so the lookup always finds one.
        ActivityCompat.requestPermissions(
                this,
                new String[]{(String) permissionMap.get(view)}, 6
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permissions_layout);

        gpsSwitch = (SwitchView) findViewById(R.id.permgps);
        storageSwitch = (SwitchView) findViewById(R.id.permstorage);
        phoneSwitch = (SwitchView) findViewById(R.id.permphone);
        Button ok = (Button) findViewById(R.id.butok);
        if (ok != null)
            ok.setOnClickListener(new FinishActivityClickListener(this));
        updateSwitches();
    }

    @Override
    protected void onDestroy() {
        ScanNavActivity.clearForegroundActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        ScanNavActivity.clearForegroundActivity(this);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ScanNavActivity.setForegroundActivity(this);
        if (requestCode == 6) {
            updateSwitches();
        } else {
            ScanNavActivity.showToast("onRequestPermissionsResult: Unexpected requestcode : " + requestCode);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ScanNavActivity.setForegroundActivity(this);
    }
}
