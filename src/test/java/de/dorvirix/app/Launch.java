package de.dorvirix.app;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app under Robolectric, as `mvn -q test -Dtest=Launch [-Ddoc=FILE]`. With a file it is opened
 * as a file manager's "Open with" does; the page's side is printed: what the WebView loaded, each script sent to
 * it, the toast, and D.recent().
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test
  public void run() throws Exception {
    String doc = System.getProperty("doc", "");
    Page p = new Page(doc.isEmpty() ? new Intent(Intent.ACTION_MAIN)
        : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(doc).getAbsoluteFile())));
    String url = p.shadow.getLastLoadedUrl();
    WebResourceResponse r = p.get(url);
    System.out.println("WebView: " + url + " -> " + r.getStatusCode() + " " + r.getMimeType());
    if (!doc.isEmpty()) {
      p.await(() -> !Docs.list(p.activity).isEmpty() || ShadowToast.shownToastCount() > 0);
      p.d.ready();
      p.awaitImport(0);
    } else {
      p.d.ready();
      p.step();
    }
    for (String s : p.js) System.out.println("JS: " + s);
    if (ShadowToast.shownToastCount() > 0) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    System.out.println("D.recent(): " + p.d.recent());
  }
}
