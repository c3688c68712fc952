/*
 * Finishes in onCreate without setting a layout, so launching it shows nothing and returns at
 * once.
 */
package com.fenvetec.raiseaudiobookplayer;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ExitActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        finish();
    }
}
