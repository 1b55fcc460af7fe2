/*
 * Manages Bluetooth LE GATT connections and packet exchange for devices identified by address.
 * connect and reconnect resolve a BluetoothDevice, arm a connection-timeout Timer, register the
 * ArtcBleDevice and call connectGatt with the shared gattCallback. The GATT callbacks then drive
 * service discovery, characteristic lookup (displayGattServices), notification setup and the final
 * "connected" report. sendData queues packets in pendingWrites, which are written one per
 * onCharacteristicWrite callback; a response Timer then waits for onCharacteristicChanged to yield
 * a complete packet through DataAnalysis, which goes to responseCallback. Caller threads, GATT callback threads and Timer threads
 * share public fields and the statics connectionState, notifyEnabledCount and responseCallback,
 * and releaseResources clears all of them for every address at once.
 */
package com.altator.gbapi.BleUtils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;

import com.altator.gbapi.ArtcCallBack.BleConnectCallback;
import com.altator.gbapi.ArtcCallBack.BleResponseCallback;
import com.altator.gbapi.bean.ArtcBleDevice;
import com.altator.gbapi.bean.ArtcBleLog;
import com.altator.gbapi.datahandler.DataAnalysis;
import com.altator.gbapi.utils.DataTool;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/****
 * @Description: 蓝牙核心
 * @Name: com.altator.gbapi.BleUtils - ArtcBleConnect
 */
@SuppressLint("MissingPermission")
public class ArtcBleConnect {

    /**
     * 蓝牙配置
     */
    public ArtcBleConfig config;
    /**
     * 上下文
     */
    public Context context;
    /**
     * 单例
     */
    public volatile static ArtcBleConnect instance = null;
    /**
     * 蓝牙通信Handler
     */
    public final BleHandler handler = BleHandler.getInstance();
    /**
     * 连接状态
     */
    public static int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * 一个BLE的适配器，主要用于BLE的扫描和创建BluetoothDevices对象
     */
    public BluetoothAdapter bluetoothAdapter;
    /**
     * BluetoothGatt集合：K - address (设备ID)
     */
    public final HashMap<String, BluetoothGatt> gattByAddress = new HashMap<>();
    /**
     * 读取数据的特征值容器
     */
    public final ArrayList<BluetoothGattCharacteristic> notifyCharacteristics = new ArrayList<>();
    /**
     * 蓝牙写特征容器：K - address (设备ID)
     */
    public final HashMap<String, BluetoothGattCharacteristic> writeCharacteristics = new HashMap<>();
    /**
     * 蓝牙读特征容器：K - address (设备ID)
     */
    public final HashMap<String, BluetoothGattCharacteristic> readCharacteristics = new HashMap<>();
    /**
     * 设备集容器：K - address (设备ID)
     */
    public final HashMap<String, ArtcBleDevice> devicesByAddress = new HashMap<>();
    /**
     * 蓝牙连接回调接口封装
     */
    public BleConnectCallback connectCallback;
    /**
     * 蓝牙断开回调接口封装
     */
    public BleConnectCallback disconnectCallback;
    public int retryCount = 0;
    /**
     * Cleared to false whenever the connection is reported as state 2, both in displayGattServices
     * and in onCharacteristicWrite after the last queued write.
     */
    public boolean connectionPending = false;
    /**
     * 蓝牙发送锁标识符
     */
    public final Object writeLock = new Object();
    /**
     * 蓝牙连接计时器
     */
    public Timer connectTimer = null;
    /**
     * 蓝牙连接计时器任务
     */
    public TimerTask connectTimerTask = null;
    /**
     * 等待写入队列
     */
    public final ArrayList<byte[]> pendingWrites = new ArrayList<>();
    /**
     * 通知计数
     */
    public static int notifyEnabledCount = 0;
    /**
     * Read and reset by onCharacteristicWrite: when true and the queue has just emptied, that
     * write completion reports the connection as finished for certain device types instead of
     * arming the response timer.
     */
    public boolean discoveryFinished = false;
    /**
     * 蓝牙数据发送回调
     */
    public static BleResponseCallback responseCallback = null;
    /**
     * 蓝牙接收数据回调计时器
     */
    public Timer responseTimer = null;
    /**
     * 蓝牙接收数据回调计时器任务
     */
    public TimerTask responseTimerTask = null;

