/*
 * Replays a calls file, named by the calls system property, against real module classes under
 * Robolectric. Each line is a command word and optional text or JSON: bluetooth and pair set up
 * the adapter, approve and decline answer every payment request started so far, and any other word
 * is a module.method call made by reflection. Each callback is printed as success or error, and
 * after an xPrinter call so are the printer's bytes. The main looper is idled after every line,
 * and every module is cleaned at the end.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.sunmi.payment.L3PaymentApp;
import com.uzmap.pkg.uzcore.UZWebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Plays the APICloud engine for one page and the devices, from a calls file: see the README's Start. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private final Application app = RuntimeEnvironment.getApplication();
    private final UZWebView window = new UZWebView(app);
    /**
     * Modules are kept by name, created once and reused so receivers and connections last across
     * lines, and insertion order fixes the onClean order.
     */
    private final Map<String, UZModule> modules = new LinkedHashMap<>();
    /**
     * The set accumulates, so each pair line adds a device to the bonded set rather than replacing
     * it.
     */
    private final Set<BluetoothDevice> paired = new LinkedHashSet<>();

    @Test
    public void run() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        L3PaymentApp paymentApp = paymentApp(app);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // The split gives at most two parts: "pair 00:11:22:33:44:55 XP-58" gives "pair" and
            // the rest, which the pair branch splits again into address and name.
            String[] words = line.trim().split(" ", 2);
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            // The rest is parsed only when it starts with "{", so "bluetooth on" gets an empty
            // object.
            JSONObject json = new JSONObject(words.length > 1 && words[1].startsWith("{") ? words[1] : "{}");
            System.out.println("> " + line.trim());
            if (words[0].equals("bluetooth")) {
                // Any word other than "on" turns the adapter off.
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(words[1].equals("on"));
            } else if (words[0].equals("pair")) {
                String[] device = words[1].split(" ", 2);
                BluetoothDevice printer = ShadowBluetoothDevice.newInstance(device[0]);
                shadowOf(printer).setName(device[1]);
                paired.add(printer);
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(paired);
            } else if (words[0].equals("approve") || words[0].equals("decline")) {
                // getNextStartedActivity removes each request it returns, so every pending request
                // is answered once, all with the same JSON.
                for (Intent request; (request = shadowOf(app).getNextStartedActivity()) != null; ) {
                    System.out.println("payment app: transId " + request.getStringExtra("transId")
                            + ", amount " + request.getLongExtra("amount", 0));
                    if (words[0].equals("approve")) {
                        paymentApp.approve(request, json);
                    } else {
                        // A missing errorCode gives 0 and a missing errorMsg gives an empty
                        // string.
                        paymentApp.decline(request, json.optInt("errorCode"), json.optString("errorMsg"));
                    }
                }
            } else {
                call(words[0], json);
            }
            // This runs queued broadcasts, such as payment results, before the next line.
            shadowOf(Looper.getMainLooper()).idle();
        }
        modules.values().forEach(UZModule::onClean);
    }

    /** The Sunmi payment app, a system app holding INTERACT_ACROSS_USERS_FULL. */
    public static L3PaymentApp paymentApp(Application app) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.sunmi.payment";
        info.requestedPermissions = new String[] {Manifest.permission.INTERACT_ACROSS_USERS_FULL};
        info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app.getPackageManager()).installPackage(info);
        // A context of the installed package makes its broadcasts come from that package, with its
        // granted permission.
        return new L3PaymentApp(app.createPackageContext(info.packageName, 0));
    }

    private void call(String name, JSONObject params) throws Exception {
        // For "xPrinter.connect" the module is "xPrinter" and the method is jsmethod_connect, and
        // a name without a dot makes substring throw.
        String moduleName = name.substring(0, name.indexOf('.'));
        UZModule module = modules.get(moduleName);
        if (module == null) {
            InputStream json = getClass().getResourceAsStream("/" + moduleName + "/module.json");
            String className = new JSONObject(new String(json.readAllBytes(), StandardCharsets.UTF_8)).getString("class");
            module = (UZModule) Class.forName(className).getConstructor(UZWebView.class).newInstance(window);
            modules.put(moduleName, module);
        }
        if (name.equals("xPrinter.connect")) {
            ShadowBluetoothDevice.reset(); // a phone gives each connect a new socket
        }
        module.getClass().getMethod("jsmethod_" + name.substring(name.indexOf('.') + 1), UZModuleContext.class)
                .invoke(module, new UZModuleContext(params, (ret, err) ->
                        System.out.println(err == null ? "success " + ret : "error " + err)));
        if (moduleName.equals("xPrinter")) {
            // Robolectric's Bluetooth devices share one socket: this is the one that XPrinter connected.
            InputStream sink = shadowOf(ShadowBluetoothDevice.newInstance("00:00:00:00:00:00")
                    .createRfcommSocketToServiceRecord(null)).getOutputStreamSink();
            StringBuilder hex = new StringBuilder("printer:");
            for (byte b : sink.readNBytes(sink.available())) {
                // %02X on a byte prints two hex digits, so (byte) 0xFF prints as FF.
                hex.append(String.format(" %02X", b));
            }
            System.out.println(hex);
        }
    }
}
