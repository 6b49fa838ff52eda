/*
 * Drives a Bluetooth printer over one RFCOMM socket held in mBluetoothSocket and shared by all
 * methods. jsmethod_list reports the bonded devices with their addresses, and jsmethod_connect
 * opens a socket to one of those addresses. jsmethod_sendPrintData, jsmethod_openCash and
 * jsmethod_cutPaper then write bytes to that socket. These write methods need a prior successful
 * connect: they reply with an error while the socket is null, and each fetches the socket's output
 * stream anew before writing. Every method checks that the adapter is enabled and reports each
 * outcome through the caller's success or error callback.
 */
package com.dorrobex.xPrinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XPrinter extends UZModule {

    /**
     * Service record UUID that connect looks up on the remote device when it creates the socket.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * getDefaultAdapter returns null on devices without Bluetooth, which jsmethod_list reports as
     * an error.
     */
    private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothDevice mBluetoothDevice = null;

    /**
     * Set by connect, closed and replaced on each new connect, and set to null when a connect
     * fails; the write methods treat null as not connected.
     */
    private BluetoothSocket mBluetoothSocket = null;
    Set<BluetoothDevice> pairedDevices = null;
    /**
     * Reassigned from the socket before every write rather than kept from connect time.
     */
    OutputStream mOutputStream = null;


    public XPrinter(UZWebView uzWebView) {
        super(uzWebView);
    }

    /**
     * 获取设备已配对的蓝牙设备列表
     * @param moduleContext
     * @throws JSONException
     */
    public void jsmethod_list(final UZModuleContext moduleContext) throws JSONException {
        JSONObject ret = new JSONObject();
        JSONArray peripherals = new JSONArray();
        JSONObject err = new JSONObject();

        if (mBluetoothAdapter != null) {
            // Bonded devices are read before the null and enabled checks, but the set is only used
            // in the enabled branch.
            pairedDevices = mBluetoothAdapter.getBondedDevices();
        }
        if (mBluetoothAdapter == null) {
            err.put("status", false);
            err.put("message", "设备没有蓝牙适配器");
            moduleContext.error(null, err, true);
            return;
        } else if (mBluetoothAdapter.isEnabled()) {
            ret.put("status", true);
            ret.put("peripherals", peripherals);
            for(BluetoothDevice device:pairedDevices){
                JSONObject peripheral = new JSONObject();
                peripheral.put("name", device.getName());
                // The device address is returned under the key uuid, the same key jsmethod_connect
                // reads to pick the device.
                peripheral.put("uuid", device.getAddress());
                peripherals.put(peripheral);
            }

        } else {
            err.put("status", false);
            err.put("message", "蓝牙适配器没有开启");
            moduleContext.error(null, err, true);
            return;
        }

        moduleContext.success(ret, true);

    }

    /**
     * 连接设备
     * @param moduleContext
     * @throws JSONException
     */
    public void jsmethod_connect(final UZModuleContext moduleContext) throws JSONException {

        String address = moduleContext.optString("uuid");
        JSONObject ret = new JSONObject();
        JSONObject err = new JSONObject();
        if (mBluetoothAdapter.isEnabled()) {

            try {
                // Any earlier connection is closed first, so at most one socket is open at a time.
                if (mBluetoothSocket != null) {
                    mBluetoothSocket.close();
                }
                // getRemoteDevice throws IllegalArgumentException for a malformed address, and the
                // catch below turns that into an error reply.
                mBluetoothDevice = mBluetoothAdapter
                        .getRemoteDevice(address);
                mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                // connect blocks until the link is made or fails with IOException.
                mBluetoothSocket.connect();

                ret.put("status", true);
                ret.put("message", "");

                moduleContext.success(ret, true);

            } catch (Exception e) {
                // On any failure the socket is closed and cleared, so the write methods later
                // reply not connected instead of writing to a failed socket.
                try {
                    if (mBluetoothSocket != null) {
                        mBluetoothSocket.close();
                        mBluetoothSocket = null;
                    }
                } catch (IOException closeError) {
                }

                err.put("status", false);
                err.put("message", "");
                moduleContext.error(null, err, true);
                return;
            }

        } else {
            err.put("status", false);
            err.put("message", "蓝牙适配器没有开启！");
            moduleContext.error(null, err, true);
            return;
        }

    }

    /**
     * 发送打印数据
     * @param moduleContext
     * @throws JSONException
     */
    public void jsmethod_sendPrintData(final UZModuleContext moduleContext) throws JSONException {

        String data = moduleContext.optString("data");
        JSONObject ret = new JSONObject();
        JSONObject err = new JSONObject();
        if (mBluetoothAdapter.isEnabled()) {

            if (mBluetoothSocket == null) {
                err.put("status", false);
                err.put("message", "");
                moduleContext.error(null, err, true);
                return;
            }

            try {
                mOutputStream = mBluetoothSocket.getOutputStream();
                // The text is encoded as GBK before writing; an unsupported encoding throws and is
                // handled by the catch like a write failure.
                mOutputStream.write(data.getBytes("GBK"));
                // A single 0x0A byte follows every payload.
                mOutputStream.write(new byte[] {0x0A});
                // flush pushes the buffered bytes out before success is reported.
                mOutputStream.flush();

                ret.put("status", true);
                ret.put("message", "数据打印成功！");

                moduleContext.success(ret, true);

            } catch (Exception e) {

                err.put("status", false);
                err.put("message", "");
                moduleContext.error(null, err, true);
                return;
            }

        } else {
            err.put("status", false);
            err.put("message", "蓝牙适配器没有开启！");
            moduleContext.error(null, err, true);
            return;
        }

    }

    /**
     * 打开钱箱
     * @param moduleContext
     * @throws JSONException
     */
    public void jsmethod_openCash(final UZModuleContext moduleContext) throws JSONException {

        JSONObject ret = new JSONObject();
        JSONObject err = new JSONObject();

        if (mBluetoothAdapter.isEnabled()) {

            if (mBluetoothSocket == null) {
                err.put("status", false);
                err.put("message", "");
                moduleContext.error(null, err, true);
                return;
            }

            try {
                mOutputStream = mBluetoothSocket.getOutputStream();
                // Fixed five-byte command written on its own; no caller data is added to it.
                mOutputStream.write(new byte[] {0x1B, 0x70, 0x00, 0x3C, (byte) 0xFF});
                mOutputStream.flush();

                ret.put("status", true);
                ret.put("message", "打开钱箱成功！");

                moduleContext.success(ret, true);

            } catch (IOException e) {
                e.printStackTrace();
                err.put("status", false);
                err.put("message", "打开钱箱失败！");
                moduleContext.error(null, err, true);

                return;
            }

        } else {

            err.put("status", false);
            err.put("message", "蓝牙适配器没有开启！");
            moduleContext.error(null, err, true);

            return;
        }

    }

    /**
     * 切纸
     * @param moduleContext
     * @throws JSONException
     */
    public void jsmethod_cutPaper(final UZModuleContext moduleContext) throws JSONException {

        JSONObject ret = new JSONObject();
        JSONObject err = new JSONObject();
        if (mBluetoothAdapter.isEnabled()) {

            if (mBluetoothSocket == null) {
                err.put("status", false);
                err.put("message", "");
                moduleContext.error(null, err, true);
                return;
            }

            try {
                mOutputStream = mBluetoothSocket.getOutputStream();
                // Fixed four-byte command, written with nothing else in the same call.
                mOutputStream.write(new byte[] {0x1D, 0x56, 0x42, 0x00});

                mOutputStream.flush();

                ret.put("status", true);
                ret.put("message", "");

                moduleContext.success(ret, true);

            } catch (IOException e) {
                e.printStackTrace();
                err.put("status", false);
                err.put("message", "");
                moduleContext.error(null, err, true);
                return;
            }

        } else {
            err.put("status", false);
            err.put("message", "蓝牙适配器没有开启！");
            moduleContext.error(null, err, true);
            return;
        }

    }

}
