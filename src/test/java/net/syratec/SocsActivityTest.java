/*
 * Starts SocsActivity under Robolectric with a chosen stored home host and checks what onCreate
 * sets up: the WebView's client, JavaScript setting and first URL, the notification permission
 * request, and the dialog shown when a notification started the app. The static helpers start and
 * webView are also used by the other test classes to run the activity against a host of their
 * choosing.
 */
package net.syratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SocsActivityTest {

    /** Stores the home setting and starts SocsActivity as the launcher does, with the given intent if any. */
    static Activity start(String home, Intent intent) {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes at once, so the value is there when onCreate reads "home" from the same
        // "_" file.
        context.getSharedPreferences("_", Context.MODE_PRIVATE).edit().putString("home", home).commit();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup drives the activity through its start-up lifecycle, so onCreate has run when this
        // returns.
        return Robolectric.buildActivity(SocsActivity.class, intent == null ? launch : intent).setup().get();
    }

    static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    @Test
    public void launcherStartOpensStoredHomeInSocsWebViewClient() {
        Activity activity = start("my.school.example", null);

        WebView webView = webView(activity);
        assertTrue(shadowOf(webView).getWebViewClient() instanceof SocsWebViewClient);
        assertEquals("https://my.school.example/socsapp.php", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The launcher intent lacks the "listmessage" action, so no dialog is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void notificationStartShowsItsMessage() {
        // Built like the intent a notification opens: the "listmessage" action plus the message
        // and its id as extras.
        Intent intent = new Intent("listmessage").setClassName("net.syratec.nwood_kensett", "net.syratec.SocsActivity")
                .putExtra("message_id", 7).putExtra("message", "School closes at noon");
        Activity activity = start("my.school.example", intent);

        // The home page still loads underneath the dialog.
        assertEquals("https://my.school.example/socsapp.php", shadowOf(webView(activity)).getLastLoadedUrl());
        assertEquals("School closes at noon", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
