/*
 * Robolectric tests of FcmMessagingService. The first passes a data message and then a
 * notification message through onMessageReceived and checks the notification posted for each one
 * and the intent it opens. The second points the home host at a local HTTPS MockWebServer through
 * SocsActivityTest.start, then checks that onNewToken stores the token, sets SocsActivity.regid
 * and posts the token to the site with the site's cookies.
 */
package net.syratec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FcmMessagingServiceTest {

    /**
     * Created through Robolectric so it has a context for the notification manager and the
     * preferences.
     */
    private final FcmMessagingService service = Robolectric.buildService(FcmMessagingService.class).create().get();

    @Test
    public void dataAndNotificationMessagesPostNotificationsThatOpenTheMessage() {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first message carries its text and id in the data map, the second only a
        // notification body with empty data, yet both must give the same kind of notification.
        RemoteMessage[] messages = {new RemoteMessage(Map.of("message_id", "7", "message", "Snow day"), null),
                new RemoteMessage(Map.of(), "Bus is late")};
        String[] texts = {"Snow day", "Bus is late"};
        for (int i = 0; i < 2; i++) {
            // Clears the first pass's notification so that each pass finds exactly one.
            manager.cancelAll();
            service.onMessageReceived(messages[i]);

            List<Notification> posted = shadowOf(manager).getAllNotifications();
            assertEquals(1, posted.size());
            Notification notification = posted.get(0);
            assertEquals("socs_channel", notification.getChannelId());
            assertEquals("SOCS", manager.getNotificationChannel("socs_channel").getName());
            assertEquals(texts[i], notification.extras.getString(Notification.EXTRA_TEXT));
            // The intent saved in the notification's PendingIntent; its "listmessage" action is
            // what SocsActivity.onCreate checks before showing the dialog.
            Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals("listmessage", opens.getAction());
            assertEquals("net.syratec.SocsActivity", opens.getComponent().getClassName());
            assertEquals(texts[i], opens.getStringExtra("message"));
            // The data value "7" must arrive as the int 7, and the expected 0 for the second
            // message means an id extra is put even when the data has none, since a missing one
            // would give the default -1.
            assertEquals(i == 0 ? 7 : 0, opens.getIntExtra("message_id", -1));
        }
    }

    @Test
    public void newTokenIsStoredAndSentToTheHomeSite() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        HandshakeCertificates server = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        HandshakeCertificates client = new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build();
        HttpsURLConnection.setDefaultSSLSocketFactory(client.sslSocketFactory());
        try (MockWebServer site = new MockWebServer()) {
            site.useHttps(server.sslSocketFactory(), false);
            // One empty response is queued for the single POST the token send makes.
            site.enqueue(new MockResponse());
            site.start();
            String home = "localhost:" + site.getPort();
            // Starting the activity with "localhost:port" sets homeHost to the mock site and sets
            // up the preferences that the token is stored in.
            SocsActivityTest.start(home, null);
            CookieManager.getInstance().setCookie("https://" + home, "SOCSSESS=abc");

            // A space and a slash in the token check the form encoding.
            service.onNewToken("tok en/1");

            assertEquals("tok en/1", FcmMessagingService.getStoredToken(RuntimeEnvironment.getApplication()));
            assertEquals("tok en/1", SocsActivity.regid);
            RecordedRequest request = site.takeRequest(10, TimeUnit.SECONDS);
            assertEquals("POST", request.getMethod());
            assertEquals("/pushapi.php", request.getPath());
            // The space becomes '+' and the slash "%2F".
            assertEquals("regid=tok+en%2F1", request.getBody().readUtf8());
            assertEquals("SOCSSESS=abc", request.getHeader("Cookie"));
        }
    }
}
