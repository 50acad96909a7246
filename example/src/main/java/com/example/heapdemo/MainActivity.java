/*
 * Example app activity that the functional tests build: it shows the main layout, onSend shows a
 * short toast, and onCancel closes the activity.
 */
package com.example.heapdemo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

public class MainActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
  }

  public void onSend(View view) {
    Toast.makeText(this, "Sent", Toast.LENGTH_SHORT).show();
  }

  public void onCancel(View view) {
    finish();
  }
}
