/*
 * Opens a screen that immediately launches the ZXing barcode scanner through IntentIntegrator,
 * with orientation unlocked and the beep turned off; ZXing delivers the scan result back to this
 * activity's onActivityResult.
 */
package com.weldalia.shellynb.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.weldalia.shellynb.R;
import com.google.zxing.integration.android.IntentIntegrator;

public class BarcodeScanActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_barcode_scan );
        IntentIntegrator integrator = new IntentIntegrator(this)
                .setOrientationLocked(false)
                .setPrompt("ASDASD DSA")
                .setBeepEnabled(false);
        integrator.initiateScan();
    }
}
