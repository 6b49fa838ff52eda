/*
 * Runs the SunmiPos module under Robolectric: openPos calls jsmethod_openPos with a context whose
 * callback stores ret and err, and returns the Intent the module started. pay answers that Intent
 * through a payment app installed with a granted permission, then idles the main looper so the
 * result broadcast reaches the module and its callback. The tests check the request's extras, that
 * only a permitted sender's result reaches success, that a decline reaches error, and that one
 * receiver serves repeated calls until onClean drops it.
 */
package com.dorrobex.sunmiPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sunmi.payment.L3PaymentApp;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.Start;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SunmiPosTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SunmiPos pos = new SunmiPos(new UZWebView(app));
    /**
     * These hold the last callback's arguments and are never reset, so a null means no callback
     * has run yet in this test.
     */
    private JSONObject ret, err;

    private Intent openPos(String amount) throws Exception {
        JSONObject params = new JSONObject().put("amount", amount).put("paymentType", "1");
        pos.jsmethod_openPos(new UZModuleContext(params, (r, e) -> { ret = r; err = e; }));
        // This removes and returns the next started activity, or null if the module started none.
        return shadowOf(app).getNextStartedActivity();
    }

    private void pay(Intent request, boolean approved) throws Exception {
        L3PaymentApp paymentApp = Start.paymentApp(app);
        if (approved) {
            paymentApp.approve(request, new JSONObject("{\"voucherNo\":\"V001\",\"cardNo\":\"6222****0001\",\"balance\":500}"));
        } else {
            paymentApp.decline(request, 51, "Insufficient funds");
        }
        // The result broadcast is queued on the main looper, and without idle the callback would
        // not have run when pay returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openPosStartsThePaymentInCents() throws Exception {
        Intent intent = openPos("12.50");
        assertEquals("sunmi.payment.L3", intent.getAction());
        // The amount string "12.50" is expected in cents: 12.50 × 100 = 1250.
        assertEquals(1250L, intent.getLongExtra("amount", 0));
        assertEquals(1, intent.getIntExtra("paymentType", 0));
        assertEquals(0, intent.getIntExtra("transType", -1));
        assertFalse(intent.getStringExtra("transId").isEmpty());
        assertEquals(app.getPackageName(), intent.getStringExtra("appId"));
    }

    @Test
    public void approvedResultReachesSuccessOnlyFromThePaymentApp() throws Exception {
        Intent request = openPos("12.50");
        // This is sent from the test app's own context, which lacks the permission, so ret must
        // stay null.
        new L3PaymentApp(app).approve(request, new JSONObject()); // an app without the permission
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ret);
        pay(request, true);
        assertNull(err);
        assertTrue(ret.getBoolean("status"));
        assertEquals(0, ret.getInt("code"));
        assertEquals(request.getStringExtra("transId"), ret.getString("transId"));
        assertEquals(1250L, ret.getLong("amount"));
        assertEquals("V001", ret.getString("voucherNo"));
        assertEquals("6222****0001", ret.getString("cardNo"));
        assertEquals(500L, ret.getLong("balance"));
    }

    @Test
    public void declinedResultReachesError() throws Exception {
        pay(openPos("3.00"), false);
        assertFalse(err.getBoolean("status"));
        assertEquals(-1, err.getInt("code"));
        assertEquals(51, err.getInt("errorCode"));
        assertEquals("Insufficient funds", err.getString("errorMsg"));
    }

    @Test
    public void receiverIsRegisteredOnceAndDroppedOnClean() throws Exception {
        openPos("1.00");
        Intent request = openPos("2.00");
        // Two openPos calls must leave a single registered receiver.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().size());

        pos.onClean();
        pay(request, true);
        // After onClean the approval finds no receiver, so no callback runs and ret stays null.
        assertNull(ret);

        // A new openPos registers the receiver again.
        pay(openPos("2.00"), true);
        assertTrue(ret.getBoolean("status"));
    }
}
