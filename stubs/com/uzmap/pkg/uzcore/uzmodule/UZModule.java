// Stand-in for the APICloud engine's module base class, which this project can't have: the modules' context, startActivity and the onClean hook.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;
import android.content.Intent;

import com.uzmap.pkg.uzcore.UZWebView;

public abstract class UZModule {

    protected Context mContext;

    public UZModule(UZWebView webView) {
        mContext = webView.getContext();
    }

    public void startActivity(Intent intent) {
        mContext.startActivity(intent);
    }

    /** Called by the engine when the page's window closes. */
    protected void onClean() {
    }
}
