/*
 * Exercises the XPrinter module under Robolectric's Bluetooth shadows. Before each test the app
 * gets BLUETOOTH_CONNECT, the adapter is on and two named printers are bonded, with XP-58 at
 * ADDRESS. page builds a call context that clears ret and err and captures the callback, and
 * printed drains the bytes the module wrote to the printer's socket. The tests cover listing, the
 * adapter-off error, connecting and reconnecting, and the exact bytes sent for text, cash drawer
 * and paper cut.
 */
package com.dorrobex.xPrinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class XPrinterTest {

    private static final String ADDRESS = "00:11:22:33:44:55";

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothDevice printer = ShadowBluetoothDevice.newInstance(ADDRESS);
    private XPrinter xPrinter;
    private JSONObject ret, err;

    @Before
    public void pairPrinters() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice kitchen = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(printer).setName("XP-58");
        shadowOf(kitchen).setName("XP-80");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A LinkedHashSet keeps XP-58 before XP-80, so the expected list order is fixed.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(List.of(printer, kitchen)));
        xPrinter = new XPrinter(new UZWebView(app));
    }

    private UZModuleContext page(String params) throws Exception {
        // Clearing them on every call means each assertion sees only this call's callback.
        ret = err = null;
        return new UZModuleContext(new JSONObject(params), (r, e) -> { ret = r; err = e; });
    }

    private byte[] printed() throws Exception {
        // The shadow hands back the socket the module connected, and reading every available byte
        // drains it. Each call therefore returns only what was written since the last one: five
        // bytes after openCash, then just four after cutPaper.
        InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(null)).getOutputStreamSink();
        return sink.readNBytes(sink.available());
    }

    @Test
    public void listReturnsPairedPrinters() throws Exception {
        xPrinter.jsmethod_list(page("{}"));
        // Each peripheral's uuid is the device address.
        assertEquals("[{\"name\":\"XP-58\",\"uuid\":\"00:11:22:33:44:55\"},"
                + "{\"name\":\"XP-80\",\"uuid\":\"66:77:88:99:AA:BB\"}]", ret.getJSONArray("peripherals").toString());
    }

    @Test
    public void listWithBluetoothOffFails() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        xPrinter.jsmethod_list(page("{}"));
        assertNull(ret);
        assertFalse(err.getBoolean("status"));
        assertEquals("蓝牙适配器没有开启", err.getString("message"));
    }

    @Test
    public void connectSucceedsForAPairedAddressClosesThePreviousAndFailsForAMalformedOne() throws Exception {
        xPrinter.jsmethod_connect(page("{\"uuid\":\"" + ADDRESS + "\"}"));
        BluetoothSocket first = printer.createRfcommSocketToServiceRecord(null);
        // Without the reset the second connect would reuse first, and first.isConnected() could
        // not show that the earlier socket was closed.
        ShadowBluetoothDevice.reset(); // a phone gives each connect a new socket
        xPrinter.jsmethod_connect(page("{\"uuid\":\"" + ADDRESS + "\"}"));
        assertTrue(ret.getBoolean("status"));
        assertTrue(printer.createRfcommSocketToServiceRecord(null).isConnected());
        assertFalse(first.isConnected());

        xPrinter.jsmethod_connect(page("{\"uuid\":\"not-an-address\"}"));
        // A malformed address must end in the error callback.
        assertFalse(err.getBoolean("status"));
    }

    @Test
    public void sendPrintDataWritesGbkTextAndLineFeed() throws Exception {
        xPrinter.jsmethod_sendPrintData(page("{\"data\":\"x\"}"));
        // Printing before any connect must fail.
        assertFalse(err.getBoolean("status"));

        xPrinter.jsmethod_connect(page("{\"uuid\":\"" + ADDRESS + "\"}"));
        xPrinter.jsmethod_sendPrintData(page("{\"data\":\"合计 Total 12.50\"}"));
        assertTrue(ret.getBoolean("status"));
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write("合计 Total 12.50".getBytes("GBK"));
        // The text is expected as GBK bytes followed by one 0x0A.
        expected.write(0x0A);
        assertArrayEquals(expected.toByteArray(), printed());
    }

    @Test
    public void openCashAndCutPaperSendTheirCommands() throws Exception {
        xPrinter.jsmethod_connect(page("{\"uuid\":\"" + ADDRESS + "\"}"));
        xPrinter.jsmethod_openCash(page("{}"));
        assertTrue(ret.getBoolean("status"));
        assertArrayEquals(new byte[] {0x1B, 0x70, 0x00, 0x3C, (byte) 0xFF}, printed());
        xPrinter.jsmethod_cutPaper(page("{}"));
        assertTrue(ret.getBoolean("status"));
        assertArrayEquals(new byte[] {0x1D, 0x56, 0x42, 0x00}, printed());
    }
}
