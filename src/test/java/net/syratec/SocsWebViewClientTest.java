/*
 * Tests SocsWebViewClient's link handling against a started SocsActivity, where
 * shouldOverrideUrlLoading returning true means the client dealt with the link itself by loading
 * another URL or starting another activity, and false leaves it to the WebView. Further tests
 * cover launching other apps with and without one to handle the link, switching sites and logging
 * out in the admin build, and the action bar and progress bar around page loads. SocsActivity
 * keeps this state in static fields, and each @Before starts a new activity whose onCreate sets
 * them again, including socsappAdmin after the admin test changes it.
 */
package net.syratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocsWebViewClientTest {

    private Activity activity;
    private WebView view;
    private SocsWebViewClient client;

    @Before
    public void startApp() {
        // a local home host, so that the /pushapi.php link sends nothing off this machine
        activity = SocsActivityTest.start("localhost", null);
        view = SocsActivityTest.webView(activity);
        // The client onCreate installed, taken back from the WebView.
        client = (SocsWebViewClient) shadowOf(view).getWebViewClient();
    }

    private boolean click(String url) {
        return client.shouldOverrideUrlLoading(view, url);
    }

    private String loaded() {
        return shadowOf(view).getLastLoadedUrl();
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void siteAppLinks() {
        assertTrue(click("https://localhost/"));
        // The bare root of the home host is answered with getHomePage.
        assertEquals(SocsActivity.getHomePage(), loaded());

        // The url parameter of an APPSHARE link is decoded and offered through a share chooser.
        assertTrue(click("https://localhost/vnews/display.v/APPSHARE?url=https%3A%2F%2Fnews.example%2F1"));
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("https://news.example/1",
                chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        // A /pushapi.php link is answered by loading the site's notification setup page.
        assertTrue(click("https://localhost/pushapi.php"));
        assertEquals("https://localhost/vnotifier/?page=setupnotifications", loaded());

        assertTrue(click("https://files.example/form.docx"));
        // A .docx link opens in the office viewer with the link encoded after the prefix.
        assertEquals(SocsActivity.viewerUrls[SocsActivity.docViewer] + Uri.encode("https://files.example/form.docx"), loaded());
        assertTrue(click("https://files.example/Menu.PDF"));
        // ".PDF" in capitals still picks the PDF viewer, so the extension is compared without
        // regard to case.
        assertEquals(SocsActivity.viewerUrls[SocsActivity.pdfViewer] + Uri.encode("https://files.example/Menu.PDF"), loaded());
        // now on google.com, and then inside the site's own viewer: links are not rerouted
        assertFalse(click("https://files.example/menu.pdf"));
        // viewerUrls[3] was built for "localhost" by setHome during onCreate.
        view.loadUrl(SocsActivity.viewerUrls[3] + "a.pdf");
        assertFalse(click("https://files.example/menu.pdf"));

        // An ordinary page on the home site, an sms: link and a data: URL are all left to the
        // WebView.
        assertFalse(click("https://localhost/news/"));
        assertFalse(click("sms:5550100"));
        assertFalse(click("data:text/html,hi"));
        // a link on a page with no host
        view.loadUrl("data:text/html,hi");
        // The data: page has no host, so the checks for being inside a viewer do not match and the
        // PDF link is rerouted again.
        assertTrue(click("https://files.example/menu.pdf"));
    }

    @Test
    public void outsideLinksStartOtherApps() {
        // Each link, including a home-site link marked socsappExternalLink, must start ACTION_VIEW
        // with exactly that URL.
        for (String url : new String[]{"mailto:office@school.example", "tel:5550100",
                "https://localhost/form?socsappExternalLink"}) {
            assertTrue(click(url));
            Intent intent = started();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
        // no app for the link: the tap is taken and the app goes on
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(click("mailto:office@school.example"));
        // With no app for the zxing scheme, the browser_fallback_url taken from the intent: link
        // is loaded in the WebView instead.
        assertTrue(click("intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fscan.example%2F;end"));
        assertEquals("https://scan.example/", loaded());
    }

    @Test
    public void adminAppSwitchesSitesAndLogsOut() {
        // The flag is set after onCreate read the resource, and a new client is made once it is
        // set.
        SocsActivity.socsappAdmin = true;
        client = new SocsWebViewClient(activity.getActionBar());
        String admin = "https://" + SocsActivity.adminHost;

        // The change-site link sets homeHost from its socsSite parameter yet returns false, so the
        // WebView still loads it.
        assertFalse(click(admin + "/login/socsappAdminChangeSite.php?socsSite=east.school.example"));
        assertEquals("east.school.example", SocsActivity.homeHost);
        // Opening socsappAdminSite.php on another host adopts that host, and setHome also saves
        // it.
        click("https://west.school.example/socsappAdminSite.php");
        assertEquals("west.school.example", SocsActivity.homeHost);
        assertEquals("west.school.example", activity.getSharedPreferences("_", 0).getString("home", null));

        String loggedOut = admin + "/login/socsappAdmin.php?msg=Logged+out&type=success";
        // The logout link is replaced by the admin login page with a success message.
        assertTrue(click(admin + "/login/socsappAdminLogout.php"));
        assertEquals(loggedOut, loaded());

        CookieManager cookies = CookieManager.getInstance();
        for (String site : new String[]{"https://east.school.example", "https://west.school.example"}) {
            cookies.setCookie(site, "SOCSSESS=s1");
            cookies.setCookie(site, "StaySignedInToken=t1");
        }
        // A URL-encoded JSON object naming both sites, set on the admin login path.
        cookies.setCookie(admin + "/login/", "socsSites=%7B%22east.school.example%22%3A1%2C%22west.school.example%22%3A1%7D");
        view.loadUrl("about:blank");
        assertTrue(click(admin + "/login/socsappAdminLogout.php"));
        assertEquals(loggedOut, loaded());
        // Logout blanks the session and stay-signed-in cookies on each site named in socsSites.
        assertEquals("SOCSSESS=; StaySignedInToken=", cookies.getCookie("https://east.school.example"));
        assertEquals("SOCSSESS=; StaySignedInToken=", cookies.getCookie("https://west.school.example"));
    }

    @Test
    public void toolbarAndProgressFollowThePage() {
        ActionBar bar = activity.getActionBar();
        // Only socsapp.php hides the bar; other home pages, off-site pages and about:blank show
        // it.
        String[][] pages = {{"https://localhost/socsapp.php", "hidden"},
                {"https://localhost/files/rules.txt", "shown"},
                {"https://localhost/vnotifier/?page=setupnotifications", "shown"},
                {"https://news.example/", "shown"}, {"about:blank", "shown"}};
        for (String[] page : pages) {
            client.onPageStarted(view, page[0], null);
            assertEquals(View.VISIBLE, SocsActivity.progressBar.getVisibility());
            // Lets posted main-thread work run before the bar is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page[0], page[1].equals("shown"), bar.isShowing());
            // A shown bar takes the WebView's title.
            if (bar.isShowing()) assertEquals(view.getTitle(), bar.getTitle());
            client.onPageFinished(view, page[0]);
            assertEquals(View.GONE, SocsActivity.progressBar.getVisibility());
        }
    }
}
