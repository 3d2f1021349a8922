/*
 * Runs the app's single WebView page, which opens the stored home site or, in the admin build, the
 * admin login page, and keeps app-wide state in static fields that other classes read and change:
 * the hosts, the document viewer prefixes, the push token and the progress bar. onCreate must run
 * before setHome or sendRegistrationToServer, because it sets the preferences object that setHome
 * writes to and the hosts that both use. The remaining static helpers build URLs, take a file
 * extension from a link or read one cookie from the WebView's cookie store.
 */
package net.syratec;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class SocsActivity extends Activity {

    public static final String TAG = "SocsActivity";

    /**
     * Read from a boolean resource on each onCreate; when true, getHomePage ignores homeHost.
     */
    static boolean socsappAdmin;
    static String adminHost, homeHost, regid;
    // 0 lets the WebView load the document itself; 3 is the home site's own viewer (see setHome).
    static String[] viewerUrls = {"", "https://docs.google.com/viewer?url=",
            "https://view.officeapps.live.com/op/view.aspx?src=", ""};
    /**
     * Indexes into viewerUrls used for PDFs and for office documents, so 1 picks the first remote
     * viewer and 2 the second.
     */
    static int pdfViewer = 1, docViewer = 2;
    static ProgressBar progressBar;
    private static SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        socsappAdmin = getResources().getBoolean(R.bool.socsappAdmin);
        adminHost = getString(R.string.adminHost);
        // Same file that FcmMessagingService keeps the token in.
        pref = getSharedPreferences("_", MODE_PRIVATE);
        // A stored home host wins over the resource default, and setHome writes it back straight
        // away.
        setHome(pref.getString("home", getString(R.string.homeHost)));
        regid = FcmMessagingService.getStoredToken(this);

        setContentView(R.layout.activity_socs);
        progressBar = findViewById(R.id.progressBar);
        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new SocsWebViewClient(getActionBar()));
        webView.loadUrl(getHomePage());

        // Asked on every start with request code 0; no result handler is defined in this class.
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
        // A tapped notification starts the app with its message.
        if ("listmessage".equals(getIntent().getAction())) {
            new AlertDialog.Builder(this).setTitle(R.string.app_name)
                    .setMessage(getIntent().getStringExtra("message")).show();
        }
    }

    static void setHome(String host) {
        homeHost = host;
        viewerUrls[3] = "https://" + host + "/pdfjs/web/viewer.html?file=";
        pref.edit().putString("home", host).apply();
    }

    static String getHomePage() {
        if (socsappAdmin) return "https://" + adminHost + "/login/socsappAdmin.php";
        return "https://" + homeHost + "/socsapp.php";
    }

    /**
     * Keeps the letters' case and takes only the part after the last dot: "/Menu.PDF" gives "PDF",
     * "/a.tar.gz" gives "gz", and "/news/" (segment "news") or a path with no segments gives "".
     */
    static String getExt(Uri uri) {
        String name = uri.getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * Splits "a=1; b=x=y" on ';' and trims each part, and with a limit of 2 a value may hold '=',
     * so asking for b gives "x=y"; a part with no '=' is skipped, and null means no cookies or no
     * match.
     */
    static String getCookie(String url, String name) {
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies == null) return null;
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(name)) return pair[1];
        }
        return null;
    }

    /**
     * Sends the push token to the home site, with the WebView's cookies so that the site ties
     * the device to the signed-in user.
     */
    static void sendRegistrationToServer(String token) {
        // Set before the request so the token is kept even if sending fails.
        regid = token;
        String url = "https://" + homeHost + "/pushapi.php";
        try {
            // Runs on the calling thread and blocks until the site answers or the connection
            // fails.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) connection.setRequestProperty("Cookie", cookies);
            try (OutputStream out = connection.getOutputStream()) {
                // The token is form-encoded, so "tok en/1" is sent as "regid=tok+en%2F1".
                out.write(("regid=" + URLEncoder.encode(token, "UTF-8")).getBytes("UTF-8"));
            }
            // Reading the status finishes the exchange; the code is only logged and not checked.
            Log.d(TAG, "pushapi.php answered " + connection.getResponseCode());
            connection.disconnect();
        } catch (IOException e) {
            // A failed send is only logged, so the caller is not told.
            Log.e(TAG, "sending the token failed", e);
        }
    }
}
