package com.weldalia.shellynb.helpers;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Parent of MainActivity. MainActivity applies its own locale in attachBaseContext, so nothing is
 * added here.
 */
public class BaseActivity extends AppCompatActivity {
}
