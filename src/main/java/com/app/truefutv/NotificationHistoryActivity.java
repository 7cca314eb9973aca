package com.app.truefutv;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** The notification history. The server sends no notifications, so it shows its empty state. */
public class NotificationHistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_catalog_grid);
        ((TextView) findViewById(R.id.tvCatalogTitle)).setText(R.string.nav_notifications);
        TextView tvEmpty = findViewById(R.id.tvCatalogEmpty);
        tvEmpty.setText(R.string.notifications_empty);
        tvEmpty.setVisibility(android.view.View.VISIBLE);
    }
}
