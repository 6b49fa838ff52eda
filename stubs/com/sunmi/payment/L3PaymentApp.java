// Stand-in for the Sunmi payment app on the terminal, which this project can't have: it answers a
// sunmi.payment.L3 request with the sunmi.payment.L3.RESULT broadcast that the sunmiPos module listens for.
package com.sunmi.payment;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class L3PaymentApp {

    private final Context context;

    public L3PaymentApp(Context context) {
        this.context = context;
    }

    /** Approves the request: resultCode 0 with the voucher, card and merchant fields of {@code card}. */
    public void approve(Intent request, JSONObject card) {
        Intent result = answer(request, 0).putExtra("balance", card.optLong("balance"));
        for (String name : new String[] {"voucherNo", "cardType", "cardNo", "merchantId", "merchantName"}) {
            result.putExtra(name, card.optString(name));
        }
        context.sendBroadcast(result);
    }

    /** Declines the request: resultCode -1 with the error's code and message. */
    public void decline(Intent request, int errorCode, String errorMsg) {
        context.sendBroadcast(answer(request, -1).putExtra("errorCode", errorCode).putExtra("errorMsg", errorMsg));
    }

    private static Intent answer(Intent request, int resultCode) {
        return new Intent("sunmi.payment.L3.RESULT")
                .putExtra("resultCode", resultCode)
                .putExtra("transId", request.getStringExtra("transId"))
                .putExtra("amount", request.getLongExtra("amount", 0));
    }
}
