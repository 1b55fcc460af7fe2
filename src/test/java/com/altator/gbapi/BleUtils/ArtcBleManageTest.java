/*
 * Checks the refusals of ArtcBleManage.init and startScan by collecting every callback code, in
 * order, into one list and comparing its text. setUp calls ObuHost.phoneWithObu, which clears the
 * library's statics and sets up a BLE phone with both location permissions and Bluetooth on, so
 * each test starts from an accepted state and then removes one condition at a time.
 */
package com.altator.gbapi.BleUtils;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.altator.gbapi.ArtcCallBack.ArtcInitCallback;
import com.altator.gbapi.ArtcCallBack.BleScanCallback;
import com.altator.gbapi.ObuHost;
import com.altator.gbapi.bean.ArtcBleDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArtcBleManageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final ArtcInitCallback initCallback = new ArtcInitCallback() {
        @Override
        public void onSuccess() {
            events.add("ok");
        }

        @Override
        public void onFail(int errorCode, String errorMsg) {
            events.add(String.valueOf(errorCode));
        }
    };
    private final BleScanCallback scanCallback = new BleScanCallback() {
        @Override
        public void onScanFailed(int errorCode) {
            events.add(String.valueOf(errorCode));
        }

        @Override
        public void onLeScan(ArrayList<ArtcBleDevice> devices) {
            events.add("found " + devices.size());
        }
    };

    @Before
    public void setUp() {
        ObuHost.phoneWithObu();
    }

    @Test
    public void initAnswersOnceAndRefusesAPhoneWithoutBle() {
        ArtcBleManage.init(app, initCallback);
        ArtcBleManage.init(app, initCallback);
        // Clearing the singleton lets init check the phone again instead of answering 2001 as the
        // second call did.
        ArtcBleManage.instance = null;
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        ArtcBleManage.init(app, initCallback);
        ArtcBleManage.instance = null;
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ArtcBleManage.init(app, initCallback);
        // Trace: first init ok, the repeat 2001, no BLE feature 2005, no Bluetooth support 2007.
        assertEquals("[ok, 2001, 2005, 2007]", events.toString());
    }

    @Test
    public void scanNeedsLocationAndBluetoothOn() {
        ArtcBleManage manage = ArtcBleManage.init(app, initCallback);
        // From API 29 coarse location alone gets no scan results.
        shadowOf(app).grantPermissions("android.permission.ACCESS_COARSE_LOCATION");
        shadowOf(app).denyPermissions("android.permission.ACCESS_FINE_LOCATION");
        // Coarse permission without fine is refused with 2008, and no device list follows.
        manage.startScan(scanCallback);
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Now only Bluetooth being off remains, giving 2006; onLeScan never fires in this test.
        manage.startScan(scanCallback);
        assertEquals("[ok, 2008, 2006]", events.toString());
    }
}
