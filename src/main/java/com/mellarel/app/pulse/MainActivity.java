/*
 * Main navigation activity. After the navigation base class runs its onCreate, the activity sets
 * the launch-screen layout as its content and reads the launching intent's action and data.
 * Permission results go straight to the base class.
 */
package com.mellarel.app.pulse;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.reactnativenavigation.NavigationActivity;

import javax.annotation.Nullable;

public class MainActivity extends NavigationActivity {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.launch_screen);
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
