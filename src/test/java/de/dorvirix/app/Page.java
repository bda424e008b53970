package de.dorvirix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Test helper: MainActivity started as the system does, seen from its page: the bridge D, the Client and the JavaScript sent. */
class Page {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView web;
  final ShadowWebView shadow;
  final MainActivity.Bridge d;
  final List<String> js = new ArrayList<>();
  private String seen;

  Page(Intent start) {
    controller = Robolectric.buildActivity(MainActivity.class, start).setup();
    activity = controller.get();
    web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    shadow = shadowOf(web);
    d = (MainActivity.Bridge) shadow.getJavascriptInterface("D");
  }

  /** Runs the main thread's tasks one by one and records each script sent to the page. */
  void step() {
    for (boolean more = true; more; ) {
      String s = shadow.getLastEvaluatedJavascript();
      if (s != null && s != seen) js.add(seen = s);
      more = !shadowOf(Looper.getMainLooper()).isIdle();
      if (more) shadowOf(Looper.getMainLooper()).runOneTask();
    }
  }

  /** Steps until done holds, for at most five seconds (imports run on their own thread). */
  boolean await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 500; i++) {
      step();
      if (done.getAsBoolean()) return true;
      Thread.sleep(10);
    }
    return false;
  }

  /** Waits for the script that ends an import, openDoc(...) or busy(false), after the first from scripts. */
  String awaitImport(int from) throws InterruptedException {
    await(() -> js.size() > from && (last().startsWith("openDoc(") || last().contains("busy(false)")));
    return last();
  }

  /** Hands a second intent to the running activity, as "Open with" or "Share" does, and waits for the import. */
  String send(Intent i) throws InterruptedException {
    int from = js.size();
    controller.newIntent(i);
    return awaitImport(from);
  }

  /** A file in the app's cache folder, as another app's file would be. */
  static Uri file(String name, String content) throws IOException {
    File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    Files.write(f.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
    return Uri.fromFile(f);
  }

  /** A content URI whose provider hands out the given bytes (Robolectric reads content only so). */
  static Uri content(String uri, String content) {
    Uri u = Uri.parse(uri);
    shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
        .registerInputStream(u, new ByteArrayInputStream(content.getBytes(StandardCharsets.ISO_8859_1)));
    return u;
  }

  String last() {
    return js.isEmpty() ? null : js.get(js.size() - 1);
  }

  WebResourceResponse get(String url) {
    return shadow.getWebViewClient().shouldInterceptRequest(web, request(url));
  }

  static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }
}
