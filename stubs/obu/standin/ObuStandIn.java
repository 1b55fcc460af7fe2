/*
 * Stand-in for the OBU, the ETC on-board unit that the library talks to. It is a device and is
 * not rebuilt: this plain stand-in lives on Robolectric's Bluetooth shadows and is compiled with
 * the tests and the README example only, never into the library jar.
 *
 * It advertises the OBU service (0000fee7-...) to the scanner, accepts a connection, offers the
 * write (fec7) and read/indicate (fec8) characteristics, confirms each written packet later on the
 * main looper, as a phone's stack does, and when a whole request has arrived in the 0x50 framing
 * of protocol type 2 it answers through the gatt callback's onCharacteristicChanged with a reply
 * framed the same way: A5 -> B5, A9 -> B9 (status 0, the request's data), AA -> BA (status 0, the
 * ATR of its ESAM, esamAtr, which whoever creates it sets), A3 / AC -> B3 / BC with a TLV
 * answering each APDU with a status word (9000, or 6700 for one shorter than four bytes). A
 * request that it cannot decode, or of another protocol type, gets no answer. As on a phone, a
 * gatt that the library has closed gets no further callbacks.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.altator.gbapi.BleUtils.ArtcBleManage;
import com.altator.gbapi.datahandler.EtcTLV;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class ObuStandIn extends BluetoothGattCallback implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    public static final UUID SERVICE = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000fec7-0000-1000-8000-00805f9b34fb");
    public static final UUID READ = UUID.fromString("0000fec8-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    public BluetoothGatt gatt;
    /** The answer of its ESAM to a reset. */
    public byte[] esamAtr = new byte[0];
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(READ,
            BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
    private final Handler air = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private BluetoothGattCallback app;
    private boolean linked;

    public ObuStandIn(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        read.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(read);
        // Advertising data: flags, the 16-bit service UUID FEE7, the complete local name.
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.writeBytes(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) 0xE7, (byte) 0xFE, (byte) (nameBytes.length + 1), 0x09});
        adv.writeBytes(nameBytes);
        ScanRecord record = ScanRecord.parseFromBytes(adv.toByteArray());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, record, -50, 0));
    }

    @Override
    public void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(this);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(read);
        air.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** The OBU drops the link, as when it is switched off. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** Sends a notification on the read characteristic, as the OBU does for each reply packet. */
    public void notify(byte[] packet) {
        read.setValue(packet);
        app.onCharacteristicChanged(gatt, read);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            linked = true;
            app.onConnectionStateChange(g, status, newState);
        } else if (linked) {
            // One disconnect is reported, later, however often disconnect() is called meanwhile.
            linked = false;
            received.reset();
            air.post(() -> {
                if (!shadowOf(g).isClosed()) app.onConnectionStateChange(g, status, newState);
            });
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        app.onServicesDiscovered(g, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        app.onDescriptorWrite(g, descriptor, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        byte[] packet = c.getValue().clone();
        air.post(() -> {
            if (shadowOf(g).isClosed()) return;
            app.onCharacteristicWrite(g, c, status);
            receive(packet);
        });
    }

    private void receive(byte[] packet) {
        received.writeBytes(packet);
        byte[] buffer = received.toByteArray();
        if (ArtcBleManage.getConfig().protocolType != 2 || buffer[0] != 0x50) {
            received.reset();
            return;
        }
        // Frames: 50, sequence (2 bytes), length, data, XOR of all before it. The first sequence
        // is 0x8000 plus the number of frames.
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        int frames = 0, expected = 1, at = 0;
        while (frames < expected) {
            if (buffer.length < at + 4 || buffer.length < at + (buffer[at + 3] & 0xFF) + 5) return;
            int length = buffer[at + 3] & 0xFF;
            byte xor = 0;
            for (int i = at; i < at + length + 4; i++) xor ^= buffer[i];
            if (buffer[at] != 0x50 || xor != buffer[at + length + 4]) {
                received.reset();
                return;
            }
            if (frames == 0) expected = (((buffer[at + 1] & 0xFF) << 8) | (buffer[at + 2] & 0xFF)) - 0x8000;
            request.write(buffer, at + 4, length);
            at += length + 5;
            frames++;
        }
        received.reset();
        byte[] reply = answer(request.toByteArray());
        if (reply != null) {
            for (byte[] piece : frame(reply)) notify(piece);
        }
    }

    private byte[] answer(byte[] request) {
        if (request.length < 2) return null;
        int cmd = request[0] & 0xFF;
        if (cmd == 0xA5 || cmd == 0xA9 || cmd == 0xAA) {
            int length = request[1] & 0xFF;
            if (request.length < 2 + length) return null;
            byte[] data = cmd == 0xAA ? esamAtr : Arrays.copyOfRange(request, 2, 2 + length);
            byte[] reply = new byte[3 + data.length];
            reply[0] = (byte) (cmd + 0x10);
            reply[2] = (byte) data.length;
            System.arraycopy(data, 0, reply, 3, data.length);
            return reply;
        }
        if ((cmd == 0xA3 || cmd == 0xAC) && request.length >= 4) {
            int length = (request[2] & 0xFF) + ((request[3] & 0xFF) << 8);
            if (request.length < 4 + length) return null;
            String[] apdus = EtcTLV.decodeStrings(Arrays.copyOfRange(request, 4, 4 + length));
            if (apdus.length == 0) return null;
            String[] words = new String[apdus.length];
            for (int i = 0; i < apdus.length; i++) words[i] = apdus[i].length() < 8 ? "6700" : "9000";
            byte[] tlv = new EtcTLV(words).encode();
            byte[] reply = new byte[5 + tlv.length];
            reply[0] = (byte) (cmd + 0x10);
            reply[2] = request[1];
            reply[3] = (byte) tlv.length;
            reply[4] = (byte) (tlv.length >> 8);
            System.arraycopy(tlv, 0, reply, 5, tlv.length);
            return reply;
        }
        return null;
    }

    /** Frames a reply as the OBU sends it: 0x50 frames of at most 92 data bytes, each cut into 20-byte packets. */
    private static ArrayList<byte[]> frame(byte[] reply) {
        int count = (reply.length + 91) / 92;
        ArrayList<byte[]> pieces = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int length = Math.min(92, reply.length - i * 92);
            int sequence = i == 0 ? 0x8000 + count : i + 1;
            byte[] f = new byte[length + 5];
            f[0] = 0x50;
            f[1] = (byte) (sequence >> 8);
            f[2] = (byte) sequence;
            f[3] = (byte) length;
            System.arraycopy(reply, i * 92, f, 4, length);
            for (int j = 0; j < f.length - 1; j++) f[f.length - 1] ^= f[j];
            for (int at = 0; at < f.length; at += 20) pieces.add(Arrays.copyOfRange(f, at, Math.min(f.length, at + 20)));
        }
        return pieces;
    }
}
