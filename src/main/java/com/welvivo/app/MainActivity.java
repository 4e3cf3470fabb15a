/*
 * The app's one screen: a button that asks for the screen capture consent and starts or stops
 * ScreenCaptureService, and a preview that shows the Base64 JPEG frames the service posts.
 */
package com.welvivo.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Button;
import android.widget.ImageView;

public final class MainActivity extends Activity {
  private static final int REQUEST_CAPTURE = 1;

  /**
   * The shown activity, read by the service's capture thread; null while none exists.
   */
  private static volatile MainActivity current;
  /**
   * False from a post until the UI thread has shown that frame, so frames do not queue up.
   */
  private static volatile boolean frameShown = true;

  private Button shareButton;
  private ImageView preview;

  static boolean canPostScreenFrame() {
    return current != null && frameShown;
  }

  static void postScreenFrame(String jpegBase64, int width, int height, long timestampUs) {
    MainActivity activity = current;
    if (activity == null) return;
    frameShown = false;
    // Posted rather than run directly, so frames and the stop reach the UI in the order sent.
    new Handler(Looper.getMainLooper()).post(() -> {
      byte[] jpeg = Base64.decode(jpegBase64, Base64.NO_WRAP);
      activity.preview.setImageBitmap(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
      activity.shareButton.setText("Parar");
      frameShown = true;
    });
  }

  static void postScreenStopped() {
    MainActivity activity = current;
    if (activity == null) return;
    new Handler(Looper.getMainLooper()).post(() -> activity.shareButton.setText("Transmitir tela"));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    shareButton = findViewById(R.id.share_button);
    preview = findViewById(R.id.preview);
    shareButton.setOnClickListener(v -> {
      if (ScreenCaptureService.isRunning()) {
        startService(new Intent(this, ScreenCaptureService.class)
            .setAction(ScreenCaptureService.ACTION_STOP));
      } else {
        MediaProjectionManager manager = getSystemService(MediaProjectionManager.class);
        startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE);
      }
    });
    // A frame posted to an earlier activity may never have been shown.
    frameShown = true;
    current = this;
  }

  @Override
  protected void onDestroy() {
    if (current == this) current = null;
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode != REQUEST_CAPTURE) return;
    // A refusal is handed on too: the service shows its notification and then stops itself.
    startForegroundService(new Intent(this, ScreenCaptureService.class)
        .setAction(ScreenCaptureService.ACTION_START)
        .putExtra(ScreenCaptureService.EXTRA_RESULT_CODE, resultCode)
        .putExtra(ScreenCaptureService.EXTRA_RESULT_DATA, data));
  }
}
