package com.elnero.onespinnervar1.adapter;

import android.content.Context;

import java.util.List;

import org.json.JSONObject;

public class NetworksSpinnerAdapter extends ServerSpinnerAdapter {
    public NetworksSpinnerAdapter(Context context, List<JSONObject> items) {
        super(context, items);
    }
}
