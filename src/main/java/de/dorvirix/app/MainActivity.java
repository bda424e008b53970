/*
 * Hosts one WebView whose page and documents are served under the fixed origin by Client, and
 * connects that page to Docs through the Bridge object exposed as window.D. Files arriving by VIEW
 * or SEND intents or from the picker go through importAndOpen, which imports on a worker thread
 * and then calls the page's openDoc on the main thread. If the page has not yet called D.ready(),
 * the entry JSON waits in pending and is delivered from ready(). Requests to other hosts are
 * refused, and link navigation leaves the app for an external activity.
 */
package de.dorvirix.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class MainActivity extends Activity {
  /** Eigener Origin für alles, was aus der App stammt. */
  static final String ORIGIN = "https://app.local/";
  /**
   * Request code that onActivityResult matches to recognise picker results.
   */
  private static final int PICK = 11;

  private WebView web;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * pageReady and pending are read and written only inside handler posts, that is, on the main
   * thread.
   */
  private boolean pageReady = false;
  /**
   * Holds at most one import: a second one finishing before ready() replaces the first.
   */
  private String pending = null;

  @Override
  protected void onCreate(Bundle s) {
    super.onCreate(s);
    web = new WebView(this);
    web.setBackgroundColor(0xFF111318);
    WebSettings st = web.getSettings();
    st.setJavaScriptEnabled(true);
    st.setDomStorageEnabled(true);
    st.setAllowFileAccess(false);   // Dateien gibt's nur über die eigene URL-Route
    st.setAllowContentAccess(false);
    st.setSupportZoom(false);
    st.setTextZoom(100);            // Systemschriftgröße ignorieren
    web.setWebChromeClient(new WebChromeClient());
    web.setWebViewClient(new Client());
    web.addJavascriptInterface(new Bridge(), "D");
    web.loadUrl(ORIGIN + "index.html");
    setContentView(web);
    // Runs before the page has loaded, so an import started here normally ends up in pending.
    handle(getIntent());
  }

  @Override
  protected void onNewIntent(Intent i) {
    super.onNewIntent(i);
    // Updates getIntent() so it reflects the latest intent instead of the one that started the
    // activity.
    setIntent(i);
    handle(i);
  }

  /** "Öffnen mit" bzw. "Teilen" aus einer anderen App. */
  private void handle(Intent i) {
    if (i == null) return;
    Uri uri = null;
    if (Intent.ACTION_VIEW.equals(i.getAction())) {
      uri = i.getData();
    } else if (Intent.ACTION_SEND.equals(i.getAction())) {
      uri = i.getParcelableExtra(Intent.EXTRA_STREAM);
      // ersatzweise die URI aus ClipData nehmen
      ClipData cd = i.getClipData();
      if (uri == null && cd != null && cd.getItemCount() > 0) uri = cd.getItemAt(0).getUri();
    }
    if (uri != null) importAndOpen(uri);
  }

  private void importAndOpen(Uri uri) {
    // The "window.busy&&" guard skips the call while the page has not defined busy yet.
    js("window.busy&&busy(true)");
    new Thread(() -> {
      try {
        Docs.Entry e = Docs.importUri(this, uri);
        String json = e.json().toString();
        handler.post(() -> {
          // The JSON object text is spliced straight into the call as a JavaScript object literal.
          if (pageReady) js("openDoc(" + json + ")");
          else pending = json;
        });
      } catch (Exception ex) {
        String msg = ex.getMessage() == null ? "Fehler beim Öffnen." : ex.getMessage();
        handler.post(() -> {
          js("window.busy&&busy(false)");
          Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        });
      }
    }).start();
  }

  @Override
  protected void onActivityResult(int req, int res, Intent i) {
    super.onActivityResult(req, res, i);
    if (req == PICK && res == RESULT_OK && i != null && i.getData() != null) importAndOpen(i.getData());
  }

  @Override
  public void onBackPressed() {
    // The page's goBack answers true when it handled Back itself; any other result, including
    // "false" when goBack is missing, falls through to the default behaviour.
    web.evaluateJavascript("window.goBack?goBack():false", v -> {
      if (!"true".equals(v)) super.onBackPressed();
    });
  }

  private void js(String code) {
    // Posted even from the main thread, so the script runs after the current work and never on a
    // worker thread.
    handler.post(() -> web.evaluateJavascript(code, null));
  }

  /** Eigene Antworten für die eigene URL, alles andere wird hart abgewiesen. */
  private class Client extends WebViewClient {
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
      Uri u = req.getUrl();
      // Other hosts get a 403 with no body.
      if (!"app.local".equals(u.getHost())) {
        return new WebResourceResponse("text/plain", "utf-8", 403, "Blocked", null, null);
      }
      String path = u.getPath() == null ? "/" : u.getPath();
      try {
        InputStream in;
        String type;
        if (path.startsWith("/doc/")) {
          String id = path.substring(5);
          // Allowing only lowercase hex keeps the id a plain file name, so "/doc/../x" is
          // rejected; null returns the request to the WebView.
          if (!id.matches("[a-f0-9]+")) return null;
          Docs.Entry e = Docs.find(MainActivity.this, id);
          in = Docs.open(MainActivity.this, id);
          // A stored file that has no list entry is served as octet-stream.
          type = e == null ? "application/octet-stream" : e.mime();
        } else {
          String rel = path.substring(1);
          if (rel.isEmpty()) rel = "index.html";
          if (rel.contains("..")) return null; // nie raus aus assets/
          in = getAssets().open(rel);
          type = mimeOf(rel);
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store"); // nie aus dem Cache
        headers.put("Access-Control-Allow-Origin", ORIGIN.substring(0, ORIGIN.length() - 1));
        // Only text and JavaScript types get a charset: "app.css" is served as utf-8 text/css,
        // while "font.ttf" gets no charset.
        return new WebResourceResponse(type, type.startsWith("text/") || type.contains("javascript") ? "utf-8" : null, 200, "OK", headers, in);
      } catch (IOException ex) {
        // A missing asset or document ends up here as a 404.
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null, null);
      }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
      Uri u = req.getUrl();
      if ("app.local".equals(u.getHost())) return false;
      // Echte Links im Browser öffnen, nie in der App selbst
      try {
        startActivity(new Intent(Intent.ACTION_VIEW, u));
      } catch (Exception ignored) {
      }
      // Returning true cancels the navigation inside the WebView even when no app could open the
      // link.
      return true;
    }
  }

  /**
   * Methods are called from the page on a non-UI thread, so anything touching the UI or activity
   * state is posted to handler.
   */
  class Bridge {
    @JavascriptInterface
    public void ready() {
      handler.post(() -> {
        pageReady = true;
        if (pending != null) {
          js("openDoc(" + pending + ")");
          pending = null;
        }
      });
    }

    @JavascriptInterface
    public void pick() {
      handler.post(() -> {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
            "application/pdf",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        });
        try {
          startActivityForResult(i, PICK);
        } catch (Exception e) {
          Toast.makeText(MainActivity.this, "Kein Dateiauswahl-Dialog gefunden.", Toast.LENGTH_LONG).show();
        }
      });
    }

    @JavascriptInterface
    public String recent() {
      JSONArray a = new JSONArray();
      try {
        for (Docs.Entry e : Docs.list(MainActivity.this)) a.put(e.json());
      } catch (Exception ignored) {
      }
      return a.toString();
    }

    @JavascriptInterface
    public void opened(String id) {
      // A page of 0 marks an open, which stamps the time and re-sorts the list.
      Docs.touch(MainActivity.this, id, 0);
    }

    @JavascriptInterface
    public void page(String id, int page) {
      // Only positive pages are stored as a reading position; a non-positive value from the page
      // counts as an open.
      Docs.touch(MainActivity.this, id, page);
    }

    @JavascriptInterface
    public void remove(String id) {
      Docs.remove(MainActivity.this, id);
    }

    @JavascriptInterface
    public void share(String id) {
      Docs.Entry e = Docs.find(MainActivity.this, id);
      if (e == null) return;
      handler.post(() -> {
        // The URI points to ShareProvider; the ClipData plus the read flag let the receiving app
        // read it without any other permission.
        Uri u = Uri.parse("content://" + ShareProvider.AUTH + "/" + id);
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType(e.mime());
        i.putExtra(Intent.EXTRA_STREAM, u);
        i.setClipData(ClipData.newRawUri(e.name, u));
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(i, e.name));
      });
    }

    @JavascriptInterface
    public void toast(String s) {
      handler.post(() -> Toast.makeText(MainActivity.this, s, Toast.LENGTH_SHORT).show());
    }
  }

  /**
   * Matches suffixes case-sensitively and falls back to octet-stream.
   */
  static String mimeOf(String f) {
    if (f.endsWith(".html")) return "text/html";
    if (f.endsWith(".js") || f.endsWith(".mjs")) return "application/javascript";
    if (f.endsWith(".css")) return "text/css";
    if (f.endsWith(".svg")) return "image/svg+xml";
    if (f.endsWith(".ttf")) return "font/ttf";
    if (f.endsWith(".pfb")) return "application/x-font-type1";
    return "application/octet-stream";
  }
}
