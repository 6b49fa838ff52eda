// Stand-in for the APICloud engine's page window, which this project can't have: it only carries the Android Context the modules run in.
package com.uzmap.pkg.uzcore;

import android.content.Context;

public class UZWebView {

    private final Context context;

    public UZWebView(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
