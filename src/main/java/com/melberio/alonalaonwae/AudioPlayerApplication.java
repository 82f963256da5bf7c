package com.melberio.alonalaonwae;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application's context for code that is given none.
 */
public class AudioPlayerApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
