/*
 * Robolectric tests that drive MainActivity and ScreenCaptureService the way the host would,
 * through ShareScreenExample's helpers: answerConsent taps the button and starts the service with
 * a consent result, mirror or showNextFrame push screen pixels into the capture, and a
 * ProjectionGrant's callback plays the system's stop and resize. Each test gets a fresh activity
 * from launch, and destroy tears down any service it started. They check the notification, the
 * preview frame's size and colour, the button label and whether the grant was stopped.
 */
package com.welvivo.app;

import static com.welvivo.app.ShareScreenExample.answerConsent;
import static com.welvivo.app.ShareScreenExample.showNextFrame;
import static com.welvivo.app.ShareScreenExample.shownFrame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import com.welvivo.app.host.ProjectionGrant;
import com.welvivo.app.host.ShadowScreenImageReader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class ScreenCaptureTest {
  /**
   * The two colours differ in both red and blue, the only channels assertColor compares.
   */
  private static final int RED = Color.rgb(200, 30, 30);
  private static final int BLUE = Color.rgb(30, 30, 200);

  private MainActivity activity;
  private Button button;
  private final ProjectionGrant grant = new ProjectionGrant();
  private ServiceController<ScreenCaptureService> service;

  @Before
  public void launch() {
    activity = Robolectric.setupActivity(MainActivity.class);
    button = activity.findViewById(R.id.share_button);
  }

  /** Android's static state outlives a test here: the capture must not run into the next one. */
  @After
  public void destroy() {
    if (service != null) service.destroy();
  }

  private void share() {
    service = answerConsent(activity, Activity.RESULT_OK, grant.resultData());
  }

  /** A 1080x2400 screen of one colour. */
  private View screen(int color) {
    View screen = new View(activity);
    screen.setBackgroundColor(color);
    // At w360dp-h800dp-xxhdpi the configured screen is 1080x2400 pixels; mirror scales this view
    // to each reader's size.
    screen.layout(0, 0, 1080, 2400);
    return screen;
  }

  private static void assertColor(int expected, Bitmap frame) {
    // The centre pixel is sampled, away from JPEG's edge artefacts.
    int actual = frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
    // JPEG keeps a flat colour to within a few steps per channel.
    assertTrue(Math.abs(Color.red(actual) - Color.red(expected)) < 8
        && Math.abs(Color.blue(actual) - Color.blue(expected)) < 8);
  }

  @Test
  public void refusedConsentShowsTheNotificationThenStops() {
    service = answerConsent(activity, Activity.RESULT_CANCELED, null);
    ShadowService shadow = shadowOf(service.get());
    // The notification was posted as a media projection service's, then taken down with it.
    assertEquals(42, shadow.getLastForegroundNotificationId());
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION,
        service.get().getForegroundServiceType());
    assertTrue(shadow.getNotificationShouldRemoved());
    assertTrue(shadow.isStoppedBySelf());
    assertFalse(ScreenCaptureService.isRunning());
    assertEquals("Transmitir tela", button.getText().toString());
  }

  @Test
  public void sharedScreenIsShownInThePreview() throws Exception {
    share();
    showNextFrame(screen(RED));
    Bitmap frame = shownFrame(activity);
    // 576x1280 keeps the 1080x2400 aspect ratio: 576 × 2400 and 1280 × 1080 both give 1,382,400.
    assertEquals(576, frame.getWidth());
    assertEquals(1280, frame.getHeight());
    assertColor(RED, frame);
    assertEquals("Parar", button.getText().toString());
  }

  @Test
  public void framesWaitUntilThePreviewHasShownTheLastOne() throws Exception {
    share();
    // The main looper is not idled between the two mirrors, so the red frame's post is still
    // pending when blue arrives; blue is expected to be dropped rather than queued.
    ShadowScreenImageReader.mirror(screen(RED));
    Thread.sleep(50);
    ShadowScreenImageReader.mirror(screen(BLUE));
    // Runs the pending UI posts; only red should have been posted.
    shadowOf(Looper.getMainLooper()).idle();
    assertColor(RED, shownFrame(activity));
  }

  @Test
  public void secondStartWhileCapturingIsIgnored() {
    share();
    ProjectionGrant second = new ProjectionGrant();
    // As from a second consent that a double tap asked for.
    service.withIntent(new Intent(activity, ScreenCaptureService.class)
        .setAction(ScreenCaptureService.ACTION_START)
        .putExtra(ScreenCaptureService.EXTRA_RESULT_CODE, Activity.RESULT_OK)
        .putExtra(ScreenCaptureService.EXTRA_RESULT_DATA, second.resultData()))
        .startCommand(0, 2);
    // A null callback means the second grant's projection was never started.
    assertNull(second.callback);
    assertTrue(ScreenCaptureService.isRunning());
    // The first projection must still be live after the ignored second start.
    assertFalse(grant.stopped);
  }

  @Test
  public void notificationStopEndsTheCapture() throws Exception {
    share();
    showNextFrame(screen(RED));
    Notification notification = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals("Transmitindo a tela na Orvane",
        notification.extras.getString(Notification.EXTRA_TITLE));
    Notification.Action stop = notification.actions[0];
    assertEquals("Parar", stop.title);
    // Delivers the stop action's saved intent as the service's second start command, as tapping
    // Parar in the notification would.
    service.withIntent(shadowOf(stop.actionIntent).getSavedIntent()).startCommand(0, 2);
    assertStopped();
  }

  @Test
  public void systemStopEndsTheCapture() throws Exception {
    share();
    showNextFrame(screen(RED));
    // Plays the system ending the projection on its own.
    grant.callback.onStop();
    assertStopped();
  }

  private void assertStopped() {
    // The service's stop reaches the button through a main-looper post, so it must run before the
    // label is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(ScreenCaptureService.isRunning());
    assertTrue(grant.stopped);
    assertEquals("Transmitir tela", button.getText().toString());
  }

  @Test
  public void contentResizeChangesTheFrameSize() throws Exception {
    share();
    // The system reports new content bounds of 1000x500; the next frame is expected at exactly
    // that size.
    grant.callback.onCapturedContentResize(1000, 500);
    // Lets any work posted for the resize run before the next frame is mirrored.
    shadowOf(Looper.getMainLooper()).idle();
    showNextFrame(screen(BLUE));
    Bitmap frame = shownFrame(activity);
    assertEquals(1000, frame.getWidth());
    assertEquals(500, frame.getHeight());
    assertColor(BLUE, frame);
  }
}
