package net.syratec;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONObject;

class SocsWebViewClient extends WebViewClient {
    /**
     * The activity's action bar. It is shown or hidden per page and titled with the page title.
     */
    private ActionBar toolBar;
    /**
     * Set in onPageStarted and read in onPageFinished, so both callbacks act on the same page.
     */
    private boolean showToolBar;
    /**
     * Lower-case extensions of documents that go to the docViewer instead of the pdfViewer.
     */
    private String[] DocExtensions = {"doc","docx","ppt","pptx","xls","xlsx"};

    /**
     * SocsActivity.socsappAdmin must already be set when the client is built, because admin mode
     * colours the bar only here.
     */
    SocsWebViewClient(ActionBar toolBar){
        this.toolBar = toolBar;
        if(SocsActivity.socsappAdmin)
        this.toolBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00165F")));
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, String url) {
        Uri uri = Uri.parse(url);

        // If parseUri throws URISyntaxException, the exception is swallowed and the URL goes on to
        // the checks below as an ordinary link.
        if (url.startsWith("intent://")) {
            Intent intent = null;
            try {
                Context context = view.getContext();
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME );

                if (intent != null) {
                    // Adding the BROWSABLE category limits the intent to activities that declare
                    // it. Clearing the component and selector leaves the target to resolution, and
                    // clearing the grant flags stops the intent from passing on URI permissions.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                    view.stopLoading();

                    PackageManager packageManager = context.getPackageManager();
                    // If no activity takes the intent as a default, the page loads the
                    // browser_fallback_url extra instead.
                    ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (info != null) {
                        context.startActivity(intent);
                    } else {
                        String fallbackUrl = intent.getStringExtra ("browser_fallback_url");
                        view.loadUrl(fallbackUrl);
                    }

                    return true;
                }
            } catch (URISyntaxException e) {

            }
        }

        // These open through ACTION_VIEW, and socsappExternalLink may appear anywhere in the URL.
        // True is returned even when no app handles the link, so the WebView never loads it.
        if ( url.startsWith("mailto:") || url.startsWith("tel:")
                || url.startsWith("https://www.google.com/maps") || url.contains("socsappExternalLink")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {

            }
            return true;
        }

        // Links with no host, such as sms:, geo: or data URLs, are left to the WebView.
        String host =  uri.getHost();
        if (host == null) return false;
        String ext = SocsActivity.getExt(uri).toLowerCase();
        // Paths are compared exactly. In admin mode, a host that is neither admin nor home with
        // path /socsappAdminSite.php makes that host the new home, then still falls through to the
        // document check below.
        String path = uri.getPath();

