/*
 * The start here, `mvn -q test -Dtest=ShareScreenExample`: plays the host's part around the app
 * under Robolectric. It taps MainActivity's share button, grants the consent, starts the service
 * the app asked for as Android does, mirrors the screen into the capture, resizes the captured
 * content once, then taps the notification's Parar and prints what the user sees.
 */
package com.welvivo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import com.welvivo.app.host.ProjectionGrant;
import com.welvivo.app.host.ShadowScreenImageReader;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class ShareScreenExample {
  /** Taps the share button, answers the consent screen and starts the service the app asked for. */
  static ServiceController<ScreenCaptureService> answerConsent(
      MainActivity activity, int resultCode, Intent data) {
    activity.findViewById(R.id.share_button).performClick();
    ShadowActivity shadow = shadowOf(activity);
    shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, resultCode, data);
    return Robolectric.buildService(ScreenCaptureService.class, shadow.getNextStartedService())
        .create().startCommand(0, 1);
  }

  /** Mirrors the screen one frame interval after the last, and lets MainActivity show it. */
  static void showNextFrame(View screen) throws InterruptedException {
    Thread.sleep(1000 / ScreenCaptureService.MAX_FPS + 10);
    ShadowScreenImageReader.mirror(screen);
    shadowOf(Looper.getMainLooper()).idle();
  }

  static Bitmap shownFrame(MainActivity activity) {
    ImageView preview = activity.findViewById(R.id.preview);
    return ((BitmapDrawable) preview.getDrawable()).getBitmap();
  }

  @Test
  public void shareScreen() throws Exception {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    ProjectionGrant grant = new ProjectionGrant();
    ServiceController<ScreenCaptureService> service =
        answerConsent(activity, Activity.RESULT_OK, grant.resultData());
    View screen = activity.getWindow().getDecorView();
    for (int i = 1; i <= 4; i++) {
      if (i == 4) {
        // The system reports that the captured content changed size.
        grant.callback.onCapturedContentResize(1000, 500);
        shadowOf(Looper.getMainLooper()).idle();
      }
      showNextFrame(screen);
      Bitmap frame = shownFrame(activity);
      System.out.println("Quadro " + i + ": " + frame.getWidth() + "x" + frame.getHeight());
    }
    try (OutputStream out = new FileOutputStream("target/last-frame.jpg")) {
      shownFrame(activity).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }

    Notification notification = shadowOf(service.get()).getLastForegroundNotification();
    Notification.Action stop = notification.actions[0];
    service.withIntent(shadowOf(stop.actionIntent).getSavedIntent()).startCommand(0, 2);
    shadowOf(Looper.getMainLooper()).idle();
    Button button = activity.findViewById(R.id.share_button);
    System.out.println("Notificação: " + notification.extras.getString(Notification.EXTRA_TITLE)
        + " [" + stop.title + "]");
    System.out.println("isRunning: " + ScreenCaptureService.isRunning()
        + ", botão: " + button.getText());
  }
}
