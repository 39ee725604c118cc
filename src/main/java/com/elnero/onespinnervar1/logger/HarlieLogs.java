package com.elnero.onespinnervar1.logger;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elnero.onespinnervar1.R;

public class HarlieLogs extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logs);
        TextView view = findViewById(R.id.logs_view);
        view.setText(Html.fromHtml(TextUtils.join("<br>", hLogStatus.getLogs()), Html.FROM_HTML_MODE_LEGACY));
    }
}
