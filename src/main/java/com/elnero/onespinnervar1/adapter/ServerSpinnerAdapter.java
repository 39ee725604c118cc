package com.elnero.onespinnervar1.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

public class ServerSpinnerAdapter extends ArrayAdapter<JSONObject> {
    private String mPath = "";

    public ServerSpinnerAdapter(Context context, List<JSONObject> items) {
        super(context, android.R.layout.simple_spinner_dropdown_item, items);
    }

    // assets folder of the items' "Flag" icons
    public void setPath(String path) {
        mPath = path;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        JSONObject item = getItem(position);
        view.setText(item.optString("Name"));
        Drawable icon = null;
        try {
            icon = Drawable.createFromStream(getContext().getAssets().open(mPath + "/" + item.getString("Flag")), null);
        } catch (Exception ignored) {
        }
        view.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