    /**
     * 描述:<p>Description: 蓝牙GATT回调</p>
     */
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        /**
         * 描述:<p>Description:开始连接或断开连接 </p>
         * 参数 :@参数 BluetoothGatt gatt, int status, int newState
         */
        @Override
        public final void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            // Runs on the GATT callback thread for every connect, disconnect or failure on any
            // gatt that uses this callback.
            System.out.println("onConnectionStateChange>>>status:" + status + ">>>>>>>>>>>>>newState:" + newState);
            // Reset on every state change so that the next onServicesDiscovered runs
            // displayGattServices again; that method increments the count once notifications are
            // enabled.
            notifyEnabledCount = 0;
            BluetoothDevice device = gatt.getDevice();
            // Without a device there is no address to look up, so nothing is released and no
            // callback is told.
            if (null == device) {
                return;
            }
            String address = device.getAddress();
            handler.removeCallbacksAndMessages(address);
            // May be null when connect or reconnect never registered this address or
            // releaseResources already cleared the map.
            ArtcBleDevice bleDevice = devicesByAddress.get(address);
            // GATT_SUCCESS covers normal connect and disconnect transitions; every other status
            // goes to the error branch below.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Starts asynchronous discovery whose result arrives in onServicesDiscovered;
                    // a false return means discovery could not even start and the connection
                    // attempt is failed in the else branch.
                    if (gatt.discoverServices()) {
                        ArtcBleLog.d("ArtcBleConnect", "onConnectionStateChange:----设备物理连接成功.");
                        // Null when connect or reconnect has not stored a gatt for this address,
                        // in which case the delayed diagnostic pass below is skipped.
                        final BluetoothGatt bluetoothGatt = getGatt(device.getAddress());
                        if (bluetoothGatt != null) {
                            ArtcBleLog.d("ArtcBleConnect", "尝试发现服务...");
                            // A second discovery request on the stored gatt; its boolean only
                            // gates the delayed logging task.
                            final boolean success = bluetoothGatt.discoverServices();
                            // After 1000 ms on a new Timer thread, logs the discovered services
                            // and characteristics, then ends that thread; it changes no state and
                            // does not affect the connection flow.
                            final Timer servicesLogTimer = new Timer();
                            servicesLogTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if (success) {
                                        List<BluetoothGattService> services = bluetoothGatt.getServices();
                                        for (BluetoothGattService service : services) {
                                            String uuidService = service.getUuid().toString();
                                            System.out.println("发现服务=" + service.getUuid().toString());

                                            // Characteristics are printed only for the service
                                            // matching this literal; every other service logs the
                                            // "no characteristic found" line.
                                            if (uuidService.equals("0000xxxx-0000-1000-8000-00805f9b34fb")) {
                                                List<BluetoothGattCharacteristic> gattCharacteristics = service.getCharacteristics();
                                                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                                                    String characteristic_uuid = gattCharacteristic.getUuid().toString();
                                                    System.out.println("发现characteristic_uuid=" + characteristic_uuid);
                                                }
                                            } else {
                                                ArtcBleLog.d("ArtcBleConnect", "没有发现特征值");
                                            }
                                        }
                                    }
                                    servicesLogTimer.cancel();
                                }
                            }, 1000L);
                        }
                    } else {
                        // Discovery could not start: the device is marked state 3, everything is
                        // released and the caller gets a failure code.
                        assert bleDevice != null;
                        bleDevice.setConnectionState(3);
                        connectionState = 3;
                        releaseResources(device.getAddress());
                        if (connectCallback != null) {
                            // The code comes from the device's own flags, checked in order:
                            // isConnected true gives 2033, otherwise isConnecting true gives 2031,
                            // otherwise 2032.
                            int code = bleDevice.isConnected() ? 2033 : (bleDevice.isConnecting() ? 2031 : 2032);
                            // Stops the timeout task first so the caller does not also receive a
                            // timeout failure for the same attempt.
                            cancelConnectTimer();
                            connectCallback.onConnectFailed(bleDevice, code);
                        }
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Clean disconnect: resources are released, the caller sees state 0,
                    // disconnectCallback gets 0 and any waiting send gets code 4.
                    ArtcBleLog.d("ArtcBleConnect", "onConnectionStateChange:----设备物理连接断开.");
                    releaseResources(device.getAddress());
                    if (connectCallback != null) {
                        // The device's own state is updated only when connectCallback is set;
                        // connectionState is already 0 from releaseResources either way.
                        assert bleDevice != null;
                        bleDevice.setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
                        connectionState = BluetoothProfile.STATE_DISCONNECTED;
                        connectCallback.onConnectionChanged(bleDevice);
                    }
                    if (disconnectCallback != null) {
                        disconnectCallback.onDisconnect(0);
                    }
                    // A reply to a send in progress can no longer arrive, so the pending request
                    // fails with code 4.
                    if (responseCallback != null) {
                        responseCallback.onResponseFail(4, "连接中断");
                    }
                }
                // Runs for both success branches; the entry for this address is put back, and
                // counts toward maxConnectCount in connect, only while the link is not released.
                if (connectionState != BluetoothProfile.STATE_DISCONNECTED) {
                    devicesByAddress.put(device.getAddress(), bleDevice);
                }
            } else {
                // Non-success status: the branches below handle 0x08 with a disconnect, 0x85, and
                // every other status.
                ArtcBleLog.e("ArtcBleConnect", "onConnectionStateChange----: Connection status is abnormal:" + status);
                if (status == 0x08 && newState == BluetoothProfile.STATE_DISCONNECTED) {//Connection timed out
                    releaseResources(device.getAddress());
                    ArtcBleLog.d("ArtcBleConnect", "onConnectionStateChange:----设备物理连接被动断开.");
                    if (responseCallback != null) {
                        responseCallback.onResponseFail(4, "连接中断");
                    }
                    // Only reported as state 4 when both a callback and a registered device exist;
                    // disconnectCallback is told independently.
                    if (connectCallback != null && null != bleDevice) {
                        bleDevice.setConnectionState(4);
                        connectionState = 4;
                        connectCallback.onConnectionChanged(bleDevice);
                    }
                    if (disconnectCallback != null) {
                        disconnectCallback.onDisconnect(4);
                    }
                } else if (status == 0x85) {
                    // Disconnects this gatt if the address appears among the GATT devices that the
                    // BluetoothManager lists as connected, closes it, then immediately requests a new
                    // connection with the same callback and stores its gatt; resources are not
                    // released and the connect timer keeps running.
                    List<BluetoothDevice> bluetoothDevices = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getConnectedDevices(BluetoothProfile.GATT);
                    for (BluetoothDevice bluetoothDevice : bluetoothDevices) {
                        if (bluetoothDevice.getAddress().equals(device.getAddress())) {
                            gatt.disconnect();
                        }
                    }
                    // Dual-mode devices on API 23 and later are forced onto TRANSPORT_LE so the
                    // GATT link uses LE rather than classic transport.
                    gatt.close();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
                        gattByAddress.put(device.getAddress(), device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE));
                    } else {
                        gattByAddress.put(device.getAddress(), device.connectGatt(context, false, gattCallback));
                    }
                } else {
                    // Any other error status releases everything; the caller is told only when
                    // both a callback and a registered device exist, using the same code
                    // derivation as above.
                    if (connectCallback != null && null != bleDevice) {
                        releaseResources(device.getAddress());
                        int code = bleDevice.isConnected() ? 2033 : (bleDevice.isConnecting() ? 2031 : 2032);
                        cancelConnectTimer();
                        connectCallback.onConnectFailed(bleDevice, code);
                    } else {
                        releaseResources(device.getAddress());
                    }
                }
            }
        }

        /**
         * 描述:<p>Description: 服务发现</p>
         * 参数 :@参数 BluetoothGatt gatt, int status
         */
        @Override
        public final void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            System.out.println("onServicesDiscovered");
            // Only a successful discovery proceeds; notifyCharacteristics is emptied because
            // displayGattServices refills it.
            if(status == BluetoothGatt.GATT_SUCCESS) {
                notifyCharacteristics.clear();
                try {
                    // Blocks the callback thread for 300 ms before reading services; an interrupt
                    // is rethrown as a RuntimeException.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                // notifyEnabledCount becomes 1 once displayGattServices has enabled notifications,
                // so a repeated discovery result (two discoverServices calls are made per connect)
                // does not run setup twice until the next state change resets it.
                if (notifyEnabledCount == 0) {
                    displayGattServices(ArtcBleConnect.this, gatt);
                }
            } else {
                // On failure only a log is written; the connection timeout task is what eventually
                // reports the failure.
                ArtcBleLog.e("ArtcBleConnect", "onServicesDiscovered received: " + status);
            }
        }

        /**
         * 描述:<p>Description: 读取设备数据 </p>
         * 参数 :@参数 BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status
         */
        @Override
        public final void onCharacteristicRead(BluetoothGatt gatt,
                                               BluetoothGattCharacteristic characteristic, int status) {
            System.out.println("onCharacteristicRead");
            // Reads are only logged; no read result is passed to any caller.
            if (gatt == null || gatt.getDevice() == null) {
                return;
            }
            ArtcBleLog.d("ArtcBleConnect", "onCharacteristicRead:"+ status + ">>>>>>>>>>>>>>>" + DataTool.bytesToHex(characteristic.getValue()));
        }

        /**
         * 描述:<p>Description: 写入回调 </p>
         * 参数 :@参数 BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status
         */
        @Override
        public final void onCharacteristicWrite(BluetoothGatt gatt,
                                                BluetoothGattCharacteristic characteristic, int status) {
            System.out.println("onCharacteristicWrite");
            if (gatt == null || gatt.getDevice() == null) {
                return;
            }
            ArtcBleLog.d("ArtcBleConnect", gatt.getDevice().getAddress() + "-----write success----- " + "status: " + status);
            // Held so that queue changes and timer arming here do not interleave with frame
            // handling in onCharacteristicChanged.
            synchronized (writeLock) {
                String writeHexMsg = DataTool.bytesToHex(characteristic.getValue());
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // sendPendingWrite always writes index 0, so the head of the queue is the
                    // packet just confirmed.
                    if (pendingWrites.size() > 0) {
                        pendingWrites.remove(0);
                    }
                    ArtcBleLog.i("ArtcBleConnect", "蓝牙发送数据成功：" + writeHexMsg);
                    // Chains writes one per callback. Example: sendData with three packets writes
                    // #0; each confirmation removes the head and writes the next; after the third
                    // confirmation the queue is empty and the response timer is armed.
                    if (pendingWrites.size() > 0) {
                        sendPendingWrite(gatt.getDevice().getAddress());
                    } else if (discoveryFinished) {
                        discoveryFinished = false;
                        int deviceType = ArtcBleManage.getConfig().deviceType;
                        // For device types 10, 3, 11, 8 and 12, displayGattServices does not
                        // report the connection; it is reported here once a write completes with
                        // an empty queue while discoveryFinished is set.
                        boolean connectedOnWrite = deviceType == 10 || deviceType == 3 || deviceType == 11 || deviceType == 8 || deviceType == 12;
                        if (connectedOnWrite && connectCallback != null) {
                            connectionPending = false;
                            ArtcBleDevice bleDevice = devicesByAddress.get(gatt.getDevice().getAddress());
                            assert bleDevice != null;
                            cancelConnectTimer();
                            bleDevice.setConnectionState(BluetoothProfile.STATE_CONNECTED);
                            connectionState = BluetoothProfile.STATE_CONNECTED;
                            connectCallback.onConnectionChanged(bleDevice);
                        }
                    }  else {
                        // 等待设备回执的超时计时
                        responseTimer = new Timer();
                        // Fails the request with the no-ack code if no complete packet arrives in
                        // time; onSuccess cancels this timer first when a reply does arrive. The
                        // timer is cleared either way, so that sendData accepts the next request.
                        responseTimerTask = new TimerTask() {
                            @Override
                            public void run() {
                                ArtcBleLog.e("ArtcBleConnect", "写入数据后没有收到需要数据回执");
                                if (responseCallback != null) {
                                    responseCallback.onResponseFail(ArtcCode.ARTC_WRITE_DATA_ERROR_NO_ACK_CODE, "写入数据后没有收到需要数据回执");
                                }
                                cancelResponseTimer(ArtcBleConnect.this);
                            }
                        };
                        // 6000 ms after the last packet of a request is confirmed.
                        responseTimer.schedule(responseTimerTask, 6000L);
                    }
                } else {
                    // A failed write drops every remaining packet so the next sendData is not
                    // refused with 2061.
                    if (responseCallback != null) {
                        ArtcBleLog.e("ArtcBleConnect", "蓝牙发送数据失败2：" + writeHexMsg);
                        pendingWrites.clear();
                        responseCallback.onResponseFail(3064, "蓝牙发送数据失败2");
                    }
                }
            }
        }

        /**
         * 描述:<p>Description: 接收指令回调 </p>
         * 参数 :@参数 BluetoothGatt gatt, BluetoothGattCharacteristic characteristic
         */
        @Override
        public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            System.out.println("onCharacteristicChanged");
            // The value is read before taking the lock; frames from a gatt without a device are
            // then dropped.
            byte[] valuesbt = characteristic.getValue();
            synchronized (writeLock) {
                if (gatt == null || gatt.getDevice() == null) {
                    return;
                }
                ArtcBleLog.i("ArtcBleConnect", "接收数据：" + DataTool.bytesToHex(valuesbt));
                // Null or empty notifications are ignored and never reach the parser.
                if (valuesbt != null && valuesbt.length > 0) {
                    // handleFrame reassembles frames according to the configured deviceType; a
                    // completed packet stops the response timer, which lets sendData accept the
                    // next request, and goes to the current request's callback.
                    DataAnalysis.handleFrame(ArtcBleManage.getConfig().deviceType, valuesbt, new DataAnalysis.DataAnalysisCallBack() {
                        @Override
                        public void onSuccess(byte[] packet) {
                            cancelResponseTimer(ArtcBleConnect.this);
                            if (responseCallback != null) {
                                responseCallback.onResponseResult(0, packet);
                            }
                        }

                        @Override
                        public void onFrameError() {
                            // Parser errors go to the current send's callback when there is one,
                            // otherwise they are only logged.
                            if (responseCallback != null) {
                                responseCallback.onResponseFail(ArtcCode.ARTC_RECEIVE_FRAME_ERROR_CODE, "接收数据帧长度有误");
                            } else {
                                ArtcBleLog.e("ArtcBleConnect", "接收数据帧长度有误");
                            }
                        }

                        @Override
                        public void onDeviceBusy() {
                            ArtcBleLog.i("ArtcBleConnect", "设备忙碌");
                        }

                        @Override
                        public void onDeviceReady() {
                            ArtcBleLog.i("ArtcBleConnect", "设备就绪");
                        }
                    });
                }

            }
        }

        /**
         * 描述:<p>Description: 描述符写入回调 </p>
         * 参数 :@参数 BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status
         */
        @Override
        public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Only logged; notification setup in displayGattServices does not wait for this
            // confirmation.
            System.out.println("onDescriptorWrite");
        }


        /**
         * 描述:<p>Description: 描述符读取回调</p>
         * 参数 :@参数 BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status
         */
        @Override
        public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Logs and defers to the default implementation; no descriptor reads are requested in
            // this class.
            System.out.println("onDescriptorRead");
            super.onDescriptorRead(gatt, descriptor, status);
        }

        /**
         * 描述:<p>Description: 读取远程设备的RSSI状态 </p>
         * 参数 :@参数 BluetoothGatt gatt, int rssi, int status
         */
        @Override
        public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            System.out.println("onReadRemoteRssi");
            // RSSI is only logged.
            ArtcBleLog.d("ArtcBleConnect", "read remoteRssi, rssi: " + rssi);
        }

        /**
         * 描述:<p>Description: 设置MTU</p>
         * 参数 :@参数 BluetoothGatt gatt, int mtu, int status
         */
        @Override
        public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // MTU changes are only logged; no MTU is requested here.
            System.out.println("onMtuChanged");
        }
    };

    /**
     * 描述:<p>Description: 蓝牙设备连接</p>
     * 参数 :@参数 bleDevice, callback
     */
    public final void connect(final ArtcBleDevice bleDevice, final BleConnectCallback callback) {
        ArtcBleLog.i("ArtcBleConnect", "准备连接");
        // Stored before any check, so a later GATT callback from an earlier attempt reports to
        // this caller even if this call fails early.
        this.connectCallback = callback;
        // Re-acquired lazily because releaseResources sets the adapter to null.
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        String address = bleDevice.getBleAddress();
        // Bluetooth switched off fails immediately with 2006.
        if (!ArtcBleManage.getInstance().isBluetoothEnabled()) {
            callback.onConnectFailed(bleDevice, 2006);
            return;
        }
        // The limit counts entries in devicesByAddress. Example: maxConnectCount 1 with one entry
        // already present gives 2035.
        if (devicesByAddress.size() >= ArtcBleManage.getConfig().maxConnectCount) {
            ArtcBleLog.e("ArtcBleConnect", "Maximum number of connections Exception");
            callback.onConnectFailed(bleDevice, 2035);
            return;
        }
        // connectionState is static, holding the BluetoothProfile values 0, 1 and 2 plus 3 and 4
        // on failure paths; while it is connecting or connected, any new connect is refused with
        // 2030.
        if (connectionState == BluetoothProfile.STATE_CONNECTED) {
            ArtcBleLog.e("ArtcBleConnect", "this is device already connected.");
            callback.onConnectFailed(bleDevice, 2030);
            return;
        }
        if (connectionState == BluetoothProfile.STATE_CONNECTING) {
            ArtcBleLog.e("ArtcBleConnect", "this is device already connecting.");
            callback.onConnectFailed(bleDevice, 2030);
            return;
        }
        // Still null after getDefaultAdapter means the platform provides no adapter, reported as
        // 2007.
        if(bluetoothAdapter == null) {
            ArtcBleLog.e("ArtcBleConnect", "BluetoothAdapter not available");
            callback.onConnectFailed(bleDevice, 2007);
            return;
        }
        // 检查提供的Bluetooth设备地址是否正确
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            // A malformed address string fails with 2010 before any device lookup.
            ArtcBleLog.e("ArtcBleConnect", "the device address is invalid");
            callback.onConnectFailed(bleDevice, 2010);
            return;
        }
        // 通过地址获取 BluetoothDevice 对象
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            ArtcBleLog.e("ArtcBleConnect", "no device");
            callback.onConnectFailed(bleDevice, 2041);
            return;
        }
        // 当设备存在时，尝试连接设备
        BluetoothGatt tmpGatt = getGatt(bleDevice.getBleAddress());
        // No stored gatt: for a bonded device with this address, an RFCOMM socket for the
        // configured service UUID is created and closed at once; an IOException there fails the
        // attempt with 2032.
        if(tmpGatt == null) {
            boolean isFind = false;
            for (BluetoothDevice dev : bluetoothAdapter.getBondedDevices()) {
                if (dev.getAddress().equals(bleDevice.getBleAddress())) {
                    try {
                        BluetoothSocket socket = dev.createRfcommSocketToServiceRecord(ArtcBleManage.getConfig().serviceUuid);
                        socket.close();
                        isFind = true;
                        break;
                    } catch (IOException e) {
                        ArtcBleLog.e("ArtcBleConnect", "异常：" + e.getMessage());
                        e.printStackTrace();
                        callback.onConnectFailed(bleDevice, 2032);
                        return;
                    }
                }
            }
            // The 500 ms pause happens only when a bonded match was found.
            if (isFind) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // With a stored gatt, a disconnect is requested (clearing the characteristic maps), the
            // gatt is closed and forgotten, and the thread waits 500 ms before the new connectGatt.
            disconnect(bleDevice.getBleAddress());
            tmpGatt.close();
            gattByAddress.remove(address);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // 设置设备连接超时
        this.connectTimer = new Timer();
        // Fires on a Timer thread after config.connectTimeout ms; if the state is not connected by
        // then, everything is released and the caller gets the timeout code. Success and failure
        // paths cancel it through cancelConnectTimer.
        this.connectTimerTask = new TimerTask() {
            @Override
            public void run() {
                ArtcBleLog.e("ArtcBleConnect", String.format("connect gatt timeout  device: %s", device.getName()));
                if (bluetoothAdapter != null && device != null) {
                    if (connectionState != BluetoothProfile.STATE_CONNECTED) {
                        releaseResources(device.getAddress());
                        callback.onConnectFailed(bleDevice, ArtcCode.ARTC_CONNECTION_TIMEOUT_CODE);
                    }
                }
            }
        };
        // config must be set before connect is called; the timeout is in milliseconds.
        this.connectTimer.schedule(this.connectTimerTask, config.connectTimeout);
        // The caller is told "connecting" (state 1) before connectGatt is called.
        bleDevice.setConnectionState(BluetoothProfile.STATE_CONNECTING);
        connectionState = BluetoothProfile.STATE_CONNECTING;
        bleDevice.setBleName(device.getName());
        // An existing entry for this address is kept, whereas reconnect always overwrites it.
        if (devicesByAddress.get(address) == null) {
            devicesByAddress.put(address, bleDevice);
        }
        callback.onConnectionChanged(bleDevice);
        // 连接设备
        BluetoothGatt gatt;
        // On API 23 and later, dual-mode devices use TRANSPORT_LE, and autoConnect is true only
        // from API 24; other devices connect directly with autoConnect false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
            gatt = device.connectGatt(context, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(context, false, gattCallback);
        }
        if (null != gatt) {
            // The new gatt is stored only when none is stored for this address; an existing entry
            // is kept.
            if (gattByAddress.get(address) == null) {
                gattByAddress.put(address, gatt);
                // Cancels a response timer left armed, so the pending-response check in sendData
                // passes on the new connection and no late no-ack failure reaches the next sender.
                if (responseTimer != null) {
                    cancelResponseTimer(this);
                }
                ArtcBleLog.d("ArtcBleConnect", "尝试创建新的连接.");
            }
        }
    }
    /**
     * 描述:<p>Description: 蓝牙重新连接</p>
     * 参数 :@参数 bleDevice, callback
     */
    public final void reconnect(final ArtcBleDevice bleDevice, final BleConnectCallback callback) {
        // Unlike connect, a null device throws IllegalArgumentException instead of reporting
        // through the callback.
        if (bleDevice == null) {
            ArtcBleLog.e("ArtcBleConnect", "bleDevice cannot be null.");
            throw new IllegalArgumentException("bleDevice cannot be null");
        }
        String address = bleDevice.getBleAddress();
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (!ArtcBleManage.getInstance().isBluetoothEnabled()) {
            callback.onConnectFailed(bleDevice, 2006);
            return;
        }
        if (devicesByAddress.size() >= ArtcBleManage.getConfig().maxConnectCount) {
            ArtcBleLog.e("ArtcBleConnect", "Maximum number of connections Exception");
            callback.onConnectFailed(bleDevice, 2035);
            return;
        }
        if (bluetoothAdapter == null) {
            ArtcBleLog.e("ArtcBleConnect", "mBluetoothAdapter not available");
            callback.onConnectFailed(bleDevice, 2007);
            return;
        }
        // 检查提供的Bluetooth设备地址是否正确
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            ArtcBleLog.e("ArtcBleConnect", "the device address is invalid");
            callback.onConnectFailed(bleDevice, 2010);
            return;
        }
        // A device already registered under this address is disconnected and fully released, then
        // the thread blocks for 3000 ms; releaseResources also nulls bluetoothAdapter, which is
        // why it is fetched again below.
        if (devicesByAddress.size() > 0) {
            if (devicesByAddress.get(address) != null) {
                disconnect(address);
                releaseResources(address);
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // 获取蓝牙适配器
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        // 通过地址获取 BluetoothDevice 对象
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            ArtcBleLog.e("ArtcBleConnect", "no device");
            callback.onConnectFailed(bleDevice, 2041);
            return;
        }
        // 记住申请方的回调
        this.connectCallback = callback;
        // 设置超时计时器
        connectTimer = new Timer();
        connectTimerTask = new TimerTask() {
            @Override
            public void run() {
                ArtcBleLog.e("ArtcBleConnect", String.format("connect gatt timeout  device: %s", device.getName()));
                if (bluetoothAdapter != null && device != null) {
                    if (connectionState != BluetoothProfile.STATE_CONNECTED) {
                        releaseResources(device.getAddress());
                        callback.onConnectFailed(bleDevice, ArtcCode.ARTC_CONNECTION_TIMEOUT_CODE);
                    }
                }
            }
        };
        // 启动超时计时器
        connectTimer.schedule(connectTimerTask, config.connectTimeout);
        // 告诉申请方设备已经启动了连接
        bleDevice.setConnectionState(BluetoothProfile.STATE_CONNECTING);
        // No connecting or connected check is made here, so reconnect proceeds whatever
        // connectionState holds.
        connectionState = BluetoothProfile.STATE_CONNECTING;
        bleDevice.setBleName(device.getName());
        // Always overwrites the entry for this address.
        devicesByAddress.put(address, bleDevice);
        callback.onConnectionChanged(bleDevice);
        // 连接设备
        BluetoothGatt gatt;
        // The same transport and autoConnect choice as in connect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
            gatt = device.connectGatt(context, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(context, false, gattCallback);
        }
        if (null != gatt) {
            // Always stores the new gatt, replacing any entry for this address.
            gattByAddress.put(address, gatt);
            if (responseTimer != null) {
                responseTimer = null;
            }
            ArtcBleLog.d("ArtcBleConnect", "尝试对<" + bleDevice.getBleName() + ">再次连接.");
        }
    }

    /**
     * 描述:<p>Description: 断开指定的蓝牙设备</p>
     * 参数 :@参数 address
     */
    public final void disconnect(String address) {
        // Only requests a disconnect; the gatt stays in gattByAddress and is closed by
        // releaseResources when the STATE_DISCONNECTED callback arrives.
        BluetoothGatt gatt = getGatt(address);
        if (gatt != null) {
            gatt.disconnect();
        }
        // notifyCharacteristics is cleared for all devices, while the write and read maps lose
        // only this address.
        notifyCharacteristics.clear();
        writeCharacteristics.remove(address);
        readCharacteristics.remove(address);
    }
    /**
     * 描述:<p>Description: 断开蓝牙设备</p>
     * 参数 :@参数 address, callback
     */
    public final void disconnectWithCallback(String address,BleConnectCallback callback) {
        // Same teardown as disconnect, with the callback kept for the asynchronous state change.
        BluetoothGatt gatt = getGatt(address);
        if (gatt != null) {
            gatt.disconnect();
        }
        notifyCharacteristics.clear();
        writeCharacteristics.remove(address);
        readCharacteristics.remove(address);
        // onConnectionStateChange later calls this callback with 0 for a normal disconnect or 4
        // for a status 0x08 disconnect.
        disconnectCallback = callback;
    }

    /**
     * 描述:<p>Description: 清除所有蓝牙相关的连接</p>
     * 参数 :@参数 address
     */
    public final void releaseResources(String address) {
        ArtcBleLog.i("ArtcBleConnect", "清除蓝牙相关资源");
        // Reset first so that connect's connecting and connected checks pass straight away.
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
        //释放数据解析的资源
        if (DataAnalysis.pendingBytes != null) {
            DataAnalysis.pendingBytes = null;
        }
        if (DataAnalysis.packetChunks.size() > 0) {
            DataAnalysis.packetChunks.clear();
        }
        if (DataAnalysis.totalSegments != 0) {
            DataAnalysis.totalSegments = 0;
        }
        // The gatt is both disconnected and closed here, unlike disconnect, which only requests
        // the disconnect.
        BluetoothGatt gatt = getGatt(address);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        //清除缓存
        if (gatt != null) {
            // Calls BluetoothGatt's non-public refresh method by reflection on the closed gatt;
            // the result is ignored and any exception, including a missing method, is only logged.
            try {
                ArtcBleLog.i("ArtcBleConnect", "释放蓝牙资源");
                Method refreshMethod = gatt.getClass().getMethod("refresh");
                if (refreshMethod != null) {
                    refreshMethod.invoke(gatt);
                }
            } catch (Exception e) {
                ArtcBleLog.e("ArtcBleConnect", "An exception occured while refreshing device");
            }
        }
        // 释放BleObserver的资源
        ArtcBleManage bleManage = ArtcBleManage.getInstance();
        ArtcBleLog.d(bleManage.tag, "释放BleObserver资源");
        BluetoothChangedObserver observer = bleManage.bluetoothObserver;
        if (observer != null) {
            try {
                //注销监听
                observer.context.unregisterReceiver(observer.receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            bleManage.bluetoothObserver = null;
        }
        // 清除容器
        if (pendingWrites.size() > 0) {
            pendingWrites.clear();
        }
        if (gattByAddress.size() > 0) {
            gattByAddress.clear();
        }
        if (notifyCharacteristics.size() > 0) {
            notifyCharacteristics.clear();
        }
        if (writeCharacteristics.size() > 0) {
            writeCharacteristics.clear();
        }
        if (readCharacteristics.size() > 0) {
            readCharacteristics.clear();
        }
        if (devicesByAddress.size() > 0) {
            devicesByAddress.clear();
        }
        // 清除蓝牙适配器对象
        if (bluetoothAdapter != null) {
            bluetoothAdapter = null;
        }
    }

    /**
     * 描述:<p>Description: 判断设备的繁忙状态</p>
     * 参数 :@参数 address
     */
    public final boolean isDeviceBusy(String address) {
        try {
            // On API levels above 30 the busy flag is not read and the device is always reported
            // as not busy.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                return false;
            }
            BluetoothGatt gatt = getGatt(address);
            if (gatt != null) {
                // Reads BluetoothGatt's private mDeviceBusy field by reflection.
                Field field = gatt.getClass().getDeclaredField("mDeviceBusy");
                field.setAccessible(true);
                boolean isBusy = (boolean) field.get(gatt);
                if (isBusy) {
                    ArtcBleLog.i("ArtcBleConnect", "设备忙碌中");
                }
                return isBusy;
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        // Reached when no gatt is stored or the reflection throws; both count as not busy.
        return false;
    }

    /**
     * 描述:<p>Description: 获取蓝牙gatt</p>
     * 参数 :@参数 address
     */
    public final BluetoothGatt getGatt (String address){
        // Null when no gatt is stored for the address, including after releaseResources emptied
        // the map.
        return gattByAddress.get(address);
    }

    /**
     * 描述:<p>Description: 取消连接计时器</p>
     */
    public final void cancelConnectTimer() {
        // Cancels the task and then the Timer so its thread ends; does nothing when no timer is
        // armed, so every path can call it.
        if (connectTimerTask != null) {
            connectTimerTask.cancel();
            connectTimerTask = null;
        }
        if (connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
        }
    }

    /**
     * 描述:<p>Description: 发送数据包</p>
     * 参数 :@参数 address, data, callback
     */
    public final void sendData(String address,ArrayList<byte[]> data, BleResponseCallback callback) {
        // Only one transfer at a time: a non-empty queue gives 2061, an armed response timer 2062,
        // no packets 2063 and no gatt for the address 2069.
        // Held like the write callback, so the queue is checked and filled in one step.
        synchronized (writeLock) {
            if (pendingWrites.size() != 0) {
                callback.onResponseFail(2061, "正在发送数据");
                ArtcBleLog.e("ArtcBleConnect", "正在发送数据");
                return;
            }
            if (null != responseTimer) {
                callback.onResponseFail(2062, "正在等待响应");
                ArtcBleLog.e("ArtcBleConnect", "正在等待响应");
                return;
            }
            if (data.size() == 0) {
                callback.onResponseFail(2063, "没有可发送数据");
                ArtcBleLog.e("ArtcBleConnect", "没有可发送数据");
                return;
            }
            if (null == getGatt(address)) {
                callback.onResponseFail(2069, "没有找到对应的蓝牙设备");
                return;
            }
                pendingWrites.addAll(data);
            // responseCallback is static and replaced by each accepted call, so write, receive and
            // disconnect failures all go to the latest sender.
            responseCallback = callback;
            // Only the first packet is written here; onCharacteristicWrite sends the rest.
            sendPendingWrite(address);
        }
    }
    /**
     * 描述:<p>Description: 发送队列中的第一个数据包</p>
     * 参数 :@参数 address
     */
    public final void sendPendingWrite(String address) {
        // The stored characteristic must match config.writeUuid; if it does not, nothing is
        // written and the queue is left as is.
        BluetoothGattCharacteristic chara = writeCharacteristics.get(address);
        if (null != chara) {
            if (ArtcBleManage.getConfig().writeUuid.equals(chara.getUuid())) {
                if (pendingWrites.size() > 0) {
                    byte[] sendData = pendingWrites.get(0);
                    // When the gatt reports busy the thread sleeps 100 ms once, then writes
                    // regardless.
                    if (isDeviceBusy(address)) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // The write is issued whatever setValue returned; its outcome arrives in
                    // onCharacteristicWrite.
                    boolean isWrite = chara.setValue(sendData);
                    isWrite &= getGatt(address).writeCharacteristic(chara);
                    // A setValue failure, or a write that the gatt refuses and so never confirms,
                    // drops the whole queue and reports 2064.
                    if (!isWrite) {
                        pendingWrites.clear();
                        responseCallback.onResponseFail(2064,"蓝牙发送数据失败1");
                        ArtcBleLog.e("ArtcBleConnect", "蓝牙发送数据失败1>>>" + DataTool.bytesToHex(sendData));
                    }
                }
            }
        } else if(responseCallback != null){
            // Without a write characteristic the queue is dropped and 2045 reported, only when a
            // response callback exists.
            pendingWrites.clear();
            responseCallback.onResponseFail(2045, "写特征值为空");
            ArtcBleLog.e("ArtcBleConnect", "写特征值为空");
        }
    }

    /**
     * 描述:<p>Description:  获取设备的BLE GATT服务和特征值</p>
     * 参数 :@参数 manage, gatt
     */
    public static void displayGattServices(ArtcBleConnect manage, BluetoothGatt gatt) {
        // Flags record whether the configured service, write characteristic and read
        // characteristic were found; they decide which failure code is reported below.
        boolean isSetFindSerivse = false;
        boolean isSetFindWrite = false;
        boolean isSetFindRead = false;

        final BluetoothDevice device = gatt.getDevice();
        final List<BluetoothGattService> gattServices = gatt.getServices();

        if (gattServices != null && device != null) {
            // A discovery that found no services disconnects and fails the attempt with 2036.
            if (gattServices.isEmpty()) {
                ArtcBleLog.e("ArtcBleConnect", "displayGattServices gattServices size is 0");
                manage.disconnect(device.getAddress());
                if (null != manage.connectCallback) {
                    manage.cancelConnectTimer();
                    manage.connectCallback.onConnectFailed(manage.devicesByAddress.get(device.getAddress()), 2036);
                }
                return;
            }
            for (BluetoothGattService gattService : gattServices) {
                String uuid_service = gattService.getUuid().toString();
                ArtcBleLog.d("ArtcBleConnect", "discovered gattServices: " + uuid_service);
                // UUIDs are compared as strings against the configured serviceUuid;
                // characteristics of other services are never examined.
                if (uuid_service.equals(ArtcBleManage.getConfig().serviceUuid.toString())) {
                    isSetFindSerivse = true;
                    ArtcBleLog.i("ArtcBleConnect", "service_uuid is set up successfully:" + uuid_service);
                    List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                        String charaUuid = gattCharacteristic.getUuid().toString();
                        ArtcBleLog.d("ArtcBleConnect", "characteristic_uuid: " + charaUuid);
                        final int charaProperties = gattCharacteristic.getProperties();
                        StringBuilder properties = new StringBuilder();
                        if ((charaProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                            properties.append("write,");
                        }
                        if ((charaProperties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                            properties.append("write_no_response,");
                        }
                        if ((charaProperties & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                            properties.append("read,");
                        }
                        // Characteristics supporting notify or indicate are collected; one
                        // supporting both is added twice.
                        if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            manage.notifyCharacteristics.add(gattCharacteristic);
                            properties.append("notify,");
                        }
                        if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                            manage.notifyCharacteristics.add(gattCharacteristic);
                            properties.append("indicate,");
                        }
                        // Drops the trailing comma. Example: "write,notify," becomes
                        // "write,notify"; with no known properties nothing is logged.
                        final int endIndex = properties.length();
                        if (endIndex > 0) {
                            properties.deleteCharAt(endIndex - 1);
                            ArtcBleLog.d("ArtcBleConnect", properties.insert(0, "characteristic properties is ").toString());
                        }
                        // else-if means a characteristic matching writeUuid is never also taken as
                        // the read one, so the write and read UUIDs must differ for both to be
                        // found.
                        if (charaUuid.equals(ArtcBleManage.getConfig().writeUuid.toString())) {
                            ArtcBleLog.i("ArtcBleConnect", "write characteristic set up successfully:" + charaUuid);
                            manage.writeCharacteristics.put(device.getAddress(), gattCharacteristic);
                            isSetFindWrite = true;
                        } else if (charaUuid.equals(ArtcBleManage.getConfig().readUuid.toString())) {
                            ArtcBleLog.i("ArtcBleConnect", "read characteristic set up successfully:" + charaUuid);
                            manage.readCharacteristics.put(device.getAddress(), gattCharacteristic);
                            isSetFindRead = true;
                        }
                    }
                }
            }

            // 未找到配置的服务
            if (!isSetFindSerivse) {
                // Missing service fails with 2037 when a callback is set; without a callback the
                // checks below still run.
                ArtcBleLog.e("ArtcBleConnect", "init error, and uuid_service not the uuid of your device");
                ArtcBleLog.e("ArtcBleConnect", "It is recommended to initialize in your application\n" +
                        "ArtcBleManage.config()\n" +
                        ".setUuidService(替换成自己的service_uuid)必选\n" +
                        ".setUuidWriteCha(替换成自己的write_uuid)写入必选\n" +
                        ".setUuidReadCha(替换成自己的read_uuid)读取必选");
                if (null != manage.connectCallback) {
                    manage.cancelConnectTimer();
                    manage.connectCallback.onConnectFailed(manage.devicesByAddress.get(device.getAddress()), 2037);
                    return;
                }
            }
            // A missing write characteristic fails with 2038 and disconnects.
            if (!isSetFindWrite) {
                ArtcBleLog.e("ArtcBleConnect", "未发现写特征值");
                if (null != manage.connectCallback) {
                    manage.cancelConnectTimer();
                    manage.connectCallback.onConnectFailed(manage.devicesByAddress.get(device.getAddress()), 2038);
                    manage.disconnect(device.getAddress());
                    return;
                }
            }
            // A missing read characteristic fails with 2039 and disconnects.
            if (!isSetFindRead) {
                ArtcBleLog.e("ArtcBleConnect", "未发现读特征值");
                if (null != manage.connectCallback) {
                    manage.cancelConnectTimer();
                    manage.connectCallback.onConnectFailed(manage.devicesByAddress.get(device.getAddress()), 2039);
                    manage.disconnect(device.getAddress());
                    return;
                }
            }

            // Notifications are enabled on the read characteristic: locally via
            // setCharacteristicNotification, then on the device by writing the indication-enable
            // value to its CCCD descriptor.
            if (isSetFindWrite && isSetFindRead) {
                BluetoothGattCharacteristic readNotifyCharacteristic = manage.readCharacteristics.get(device.getAddress());
                if(null != readNotifyCharacteristic) {
                    boolean characteristicNotification = gatt.setCharacteristicNotification(readNotifyCharacteristic, true);
                    if (characteristicNotification){
                        UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
                        BluetoothGattDescriptor descriptor = readNotifyCharacteristic.getDescriptor(CCCD);
                        System.out.println("setValue:::" + DataTool.bytesToHex(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE));
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                        // Incremented only when the local enable succeeded, so
                        // onServicesDiscovered will skip a repeated setup.
                        notifyEnabledCount++;
                    }
                }
            }

            // Same device-type set as in onCharacteristicWrite: for these types the connection is
            // reported there, not here.
            int deviceType = ArtcBleManage.getConfig().deviceType;
            boolean connectedOnWrite = deviceType == 10 ||
                    deviceType == 3 ||
                    deviceType == 11 ||
                    deviceType == 8 ||
                    deviceType == 12;

            // For all other types the connection is complete once the characteristics are found:
            // the timer is stopped and the caller sees state 2.
            if (!connectedOnWrite){
                if (null != manage.connectCallback) {
                    manage.connectionPending = false;
                    final ArtcBleDevice bleDevice = manage.devicesByAddress.get(device.getAddress());
                    assert bleDevice != null;
                    manage.cancelConnectTimer();
                    bleDevice.setConnectionState(BluetoothProfile.STATE_CONNECTED);
                    connectionState = BluetoothProfile.STATE_CONNECTED;
                    manage.connectCallback.onConnectionChanged(bleDevice);
                }
            }
        } else {
            // A null service list or device releases resources when the device is known; no
            // callback is told, so the connection timeout reports the failure.
            ArtcBleLog.e("ArtcBleConnect", "displayGattServices gattServices or device is null");
            if (device != null) {
                manage.releaseResources(device.getAddress());
            }
        }
    }

    /**
     * 描述:<p>Description: 取消响应计时器</p>
     */
    public static void cancelResponseTimer(ArtcBleConnect connect) {
        // Static and taking the instance so the anonymous Timer and callback classes can call it;
        // nulling responseTimer is what lets sendData accept the next request.
        if (connect.responseTimerTask != null) {
            connect.responseTimerTask.cancel();
            connect.responseTimerTask = null;
        }

        if (connect.responseTimer != null) {
            connect.responseTimer.cancel();
            connect.responseTimer = null;
        }

    }
}
