/*
 * Starts a payment in another app through an implicit intent and returns that app's result,
 * delivered by broadcast, to the script caller. jsmethod_openPos stores the caller's context in
 * posJsCallback, sends the amount and payment type, and registers the receiver on its first call.
 * The receiver then answers the stored context with success or error JSON. The isReceiver flag is
 * shared by openPos and onClean, so registration happens once and unregistering only follows a
 * registration.
 */
package com.dorrobex.sunmiPos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.selsarix.app.Manifest;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

public class SunmiPos extends UZModule {

    /**
     * Context of the latest openPos call; each later call replaces it, so a result broadcast is
     * reported to whichever caller started last.
     */
    private UZModuleContext posJsCallback;

    /**
     * True from the first registration in openPos until onClean.
     */
    private Boolean isReceiver = false;

    public SunmiPos(UZWebView uzWebView) {
        super(uzWebView);
    }

    public void jsmethod_openPos(final UZModuleContext moduleContext) {
        posJsCallback = moduleContext;
        //amount
        Long amount = Math.round(Double.parseDouble(moduleContext.optString("amount")) * 100);
        // amount holds the decimal string in hundredths, so "12.34" gives 1234. Math.round keeps a
        // product a hair below a whole number from dropping a unit, and a non-numeric string has
        // already thrown from parseDouble before this intent is built.
        Intent intent = new Intent("sunmi.payment.L3");
        // The transaction id is the current time in milliseconds, as a decimal string.
        String transId = "" + System.currentTimeMillis();
        // parseInt throws NumberFormatException when paymentType is not an integer string, and
        // then no intent is sent.
        Integer paymentType = Integer.parseInt(moduleContext.optString("paymentType"));
        intent.putExtra("transId", transId);
        intent.putExtra("transType", 0);
        intent.putExtra("paymentType", paymentType);
        intent.putExtra("amount", amount);
        intent.putExtra("appId", mContext.getPackageName());
        startActivity(intent);
        if(!isReceiver){
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("sunmi.payment.L3.RESULT");
            // The permission argument limits delivery to broadcasters holding
            // INTERACT_ACROSS_USERS_FULL, and the null scheduler runs onReceive on the main
            // thread.
            mContext.registerReceiver(receiver, intentFilter, Manifest.permission.INTERACT_ACROSS_USERS_FULL, null);
            isReceiver = true;
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            JSONObject ret = new JSONObject();
            if (action.equals("sunmi.payment.L3.RESULT")) {
                // A broadcast without resultCode defaults to -1 and takes the error branch below.
                int resultCode = intent.getIntExtra("resultCode", -1);
                String voucherNo = intent.getStringExtra("voucherNo");
                String cardType = intent.getStringExtra("cardType");
                String cardNo = intent.getStringExtra("cardNo");
                String transId = intent.getStringExtra("transId");
                long amount = intent.getLongExtra("amount", 0);
                String merchantId = intent.getStringExtra("merchantId");
                String merchantName = intent.getStringExtra("merchantName");
                long balance = intent.getLongExtra("balance", 0);
                String errorMsg;
                int errorCode;
                // Only 0 and -1 are handled here; any other code sends no reply to the stored
                // caller.
                switch (resultCode) {
                    case 0:
                        // success
                        try {
                            ret.put("status", true);
                            ret.put("code", resultCode);
                            ret.put("voucherNo", voucherNo);
                            ret.put("cardType", cardType);
                            ret.put("cardNo", cardNo);
                            ret.put("transId", transId);
                            ret.put("amount", amount);
                            ret.put("merchantId", merchantId);
                            ret.put("merchantName", merchantName);
                            ret.put("balance", balance);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        posJsCallback.success(ret,true);
                        break;
                    case -1:
                        errorMsg = intent.getStringExtra("errorMsg");
                        errorCode = intent.getIntExtra("errorCode", 0);
                        try {
                            ret.put("status", false);
                            ret.put("code", resultCode);
                            ret.put("errorCode", errorCode);
                            ret.put("errorMsg", errorMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        posJsCallback.error(ret, ret, true);
                        break;
                }

            }
        }
    };

    @Override
    protected void onClean() {
        // only unregister when the receiver was actually registered
        if(receiver != null && isReceiver){
            mContext.unregisterReceiver(receiver);
        }
        // Clearing the flag after unregistering lets the next openPos register the receiver again.
        isReceiver = false;
    }
}
