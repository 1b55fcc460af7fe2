package com.altator.gbapi;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.altator.gbapi.ArtcCallBack.BleConnectCallback;
import com.altator.gbapi.ArtcCallBack.BleScanCallback;
import com.altator.gbapi.BleUtils.ArtcBleConnect;
import com.altator.gbapi.BleUtils.ArtcBleManage;
import com.altator.gbapi.BleUtils.ArtcBleWrite;
import com.altator.gbapi.BleUtils.BleHandler;
import com.altator.gbapi.bean.ArtcBleDevice;
import com.altator.gbapi.bean.ArtcBleLog;
import com.altator.gbapi.datahandler.DataAnalysis;
import com.altator.gbapi.invoke.ArtcObuManger;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

import standin.ObuStandIn;

import static org.robolectric.Shadows.shadowOf;

/** The phone's part for the tests: a BLE phone with location granted, the library's statics fresh, and one OBU in range. */
public final class ObuHost {
    public static final String ADDRESS = "A4:C1:38:00:00:01";

    private ObuHost() {
    }

    public static ObuStandIn phoneWithObu() {
        ArtcObuManger.instance = null;
        ArtcBleManage.instance = null;
        ArtcBleManage.config = null;
        ArtcBleConnect.instance = null;
        ArtcBleConnect.connectionState = 0;
        ArtcBleConnect.responseCallback = null;
        ArtcBleConnect.notifyEnabledCount = 0;
        DataAnalysis.pendingBytes = null;
        DataAnalysis.packetChunks.clear();
        ArtcBleWrite.writing = false;
        ArtcBleLog.isDebug = false;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return new ObuStandIn(ADDRESS, "OBU-0001");
    }

    /** The phone as an app leaves it after init, scan and connect through ArtcObuManger. */
    public static ObuStandIn connectedObu() {
        ObuStandIn obu = phoneWithObu();
        ArtcObuManger manger = ArtcObuManger.getInstance();
        manger.init(RuntimeEnvironment.getApplication(), null);
        manger.startScan(new BleScanCallback() {
            @Override
            public void onScanFailed(int errorCode) {
            }

            @Override
            public void onLeScan(ArrayList<ArtcBleDevice> devices) {
                manger.connect(devices.get(0), new BleConnectCallback());
            }
        });
        idleFor(ArtcBleManage.getConfig().scanTimeout);
        idle();
        return obu;
    }

    /** Lets the phone's and the OBU's pending work run, time standing still. */
    public static void idle() {
        shadowOf(BleHandler.getInstance().getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the time pass, then the library's own timeouts, on its handler thread, and what follows them run. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }
}
