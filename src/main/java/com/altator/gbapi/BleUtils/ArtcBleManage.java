/*
 * A lazily created singleton that owns the Bluetooth adapter and LE scanner, and keeps the devices
 * found during one scan. init() must succeed before scanning, because startScan() and stopScan()
 * read context and bluetoothAdapter directly. init() also passes the context, the shared config
 * and the adapter into the ArtcBleConnect singleton, and it registers a receiver for adapter state
 * changes. startScan() filters advertisements by the configured service UUID, and the system
 * callback stores the first result for each address. A delayed handler task then ends the scan
 * after scanTimeout and reports either the collected list or 2009; stopScan() clears the flag and
 * cancels that task.
 */
package com.altator.gbapi.BleUtils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;

import androidx.core.content.ContextCompat;
import androidx.core.os.HandlerCompat;

import com.altator.gbapi.ArtcCallBack.ArtcInitCallback;
import com.altator.gbapi.ArtcCallBack.BleScanCallback;
import com.altator.gbapi.Exception.BleException;
import com.altator.gbapi.bean.ArtcBleDevice;
import com.altator.gbapi.bean.ArtcBleLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("MissingPermission")
public class ArtcBleManage {

    /**
     * Set only by init(); once it is non-null, later init() calls report 2001 instead of
     * initializing again.
     */
    public Context context;
    /**
     * 单例
     */
    public static volatile ArtcBleManage instance;
    /**
     * Refetched from the adapter on every startScan(), because the adapter returns null while
     * Bluetooth is off.
     */
    public BluetoothLeScanner bluetoothLeScanner;
    public BluetoothAdapter bluetoothAdapter;
    public final String tag = this.getClass().getSimpleName();
    /**
     * 配置
     */
    public static ArtcBleConfig config;
    /**
     * 扫描超时处理
     */
    public final BleHandler handler = BleHandler.getInstance();
    /**
     * 扫描回调
     */
    public BleScanCallback scanCallback;
    /**
     * 设备列表
     */
    public final HashMap<String, ArtcBleDevice> devices = new HashMap<>();
    /**
     * 是否正在扫描
     */
    public boolean scanning;
    /**
     * 系统扫描回调
     */
    public final ScanCallback leScanCallback = new ScanCallback() {
        // Only the first result for an address is stored, so later RSSI or name changes during the
        // same scan are ignored until the next startScan() clears the map.
        @Override
        public final void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            String address = device.getAddress();
            // 已记录的设备不重复添加
            if (devices.get(address) != null) {
                return;
            }
            System.out.println("扫描到：" + device.getName());
            final ArtcBleDevice bleDevice = new ArtcBleDevice(address, device.getName(), result.getScanRecord());
            bleDevice.setDeviceType(device.getType());
            // BluetoothDevice.getAlias() exists only from API 30 (R), so on older devices the
            // alias stays unset.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                bleDevice.setBleAlias(device.getAlias());
            }
            bleDevice.setRssi(result.getRssi());
            devices.put(address, bleDevice);
        }

        // Batch results arrive only when a report delay is set, and the settings built in
        // startScan() set none.
        @Override
        public final void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public final void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // Every error code is forwarded to the caller's callback; registration failure is only
            // logged in addition.
            if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                System.out.println("停止蓝牙扫描");
            }
            if (scanCallback != null) {
                scanCallback.onScanFailed(errorCode);
            }
        }
    };
    /**
     * 蓝牙状态检测
     */
    public BluetoothChangedObserver bluetoothObserver;
    /**
     * 蓝牙连接
     */
    public ArtcBleConnect bleConnect;
    public final Object lock = new Object();

    /**
     * 单例模式
     *
     * @return 蓝牙管理对象
     */
    public static ArtcBleManage getInstance() {
        // Double-checked locking; the volatile field makes sure other threads see a fully
        // constructed instance.
        if (instance == null) {
            synchronized (ArtcBleManage.class) {
                if (instance == null) instance = new ArtcBleManage();
            }
        }
        return instance;
    }

    /**
     * 获取全局配置
     *
     * @return 配置对象
     */
    public static ArtcBleConfig getConfig() {
        // Creates a default config on first use; the field is static, so ArtcBleConnect and
        // ArtcBleWrite read the same object.
        if (config == null) {
            config = new ArtcBleConfig();
        }
        return config;
    }

    /**
     * Failure codes are 2001 (already initialized), 2007 (no adapter) and 2005 (no BLE feature).
     * context is stored before the 2007 and 2005 checks, so after either of those failures a
     * repeated init() reports 2001.
     */
    public static ArtcBleManage init(Context context, ArtcInitCallback initCallback) {
        ArtcBleManage bleManage = getInstance();
        ArtcBleConfig artcBleConfig = getConfig();
        if (context == null) throw new BleException("context is null");
        if (bleManage.context != null) {
            ArtcBleLog.e(bleManage.tag, "ArtcBleManage is Initialized!");
            if (initCallback != null)
                initCallback.onFail(2001, "ArtcBleManage已初始化!");
            return bleManage;
        }
        bleManage.context = context;
        bleManage.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bleManage.bluetoothAdapter == null) {
            if (initCallback != null) {
                // The failure is logged only when a callback is supplied.
                ArtcBleLog.e(bleManage.tag, "bluetoothAdapter is not available!");
                initCallback.onFail(2007, "bluetoothAdapter 不可用");
            }
            return bleManage;
        }
        bleManage.bluetoothLeScanner = bleManage.bluetoothAdapter.getBluetoothLeScanner();
        // 判断是否支持蓝牙
        if (!bleManage.isBleSupported(context)) {
            if (initCallback != null) {
                ArtcBleLog.e(bleManage.tag, "not support ble!");
                initCallback.onFail(2005, "不支持蓝牙");
            }
            return bleManage;
        }
        if (artcBleConfig == null) artcBleConfig = getConfig();
        config = artcBleConfig;
        ArtcBleLog.init(bleManage.context, artcBleConfig);
        // Creates the shared connection object if needed and gives it the same context, config and
        // adapter, so writes through ArtcBleConnect can use them.
        if (ArtcBleConnect.instance == null) {
            ArtcBleConnect.instance = new ArtcBleConnect();
        }
        ArtcBleConnect connect = ArtcBleConnect.instance;
        bleManage.bleConnect = connect;
        connect.context = bleManage.context;
        connect.config = getConfig();
        connect.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Registration happens only on the successful path, after the connection has been set up.
        bleManage.registerBluetoothReceiver();
        ArtcBleLog.d(bleManage.tag, "ArtcBleManage 初始化成功");
        if (initCallback != null) initCallback.onSuccess();
        return bleManage;
    }

    /**
     * Requires both an adapter and the system BLE feature; the adapter is fetched lazily if init()
     * has not set it.
     */
    public final boolean isBleSupported(Context context) {
        if (bluetoothAdapter == null)
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public final boolean isBluetoothEnabled() {
        if (bluetoothAdapter == null)
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * 注册蓝牙状态广播
     */
    public final void registerBluetoothReceiver() {
        // The null check keeps the receiver from being registered twice for the lifetime of the
        // singleton.
        if (bluetoothObserver == null) {
            bluetoothObserver = new BluetoothChangedObserver(context);
            bluetoothObserver.receiver = new BluetoothChangedObserver.BleReceiver(bluetoothObserver);
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            context.registerReceiver(bluetoothObserver.receiver, filter);
        }
    }

    /**
     * 扫描蓝牙设备。
     */
    public final void startScan(BleScanCallback callback) {
        if (callback == null) throw new IllegalArgumentException("BleScanCallback can not be null!");
        // 已有扫描在进行: the running scan keeps its callback and devices.
        if (scanning) {
            callback.onScanFailed(2020);
            return;
        }
        this.scanCallback = callback;
        // The device map is cleared before the permission and adapter checks, so a rejected call
        // still drops the previous results.
        devices.clear();
        // On API 23 and up, coarse location must be granted, and from API 29 fine location, which
        // the system needs to deliver scan results; otherwise the scan fails with 2008.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(context, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "android.permission.ACCESS_FINE_LOCATION" : "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            // 位置信息权限未授予
            if (scanCallback != null) scanCallback.onScanFailed(2008);
            return;
        }
        if (!bluetoothAdapter.isEnabled() && scanCallback != null) {
            scanCallback.onScanFailed(2006);
            return;
        }
        // 设置扫描超时
        HandlerCompat.postDelayed(handler, () -> {
            if (scanning) {
                stopScan();
                if (devices.size() == 0) {
                    scanCallback.onScanFailed(2009);
                } else {
                    ArrayList<ArtcBleDevice> deviceList;
                    // Both branches copy the map's values in HashMap iteration order, not in
                    // discovery order.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        deviceList = new ArrayList<>(devices.values());
                    } else {
                        deviceList = new ArrayList<>();
                        for (String s : devices.keySet()) {
                            deviceList.add(devices.get(s));
                        }
                    }
                    scanCallback.onLeScan(deviceList);
                }
            }
        }, "stop_token", getConfig().scanTimeout);
        // 按服务 UUID 过滤
        ArrayList<ScanFilter> filters = new ArrayList<>();
        // Only advertisements that carry config.serviceUuid reach onScanResult.
        filters.add(0, new ScanFilter.Builder().setServiceUuid(new ParcelUuid(getConfig().serviceUuid)).build());
        final ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        // 设置扫描标志
        scanning = true;
        // 启动蓝牙扫描器
        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        // With a null scanner, scanning stays true and only the timeout ends it.
        if (bluetoothLeScanner != null) {
            System.out.println("开启蓝牙扫描");
            bluetoothLeScanner.startScan(filters, settings, leScanCallback);
        }
    }

    /**
     * 停止扫描
     */
    public final void stopScan() {
        // A disabled adapter is checked before the flag, so it returns 2006 without changing
        // scanning; calling when no scan is running returns 2021.
        if (!bluetoothAdapter.isEnabled() && scanCallback != null) {
            scanCallback.onScanFailed(2006);
            return;
        }
        if (!scanning) {
            if (scanCallback != null) scanCallback.onScanFailed(2021);
            return;
        }
        scanning = false;
        // Cancels the pending timeout, so a manual stop does not also deliver 2009 or a device
        // list later.
        handler.removeCallbacksAndMessages("stop_token");
        bluetoothLeScanner.stopScan(leScanCallback);
    }

}
