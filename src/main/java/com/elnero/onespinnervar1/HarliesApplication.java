package com.elnero.onespinnervar1;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class HarliesApplication extends Application {
    private static HarliesApplication sApp;

    @Override
    public void onCreate() {
        super.onCreate();
        sApp = this;
    }

    public static SharedPreferences getPrivateSharedPreferences() {
        return sApp.getSharedPreferences("HarlieSettings", Context.MODE_PRIVATE);
    }
}
