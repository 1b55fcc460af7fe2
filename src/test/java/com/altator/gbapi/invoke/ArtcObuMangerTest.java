package com.altator.gbapi.invoke;

import com.altator.gbapi.ArtcCallBack.ArtcETCCallback;
import com.altator.gbapi.ArtcCallBack.ArtcInitCallback;
import com.altator.gbapi.ArtcCallBack.ArtcInterface;
import com.altator.gbapi.ArtcCallBack.BleConnectCallback;
import com.altator.gbapi.ArtcCallBack.BleScanCallback;
import com.altator.gbapi.BleUtils.ArtcBleConnect;
import com.altator.gbapi.BleUtils.ArtcBleManage;
import com.altator.gbapi.BleUtils.BleHandler;
import com.altator.gbapi.ObuHost;
import com.altator.gbapi.bean.ArtcBleDevice;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.ObuStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArtcObuMangerTest {
    private ObuStandIn obu;
    private ArtcObuManger manger;
    /**
     * Shared by all callbacks below. Tests clear it after connecting so their assertions see only
     * the events that follow.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        obu = ObuHost.phoneWithObu();
        manger = ArtcObuManger.getInstance();
    }

    private void init() {
        manger.init(RuntimeEnvironment.getApplication(), new ArtcInitCallback() {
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
        manger.startScan(new BleScanCallback() {
            @Override
            public void onScanFailed(int errorCode) {
                events.add("scan " + errorCode);
            }

            @Override
            public void onLeScan(ArrayList<ArtcBleDevice> devices) {
                found.addAll(devices);
            }
        });
        // Waits out the configured scan timeout so the scan has ended and its results have reached
        // onLeScan before the list is returned.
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

    private final BleConnectCallback connection = new BleConnectCallback() {
        @Override
        public void onConnectFailed(ArtcBleDevice bleDevice, int errorCode) {
            events.add("connect failed " + errorCode);
        }

        @Override
        public void onConnectionChanged(ArtcBleDevice bleDevice) {
            // isConnected() is read at each change, so a connect is expected to show false and
            // then true.
            events.add("connected " + bleDevice.isConnected());
        }

        @Override
        public void onDisconnect(int status) {
            events.add("disconnect " + status);
        }
    };

    private ArtcBleDevice connect() {
        init();
        ArtcBleDevice device = scan().get(0);
        manger.connect(device, connection);
        ObuHost.idle();
        return device;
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
        // The reply carries the data after the leading 01, so the expected result is AABB.
        manger.sendDevData("01AABB", devData());
        ObuHost.idle();
        // 150 bytes go out in two frames and come back in two.
        StringBuilder data = new StringBuilder("01");
        for (int i = 0; i < 149; i++) data.append(String.format("%02X", i));
        manger.sendDevData(data.toString(), devData());
        ObuHost.idle();
        // substring(2) drops the leading 01, as in the reply to 01AABB.
        assertEquals("[data AABB, data " + data.substring(2) + "]", events.toString());
    }

    /**
     * Shared by both resets; records the code, then the info.
     */
    private final ArtcETCCallback reset = (code, info) -> events.add(code + " " + info);

    @Test
    public void resetPICCAnswersWithTheDevicesData() {
        connect();
        events.clear();
        manger.resetPICC("3B02", reset);
        ObuHost.idle();
        assertEquals("[0 3B02]", events.toString());
    }

    @Test
    public void resetESAMAnswersWithTheAtr() {
        obu.esamAtr = new byte[]{0x3B, 0x6A, 0x00, 0x09};
        connect();
        events.clear();
        manger.resetESAM(reset);
        ObuHost.idle();
        assertEquals("[0 3B6A0009]", events.toString());
    }

    @Test
    public void aRefusedConnectOfASecondObuLeavesRequestsWithTheConnectedOne() {
        new ObuStandIn("A4:C1:38:00:00:02", "OBU-0002");
        init();
        ArrayList<ArtcBleDevice> found = scan();
        ArtcBleDevice first = found.get(0), second = found.get(1);
        manger.connect(first, connection);
        ObuHost.idle();
        // Connecting the second OBU while the first is linked is refused with 2030. The request
        // sent right after still goes to the first.
        manger.connect(second, connection);
        manger.sendDevData("01AABB", devData());
        ObuHost.idle();
        assertEquals("[init ok, connected false, connected true, connect failed 2030, data AABB]", events.toString());
    }

    @Test
    public void reconnectOfTheConnectedObuServesTheNextRequest() {
        ArtcBleDevice device = connect();
        events.clear();
        // Reconnecting the linked device reports connecting and connected again, and the request
        // after it is served.
        ArtcBleConnect.instance.reconnect(device, connection);
        ObuHost.idle();
        manger.sendDevData("01AABB", devData());
        ObuHost.idle();
        assertEquals("[connected false, connected true, data AABB]", events.toString());
    }

    @Test
    public void disconnectReportsSuccessAfterTheLinkCloses() throws InterruptedException {
        connect();
        events.clear();
        // Waits up to five seconds for the result, so the test does not rely on it being reported
        // within idle().
        CountDownLatch reported = new CountDownLatch(1);
        List<String> results = new ArrayList<>();
        manger.disconnect(ObuHost.ADDRESS, (code, msg) -> {
            results.add(code + " " + msg);
            reported.countDown();
        });
        ObuHost.idle();
        assertTrue(reported.await(5, TimeUnit.SECONDS));
        assertEquals("[0 主动断开成功]", results.toString());
        // The closed link also reaches the connection callback, as its first event.
        assertEquals("connected false", events.get(0));
    }

    @Test
    public void linkLostBetweenRequestsReachesOnDisconnect() {
        connect();
        events.clear();
        // With no request pending, the drop reaches onDisconnect with status 4 after the state
        // change.
        obu.dropLink();
        ObuHost.idle();
        assertEquals("[connected false, disconnect 4]", events.toString());
    }

    /** A type-2 reply frame carrying payload, as the OBU would send it. */
    private static byte[] reply(int... payload) {
        // Room for the payload plus 50, the two sequence bytes, the length and the XOR byte.
        byte[] f = new byte[payload.length + 5];
        f[0] = 0x50;
        // Sequence 8001: the first frame of a one-frame message.
        f[1] = (byte) 0x80;
        f[2] = 1;
        f[3] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) f[4 + i] = (byte) payload[i];
        // The last byte starts at 0 and ends as the XOR of all bytes before it. For reply(0xB5, 0,
        // 0): 50^80^01^03^B5^00^00 = 67.
        for (int i = 0; i < f.length - 1; i++) f[f.length - 1] ^= f[i];
        return f;
    }

    /** Connects, then switches the phone to a protocol that the OBU does not answer, so the test gives the replies. */
    private void connectToASilentObu() {
        connect();
        events.clear();
        ArtcBleManage.getConfig().protocolType = 4;
    }

    @Test
    public void badRepliesAreReportedWithTheirCodes() {
        connectToASilentObu();
        manger.sendDevData("01AA", devData());
        ObuHost.idle();
        // A B9 reply to the data request is expected to fail with 4003.
        obu.notify(reply(0xB9, 0, 1, 0xAA));
        manger.sendDevData("01AA", devData());
        ObuHost.idle();
        // A B5 reply with status byte 1 fails with 4003 and the status appended as 01.
        obu.notify(reply(0xB5, 1, 1, 0xAA));
        manger.resetPICC("3B", reset);
        ObuHost.idle();
        // A B9 reply with status 1 to the PICC reset fails with 4004 and the status.
        obu.notify(reply(0xB9, 1, 0));
        manger.resetESAM(reset);
        ObuHost.idle();
        // A B5 reply to the ESAM reset fails with 4003.
        obu.notify(reply(0xB5, 0, 0));
        assertEquals("[fail [4003]接收设备信息有误, fail [4003]接收设备信息有误:01, 4004 复位PICC失败：01, 4003 复位ESAM失败]",
                events.toString());
    }

    @Test
    public void noReplyFailsWith2065AndTheNextRequestIsServed() throws InterruptedException {
        connectToASilentObu();
        manger.sendDevData("01AA", devData());
        ObuHost.idle();
        // No reply comes, so waiting out the configured response timeout ends the request with
        // 2065.
        ObuHost.idleFor(ArtcBleManage.getConfig().responseTimeout);
        assertEquals("[fail [2065]传输指令通道出错:接收响应数据超时]", events.toString());
        // The connection's own 6000 ms wait for the reply runs out on a timer thread.
        Thread.sleep(6500);
        ArtcBleManage.getConfig().protocolType = 2;
        events.clear();
        manger.sendDevData("01BB", devData());
        ObuHost.idle();
        assertEquals("[data BB]", events.toString());
    }

    @Test
    public void requestsAreRefusedWhileOneIsSentOrWithoutALink() {
        connect();
        events.clear();
        manger.sendDevData("01AA", devData());
        // Sent before idle(), while the first is still in flight, so it is refused with 2061 and
        // only the first is answered.
        manger.sendDevData("01BB", devData());
        ObuHost.idle();
        assertEquals("[fail [2061]传输指令通道出错:正在发送数据, data AA]", events.toString());
        obu.dropLink();
        ObuHost.idle();
        events.clear();
        // With the link gone, the request fails at once with 2069, before any idle().
        manger.sendDevData("01AA", devData());
        assertEquals("[fail [2069]传输指令通道出错:没有找到对应的蓝牙设备]", events.toString());
    }

    @Test
    public void linkLostDuringARequestFailsIt() {
        connectToASilentObu();
        manger.sendDevData("01AA", devData());
        ObuHost.idle();
        // The silent OBU leaves the request pending, so the drop fails it with code 4 after the
        // connection change.
        obu.dropLink();
        ObuHost.idle();
        assertEquals("[connected false, fail [4]传输指令通道出错:连接中断]", events.toString());
    }

    @Test
    public void aSecondScanIsRefusedAndTheRunningOneKeepsItsCallbackAndDevices() {
        init();
        ArrayList<ArtcBleDevice> found = new ArrayList<>();
        manger.startScan(new BleScanCallback() {
            @Override
            public void onScanFailed(int errorCode) {
                events.add("first scan " + errorCode);
            }

            @Override
            public void onLeScan(ArrayList<ArtcBleDevice> devices) {
                found.addAll(devices);
            }
        });
        // 100 ms into the first scan, a second one starts through scan().
        ObuHost.idleFor(100);
        assertEquals(0, scan().size());
        assertEquals("[init ok, scan 2020]", events.toString());
        assertEquals(1, found.size());
    }

    @Test
    public void theLibraryStartsFromAThreadWithoutALooper() throws InterruptedException {
        BleHandler started = BleHandler.instance;
        // With no handler set, init() runs on a plain Thread, which has no Looper, and the scan
        // afterwards must still work. The finally block restores the original handler for later
        // tests.
        BleHandler.instance = null;
        try {
            Thread worker = new Thread(this::init);
            worker.start();
            worker.join();
            assertEquals(1, scan().size());
            assertEquals("[init ok]", events.toString());
        } finally {
            BleHandler.instance = started;
        }
    }

    @Test
    public void afterADisconnectTheOnlyAllowedConnectionCanBeMadeAgain() throws InterruptedException {
        ArtcBleDevice device = connect();
        // Set to one while the device is connected. The connect below passes only if the
        // disconnected link no longer counts toward that limit.
        ArtcBleManage.getConfig().maxConnectCount = 1;
        CountDownLatch reported = new CountDownLatch(1);
        manger.disconnect(ObuHost.ADDRESS, (code, msg) -> reported.countDown());
        ObuHost.idle();
        assertTrue(reported.await(5, TimeUnit.SECONDS));
        events.clear();
        manger.connect(device, connection);
        ObuHost.idle();
        assertEquals("[connected false, connected true]", events.toString());
    }

    @Test
    public void status133ReconnectsOnANewGattAndClosesTheOldOne() {
        connect();
        events.clear();
        BluetoothGatt old = obu.gatt;
        ArtcBleConnect.instance.gattCallback.onConnectionStateChange(old, 133, BluetoothProfile.STATE_DISCONNECTED);
        ObuHost.idle();
        // The old gatt must be closed. The request after it goes over the new gatt, which
        // onNewGattConnection stored in obu.gatt.
        assertTrue(shadowOf(old).isClosed());
        manger.sendDevData("01AABB", devData());
        ObuHost.idle();
        // Only the last event is checked, since the reconnect's own events come before it.
        assertEquals("data AABB", events.get(events.size() - 1));
    }

    @Test
    public void aWriteThatTheGattRefusesFailsAndTheNextRequestIsServed() {
        connect();
        events.clear();
        // The shadow gatt refuses the next write as busy, so that request fails with 2064.
        // Restoring SUCCESS lets the next request through.
        shadowOf(obu.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        manger.sendDevData("01AA", devData());
        ObuHost.idle();
        shadowOf(obu.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        manger.sendDevData("01BB", devData());
        ObuHost.idle();
        assertEquals("[fail [2064]传输指令通道出错:蓝牙发送数据失败1, data BB]", events.toString());
    }
}
