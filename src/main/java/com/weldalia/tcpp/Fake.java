package com.weldalia.tcpp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public final class Fake extends AppCompatActivity {

    /**
     * Fake activity just sending a OK flag to keep the app checking logic
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Finishes at once with RESULT_OK so a caller waiting for a result sees agreement.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fake);

        setResult(RESULT_OK);
        finish();
    }
}
