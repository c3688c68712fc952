package com.fenvetec.raiseaudiobookplayer;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvetec.raiseaudiobookplayer.util.ThemeUtil;

/**
 * Help screen on how to use the app. It only shows text; back returns to the screen that opened
 * it.
 */
public class TutorialActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtil.apply(this);
        setContentView(R.layout.activity_tutorial);
    }
}
