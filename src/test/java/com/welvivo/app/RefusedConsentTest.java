package com.welvivo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.widget.Button;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class RefusedConsentTest {
  @Test
  public void refusedConsentShowsTheNotificationThenStops() {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    Button button = activity.findViewById(R.id.share_button);
    button.performClick();
    ShadowActivity shadow = shadowOf(activity);
    ShadowActivity.IntentForResult consent = shadow.getNextStartedActivityForResult();
    shadow.receiveResult(consent.intent, Activity.RESULT_CANCELED, null);

    Intent start = shadow.getNextStartedService();
    ScreenCaptureService service = Robolectric.buildService(ScreenCaptureService.class, start)
        .create().startCommand(0, 1).get();
    ShadowService shadowService = shadowOf(service);
    // The notification was posted as a media projection service's, then taken down with it.
    assertEquals(42, shadowService.getLastForegroundNotificationId());
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION,
        service.getForegroundServiceType());
    assertTrue(shadowService.getNotificationShouldRemoved());
    assertTrue(shadowService.isStoppedBySelf());
    assertFalse(ScreenCaptureService.isRunning());
    assertEquals("Transmitir tela", button.getText().toString());
  }
}
