/*
 * Drives MainActivity end to end under Robolectric through Page. Launcher, Open with, share and
 * picker intents start imports on another thread, and each test waits for the script that ends the
 * import: openDoc(...) with the entry as JSON, or busy(false) on refusal. Other tests call the
 * page's bridge D directly and check what follows: started intents, toasts, stored files,
 * ShareProvider's cursor and file descriptor, and the WebView client's answers for app.local and
 * other hosts. Most tests start from ready(), because scripts for the page are held back until it
 * reports ready.
 */
package de.dorvirix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The jobs of ../shared/NOTES.md, through MainActivity as the app joins its parts. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * PDF and DOCX are the smallest contents the type check accepts: a %PDF header, and the zip
   * signature PK\3\4. PDF is 15 bytes, the size ShareProvider must report.
   */
  static final String PDF = "%PDF-1.4\n%%EOF\n", DOCX = "PK\3\4word/document.xml";
  static final String DOCX_TYPE = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

  /** Started from the launcher, with the page loaded. */
  static Page ready() {
    Page p = new Page(new Intent(Intent.ACTION_MAIN));
    // Marks the page ready, then runs the main thread's queue so anything held for the page gets
    // sent.
    p.d.ready();
    p.step();
    return p;
  }

  static Intent view(Uri u) {
    return new Intent(Intent.ACTION_VIEW, u);
  }

  static JSONObject opened(String js) throws Exception {
    // Fails with the script itself as the message. It then strips the 8 characters of "openDoc("
    // and the closing parenthesis to parse the JSON entry.
    assertTrue(js, js.startsWith("openDoc("));
    return new JSONObject(js.substring(8, js.length() - 1));
  }

  static String read(InputStream in) throws IOException {
    try (in) {
      // ISO-8859-1 maps each byte to one char, the same charset Page.file writes with, so bytes
      // such as \3 and \4 compare exactly.
      return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
    }
  }

  @Test
  public void launcherLoadsThePageWithTheBridge() {
    Page p = new Page(new Intent(Intent.ACTION_MAIN));
    assertEquals("https://app.local/index.html", p.shadow.getLastLoadedUrl());
    WebResourceResponse r = p.get(p.shadow.getLastLoadedUrl());
    assertEquals(200, r.getStatusCode());
    assertEquals("text/html", r.getMimeType());
    assertEquals("[]", p.d.recent());
  }

  @Test
  public void openWithIsHeldUntilThePageIsReadyThenShown() throws Exception {
    Page p = new Page(view(Page.file("a.pdf", PDF)));
    // The import finishes on its own thread; the entry is stored before the page is ready.
    assertTrue(p.await(() -> !Docs.list(p.activity).isEmpty()));
    p.step();
    // No openDoc has been sent yet, because the page has not called ready.
    assertFalse(p.js.toString().contains("openDoc("));
    p.d.ready();
    JSONObject e = opened(p.awaitImport(0));
    assertEquals("a.pdf", e.getString("name"));
    assertEquals("pdf", e.getString("type"));
    // A second "Open with" reaches onNewIntent; a provider's DISPLAY_NAME names it, not the URI.
    Uri u = Page.content("content://" + ShareProvider.AUTH + "/" + e.getString("id"), PDF);
    assertEquals("a.pdf", opened(p.send(view(u))).getString("name"));
  }

  @Test
  public void shareToTheAppWithStreamOrOnlyClipData() throws Exception {
    Page p = ready();
    Intent s = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Page.file("b.docx", DOCX));
    assertEquals("docx", opened(p.send(s)).getString("type"));
    Intent c = new Intent(Intent.ACTION_SEND);
    // Only ClipData carries the URI here, with no EXTRA_STREAM.
    c.setClipData(ClipData.newRawUri("", Page.file("c.pdf", PDF)));
    assertEquals("c.pdf", opened(p.send(c)).getString("name"));
  }

  @Test
  public void pickAsksForPdfAndDocxAndShowsTheResultOrSaysThereIsNoPicker() throws Exception {
    Page p = ready();
    p.d.pick();
    p.step();
    ShadowActivity.IntentForResult f = shadowOf(p.activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, f.intent.getAction());
    assertArrayEquals(new String[]{"application/pdf", DOCX_TYPE}, f.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    // Delivers the picker's answer as the system would, which starts an import of d.pdf.
    shadowOf(p.activity).receiveResult(f.intent, Activity.RESULT_OK, new Intent().setData(Page.file("d.pdf", PDF)));
    assertEquals("d.pdf", opened(p.awaitImport(0)).getString("name"));
    // without a picker
    shadowOf(p.activity.getApplication()).checkActivities(true);
    p.d.pick();
    p.step();
    assertEquals("Kein Dateiauswahl-Dialog gefunden.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void otherAndUnreadableFilesAreRefusedAndNothingIsStored() throws Exception {
    Page p = ready();
    // A refused file sends only busy(false), never openDoc.
    assertEquals("window.busy&&busy(false)", p.send(view(Page.file("t.txt", "hallo"))));
    assertEquals("Das ist keine PDF- oder DOCX-Datei.", ShadowToast.getTextOfLatestToast());
    assertEquals("window.busy&&busy(false)", p.send(view(Uri.fromFile(new File("/nicht/da.pdf")))));
    // A file that cannot be read is reported with its path.
    assertTrue(ShadowToast.getTextOfLatestToast().contains("/nicht/da.pdf"));
    assertEquals("[]", p.d.recent());
    assertEquals(0, Docs.dir(p.activity).list().length);
  }

  @Test
  public void recentListIsNewestFirstAndSurvivesARestart() throws Exception {
    Page p = ready();
    p.send(view(Page.file("a.pdf", PDF)));
    p.send(view(Page.file("b.docx", DOCX)));
    // The activity is destroyed, and ready() below builds a new one; the list must come back from
    // storage.
    p.controller.pause().stop().destroy();
    JSONArray a = new JSONArray(ready().d.recent());
    assertEquals(2, a.length());
    assertEquals("b.docx", a.getJSONObject(0).getString("name"));
    assertEquals("a.pdf", a.getJSONObject(1).getString("name"));
  }

  @Test
  public void removeDropsEntryAndFile() throws Exception {
    Page p = ready();
    String id = opened(p.send(view(Page.file("a.pdf", PDF)))).getString("id");
    p.d.remove(id);
    assertEquals("[]", p.d.recent());
    assertFalse(new File(Docs.dir(p.activity), id).exists());
  }

  @Test
  public void shareHandsTheFileToOtherAppsThroughShareProvider() throws Exception {
    Page p = ready();
    String id = opened(p.send(view(Page.file("a.pdf", PDF)))).getString("id");
    p.d.share(id);
    p.step();
    Intent chooser = shadowOf(p.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent s = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, s.getAction());
    assertEquals("application/pdf", s.getType());
    assertTrue((s.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    Uri u = s.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content://de.dorvirix.app.share/" + id, u.toString());

    ContentResolver r = p.activity.getContentResolver();
    try (Cursor c = r.query(u, null, null, null, null)) {
      assertTrue(c.moveToFirst());
      assertEquals("a.pdf", c.getString(0));
      // Column 0 is the display name and column 1 the size, 15 bytes for PDF.
      assertEquals(15, c.getLong(1));
    }
    assertEquals("application/pdf", r.getType(u));
    // The provider opens the file read-only even though "rw" is asked for, so reading succeeds and
    // the write below throws. dup() is needed because closing the input stream would otherwise
    // close fd before the write.
    try (ParcelFileDescriptor fd = r.openFileDescriptor(u, "rw")) {
      assertEquals(PDF, read(new ParcelFileDescriptor.AutoCloseInputStream(fd.dup())));
      assertThrows(IOException.class, () -> new FileOutputStream(fd.getFileDescriptor()).write(1));
    }

    // A well-formed hex id that is not stored starts no chooser.
    p.d.share("0123456789abcdef0123");
    p.step();
    assertNull(shadowOf(p.activity).getNextStartedActivity());

    // ShareProvider refuses ids that are not lowercase hex or not stored.
    new File(Docs.dir(p.activity), "ABC").createNewFile();
    for (String bad : new String[]{"ABC", "..", "0123abcd"}) {
      Uri b = Uri.parse("content://de.dorvirix.app.share/" + bad);
      assertNull(bad, r.query(b, null, null, null, null));
      assertThrows(bad, FileNotFoundException.class, () -> r.openFileDescriptor(b, "r"));
    }
  }

  @Test
  public void clientServesAppLocalAndRefusesTheRest() throws Exception {
    Page p = ready();
    String id = opened(p.send(view(Page.file("b.docx", DOCX)))).getString("id");
    WebResourceResponse r = p.get("https://app.local/doc/" + id);
    assertEquals(200, r.getStatusCode());
    assertEquals(DOCX_TYPE, r.getMimeType());
    // Documents must not be cached, and only the app's own origin may fetch them.
    assertEquals("no-store", r.getResponseHeaders().get("Cache-Control"));
    assertEquals("https://app.local", r.getResponseHeaders().get("Access-Control-Allow-Origin"));
    assertEquals(DOCX, read(r.getData()));
    assertEquals("text/html", p.get("https://app.local/").getMimeType());
    // An unknown hex id and a missing asset both give 404. Another host gives 403.
    assertEquals(404, p.get("https://app.local/doc/0123abcd").getStatusCode());
    assertEquals(404, p.get("https://app.local/fehlt.js").getStatusCode());
    assertEquals(403, p.get("https://example.org/index.html").getStatusCode());
    // A null response leaves the request to the WebView itself, which the client does for an
    // uppercase id and for a path holding "..".
    assertNull(p.get("https://app.local/doc/ABC"));
    assertNull(p.get("https://app.local/../index.html"));
  }

  @Test
  public void clientServesEveryFileThePageLoads() {
    Page p = ready();
    // Every asset the page loads, with the MIME type it must be served as; a wrong type would keep
    // module scripts and fonts from loading.
    String[][] files = {
        {"index.html", "text/html"}, {"app.js", "application/javascript"},
        {"pdf.min.mjs", "application/javascript"}, {"pdf.worker.min.mjs", "application/javascript"},
        {"standard_fonts/FoxitSerif.pfb", "application/x-font-type1"},
        {"standard_fonts/LiberationSans-Regular.ttf", "font/ttf"},
        {"docx-preview.min.js", "application/javascript"}, {"jszip.min.js", "application/javascript"}};
    for (String[] f : files) {
      WebResourceResponse r = p.get("https://app.local/" + f[0]);
      assertEquals(f[0], 200, r.getStatusCode());
      assertEquals(f[0], f[1], r.getMimeType());
    }
  }

  @Test
  public void linksToOtherHostsOpenInTheBrowser() {
    Page p = ready();
    WebViewClient c = p.shadow.getWebViewClient();
    // app.local stays in the WebView; any other host is handed on as an ACTION_VIEW intent.
    assertFalse(c.shouldOverrideUrlLoading(p.web, Page.request("https://app.local/index.html")));
    assertTrue(c.shouldOverrideUrlLoading(p.web, Page.request("https://example.org/a")));
    Intent i = shadowOf(p.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertEquals("https://example.org/a", i.getDataString());
  }

  @Test
  public void backClosesTheDocumentFirstThenTheActivity() {
    Page p = ready();
    p.activity.onBackPressed();
    assertEquals("window.goBack?goBack():false", p.shadow.getLastEvaluatedJavascript());
    // The page answers "true" when it closed a document, so the activity stays open.
    p.shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(p.activity.isFinishing());
    p.activity.onBackPressed();
    // The answer "false" means there was nothing to close, so back finishes the activity.
    p.shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(p.activity.isFinishing());
  }

  @Test
  public void toastAndBusyReachTheUser() throws Exception {
    Page p = ready();
    p.d.toast("Hallo");
    p.step();
    assertEquals("Hallo", ShadowToast.getTextOfLatestToast());
    p.send(view(Page.file("a.pdf", PDF)));
    // busy(true) is sent when an import starts, before its result.
    assertTrue(p.js.contains("window.busy&&busy(true)"));
  }
}
