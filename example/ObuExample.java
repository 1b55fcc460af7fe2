/*
 * The README example: what an app does with the library, from init to disconnect, printing each
 * result. Robolectric is the phone and standin.ObuStandIn (stubs/obu) is the OBU; the lines marked
 * "host" do the phone's part, which a real phone does by itself.
 * Run: mvn -q test -Pexample
 */
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.altator.gbapi.ArtcCallBack.ArtcInitCallback;
import com.altator.gbapi.ArtcCallBack.BleConnectCallback;
import com.altator.gbapi.ArtcCallBack.BleResponseCallback;
import com.altator.gbapi.ArtcCallBack.BleScanCallback;
import com.altator.gbapi.ArtcCallBack.ArtcInterface;
import com.altator.gbapi.BleUtils.ArtcBleWrite;
import com.altator.gbapi.BleUtils.BleHandler;
import com.altator.gbapi.bean.ArtcBleDevice;
import com.altator.gbapi.datahandler.EtcTLV;
import com.altator.gbapi.datahandler.HeBeiDataContent;
import com.altator.gbapi.invoke.ArtcObuManger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.ObuStandIn;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ObuExample {
    /**
     * Prefixes each result with ">> " so it stands out from the library's own output.
     */
    private static void print(String line) {
        System.out.println(">> " + line);
    }

    // host: let the phone's and the OBU's pending work run, and the library's timeouts on its own thread
    private static void run(long millis) {
        // The clock advances only on the main looper; the handler looper below is then just
        // drained, running its delayed timeouts that are now due, and the main looper idles again
        // for whatever those posted back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(BleHandler.getInstance().getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void example() throws InterruptedException {
        // host: a BLE phone with location granted and Bluetooth on, one OBU in range
        Application app = RuntimeEnvironment.getApplication();
        // Each of these three host settings is checked by init or startScan: no BLE feature gives
        // 2005, missing fine location 2008, Bluetooth off 2006, per ArtcBleManageTest.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ObuStandIn standIn = new ObuStandIn("A4:C1:38:00:00:01", "OBU-0001");
        standIn.esamAtr = new byte[]{0x3B, 0x6A, 0x00, 0x00, 0x09, 0x44, 0x31, 0x30};

        ArtcObuManger obu = ArtcObuManger.getInstance();
        ArtcInitCallback initCallback = new ArtcInitCallback() {
            @Override
            public void onSuccess() {
                print("init: ok");
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                print("init: " + errorCode + " " + errorMsg);
            }
        };
        obu.init(app, initCallback);
        // The repeat reaches onFail with code 2001 instead of initialising again.
        obu.init(app, initCallback); // a mistake: a second init

        ArrayList<ArtcBleDevice> found = new ArrayList<>();
        obu.startScan(new BleScanCallback() {
            @Override
            public void onScanFailed(int errorCode) {
                print("scan failed: " + errorCode);
            }

            @Override
            public void onLeScan(ArrayList<ArtcBleDevice> devices) {
                for (ArtcBleDevice d : devices) print("found: " + d.getBleName() + " " + d.getBleAddress());
                found.addAll(devices);
            }
        });
        // 5000 ms is the default scanTimeout, so the scan runs to its end and onLeScan delivers
        // the OBU.
        run(5000);

        // found.get(0) throws IndexOutOfBoundsException if the scan reported nothing; once the
        // device is connecting, ArtcObuManger keeps its address as the target of the requests
        // below.
        obu.connect(found.get(0), new BleConnectCallback() {
            @Override
            public void onConnectionChanged(ArtcBleDevice device) {
                print("connected: " + device.isConnected());
            }
        });
        // run(0) moves no time; it only runs the work already queued, here the connection.
        run(0);

        ArtcInterface.SendDevDataCallBack devData = new ArtcInterface.SendDevDataCallBack() {
            @Override
            public void onSuccess(String data) {
                print("device data: " + data);
            }

            @Override
            public void onFail(String errorMsg) {
                print("device data failed: " + errorMsg);
            }
        };
        // The hex string becomes five bytes sent in an A5 frame; the reply's payload, less its
        // first byte, comes back as hex.
        obu.sendDevData("0100112233", devData);
        run(0);
        obu.sendDevData("02CAFE", devData);
        run(0);
        // 3B8F8001 is sent as the four data bytes of an A9 frame.
        obu.resetPICC("3B8F8001", (code, info) -> print("PICC reset: " + code + " " + info));
        run(0);
        // The ESAM reset carries no data: just AA 00.
        obu.resetESAM((code, info) -> print("ESAM reset: " + code + " " + info));
        run(0);

        // Goes past ArtcObuManger to the transport directly: the two APDU hex strings are
        // TLV-encoded and wrapped as an A3 frame, and the B3 reply's payload is decoded back into
        // strings.
        byte[] apdus = new EtcTLV(new String[]{"0084000008", "00A40000023F00"}).encode();
        ArtcBleWrite.sendData(found.get(0).getBleAddress(), new HeBeiDataContent.A3DataContent((byte) 0, apdus).toBytes(),
                new BleResponseCallback() {
                    @Override
                    public void onResponseResult(int status, byte[] value) {
                        HeBeiDataContent.B3DataContent b3 = HeBeiDataContent.B3DataContent.parse(value);
                        print("PICC channel: " + (b3 == null ? "bad reply" : Arrays.toString(EtcTLV.decodeStrings(b3.payload))));
                    }

                    @Override
                    public void onResponseFail(int error, String errorDesc) {
                        print("PICC channel failed: " + error + " " + errorDesc);
                    }
                });
        run(0);

        CountDownLatch done = new CountDownLatch(1);
        // The result arrives 2000 ms later on a java.util.Timer thread that runs on real time, so
        // run(0) only lets the disconnect happen and the latch waits up to 5 real seconds for the
        // print; a status 4 reports nothing, so the wait then just times out.
        obu.disconnect(found.get(0).getBleAddress(), (code, msg) -> {
            print("disconnect: " + code + " " + msg);
            done.countDown();
        });
        run(0);
        done.await(5, TimeUnit.SECONDS);
    }
}
