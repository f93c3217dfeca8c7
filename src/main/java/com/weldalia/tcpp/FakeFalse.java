package com.weldalia.tcpp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public final class FakeFalse extends AppCompatActivity {

    /**
     * Fake activity just sending a NOT OK flag to keep the app checking logic
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Finishes at once with RESULT_CANCELED so a caller waiting for a result sees refusal.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fake);

        setResult(RESULT_CANCELED);
        finish();
    }
}
