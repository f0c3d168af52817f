/*
 * Stores the application object in a static field when the process starts, so getContext returns
 * null until onCreate runs, then has a fresh MusicRepository reload its data.
 */
package com.galtedex.etgzcy.zbnfei;

import android.app.Application;
import android.content.Context;

import com.galtedex.etgzcy.zbnfei.a.MusicRepository;

public class Aplication extends Application {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        new MusicRepository(this).reload();
    }
}
