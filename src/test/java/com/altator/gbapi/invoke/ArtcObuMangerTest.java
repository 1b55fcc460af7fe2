package com.altator.gbapi.invoke;

import com.altator.gbapi.ArtcCallBack.ArtcInitCallback;
import com.altator.gbapi.ArtcCallBack.ArtcInterface;
import com.altator.gbapi.ArtcCallBack.BleConnectCallback;
import com.altator.gbapi.ArtcCallBack.BleScanCallback;
import com.altator.gbapi.BleUtils.ArtcBleManage;
import com.altator.gbapi.ObuHost;
import com.altator.gbapi.bean.ArtcBleDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.ObuStandIn;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ArtcObuMangerTest {
    private ObuStandIn obu;
    private final ArtcObuManger manger = ArtcObuManger.getInstance();
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        obu = ObuHost.phoneWithObu();
    }

    private void init() {
        ArtcObuManger.getInstance().init(RuntimeEnvironment.getApplication(), new ArtcInitCallback() {
            @Override
            public void onSuccess() {
                events.add("init ok");
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                events.add("init " + errorCode);
            }
        });
    }

    private ArrayList<ArtcBleDevice> scan() {
        ArrayList<ArtcBleDevice> found = new ArrayList<>();
        ArtcObuManger.getInstance().startScan(new BleScanCallback() {
            @Override
            public void onScanFailed(int errorCode) {
                events.add("scan " + errorCode);
            }

            @Override
            public void onLeScan(ArrayList<ArtcBleDevice> devices) {
                found.addAll(devices);
            }
        });
        ObuHost.idleFor(ArtcBleManage.getConfig().scanTimeout);
        return found;
    }

    @Test
    public void scanFindsTheObu() {
        init();
        ArrayList<ArtcBleDevice> found = scan();
        assertEquals("[init ok]", events.toString());
        assertEquals(1, found.size());
        assertEquals(ObuHost.ADDRESS, found.get(0).getBleAddress());
        assertEquals("OBU-0001", found.get(0).getBleName());
    }

    private void connect() {
        init();
        ArtcObuManger.getInstance().connect(scan().get(0), new BleConnectCallback() {
            @Override
            public void onConnectFailed(ArtcBleDevice bleDevice, int errorCode) {
                events.add("connect failed " + errorCode);
            }

            @Override
            public void onConnectionChanged(ArtcBleDevice bleDevice) {
                events.add("connected " + bleDevice.isConnected());
            }

            @Override
            public void onDisconnect(int status) {
                events.add("disconnect " + status);
            }
        });
        ObuHost.idle();
    }

    @Test
    public void connectReportsConnectingThenConnected() {
        connect();
        assertEquals("[init ok, connected false, connected true]", events.toString());
    }

    private ArtcInterface.SendDevDataCallBack devData() {
        return new ArtcInterface.SendDevDataCallBack() {
            @Override
            public void onSuccess(String data) {
                events.add("data " + data);
            }

            @Override
            public void onFail(String errorMsg) {
                events.add("fail " + errorMsg);
            }
        };
    }

    @Test
    public void sendDevDataAnswersWithTheDevicesData() {
        connect();
        events.clear();
        manger.sendDevData("01AABB", devData());
        ObuHost.idle();
        assertEquals("[data AABB]", events.toString());
    }
}