        // SOCS Admin
        // ==================================================================================
        if(SocsActivity.socsappAdmin)
        {
            // admin host
            if (host.equals(SocsActivity.adminHost))
            {
                if (path.equals("/login/socsappAdminChangeSite.php"))
                {
                    // Returns false at the end of this branch, so the change-site page itself
                    // still loads.
                    SocsActivity.setHome(uri.getQueryParameter("socsSite"));
                }
                else if(path.equals("/login/socsappAdminLogout.php"))
                {
                    CookieManager cm = CookieManager.getInstance();
                    cm.setAcceptCookie(true);
                    String socsSites = null, siteUrl;
                    JSONObject socsSitesJSON = null;
                    try {
                        String cookie = SocsActivity.getCookie(SocsActivity.adminHost + "/login/", "socsSites");
                        if (cookie != null) socsSites = URLDecoder.decode(cookie, "UTF-8");
                    } catch (UnsupportedEncodingException e) {

                    }

                    if(socsSites != null) {
                        try {
                            socsSitesJSON = new JSONObject(socsSites);
                        } catch (Exception e) {

                        }
                    }
                    // expire the session cookies of every site the admin was signed in to
                    if (socsSitesJSON != null) {
                        Iterator<String> iter = socsSitesJSON.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            siteUrl = "https://" + key;
                            cm.setCookie(siteUrl, "SOCSSESS=;expires=Sun, 1 Jan 2017 00:00:00 UTC");
                            cm.setCookie(siteUrl, "StaySignedInToken=;expires=Sun, 1 Jan 2017 00:00:00 UTC");
                        }
                    }
                    view.loadUrl("https://"+SocsActivity.adminHost+"/login/socsappAdmin.php?msg=Logged+out&type=success");
                    return true;
                }
                return false;
            }
            // District Host
            else if(!host.equals(SocsActivity.homeHost)) {
                // change site
                if (path.equals("/socsappAdminSite.php")) SocsActivity.setHome(host);
            }
        }
        // SOCS Site
        // ==================================================================================
        else
        {
            // home host
            if (host.equals(SocsActivity.homeHost))
            {
                // home
                if(path.equals("/")){
                    // The bare root of the home host is swapped for SocsActivity.getHomePage()
                    // rather than loaded.
                    view.loadUrl(SocsActivity.getHomePage());
                    return true;
                }
                // share api intent
                else if(path.equals("/vnews/display.v/APPSHARE"))
                {
                    // Offers the url query parameter as plain text through a chooser. If that
                    // parameter is absent, the extra text is null.
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, uri.getQueryParameter("url"));
                    view.getContext().startActivity(Intent.createChooser(sendIntent, "Share link!"));
                    return true;
                }
                // register for push notifications
                else if(path.equals("/pushapi.php"))
                {
                    // Runs on a new thread so this callback returns without waiting. Any exception
                    // is swallowed, and the notification setup page loads whatever the outcome.
                    Runnable runnable = new Runnable() {
                        public void run() {
                            try {
                                SocsActivity.sendRegistrationToServer(SocsActivity.regid);
                            }
                            catch(Exception e) {};
                        }
                    };
                    new Thread(runnable).start();

                    String notifyPage = "https://" + SocsActivity.homeHost + "/vnotifier/?page=setupnotifications";
                    view.loadUrl(notifyPage);
                    return true;
                }
            }
        }

        // open pdf and office documents through the configured viewer
        if(!host.endsWith("google.com") && !host.endsWith("live.com") && !String.valueOf(Uri.parse(view.getUrl()).getHost()).endsWith("google.com") && !view.getUrl().startsWith(SocsActivity.viewerUrls[3]))
        {
            // This block is skipped for google.com and live.com targets, while the current page is
            // on a google.com host, and while it is under viewerUrls[3]. A page without a host
            // becomes "null" through String.valueOf. Example: a .pdf link with pdfViewer 2 loads
            // viewerUrls[2] followed by the encoded link.
            int viewerIndex = -1;
            if (ext.equals("pdf")) {
                viewerIndex = SocsActivity.pdfViewer;
                // A negative setting counts as 0. Index 0, like an extension that is in neither
                // list, means the document loads normally.
                if (viewerIndex < 0) viewerIndex = 0;
            }
            else if (Arrays.asList(DocExtensions).contains(ext)) {
                viewerIndex = SocsActivity.docViewer;
                if (viewerIndex < 0) viewerIndex = 0;
            }
            if (viewerIndex > 0) {//0 is default set to do-nothing here
                // The document URL is appended encoded, so each viewer URL must end where the
                // target URL begins, e.g. with a query key and '='.
                view.loadUrl(SocsActivity.viewerUrls[viewerIndex] + Uri.encode(url));
                return true;//tell the webView not to load this url, we are taking over
            }
        }

        return false; // let the WebView load the url itself
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Shown here and hidden again in onPageFinished.
        SocsActivity.progressBar.setVisibility(View.VISIBLE);
        Uri uri = Uri.parse(url);
        String ext = SocsActivity.getExt(uri).toLowerCase();

        String host =  uri.getHost();

        // Called on adminHost so a null host cannot throw. Admin pages show the toolbar except for
        // the socsappAdmin.php login screen.
        if (SocsActivity.adminHost.equals(host))
        {
            showToolBar = !url.startsWith("https://" + SocsActivity.adminHost + "/login/socsappAdmin.php");
        }
        // A page with no host counts as an outside page.
        else if (!SocsActivity.homeHost.equals(host))
        {
            showToolBar = true;
        }
        // SOCS Admin District select
        else if(SocsActivity.socsappAdmin)
        {
            // The district-select page of an admin session hides the toolbar. Other home-host
            // pages in admin mode show it.
            showToolBar = !url.startsWith("https://" + SocsActivity.homeHost + "/socsappAdminSite.php");
        }
        // SOCS APP
        // ==================================================================================
        else {
            // In site mode the home host hides the toolbar except for .txt files, the notification
            // setup page and pages under viewerUrls[3].
            showToolBar = ext.equals("txt") || url.startsWith("https://" + SocsActivity.homeHost + "/vnotifier/?page=setupnotifications") || url.startsWith(SocsActivity.viewerUrls[3]);
        }

        if(!showToolBar){
            toolBar.hide();
        }else{
            // The title may still be that of the previous page at this point, so onPageFinished
            // sets it again.
            toolBar.setTitle(view.getTitle());
            toolBar.show();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        SocsActivity.progressBar.setVisibility(View.GONE);
        // When the page started with the toolbar hidden, nothing changes here.
        if(showToolBar){
            toolBar.setTitle(view.getTitle());
            toolBar.show();
        }
    }
}
