package com.zenvivex.patephone.ui.profile;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvivex.freelibrary.R;

/**
 * Help screen opened from the profile's help button: a short text on subscriptions and support.
 */
public class HelpActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_help);
  }
}
