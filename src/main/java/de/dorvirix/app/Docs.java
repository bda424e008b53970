/*
 * Stores imported PDF and DOCX files in an app-private "docs" directory, each named by a
 * 20-hex-character prefix of its SHA-1, and keeps a recent-documents list as a JSON array in
 * SharedPreferences. importUri copies a URI into a temp file while hashing it and capturing its
 * first bytes, sniffs the type, moves the file into place, then merges an Entry into the list. The
 * list is kept newest-opened first and capped at MAX_RECENT. Each change reads the whole list,
 * edits it and writes it back; list, save, touch and remove are synchronized on the class, and
 * importUri takes the same lock for its list update.
 */
package de.dorvirix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Docs {
  /**
   * importUri drops the oldest entries beyond this count and deletes their stored files.
   */
  static final int MAX_RECENT = 30;

  /**
   * id is both the file name under dir() and the content-hash prefix, opened is epoch milliseconds
   * of the last open, and page is the last viewed page, starting at 1.
   */
  static final class Entry {
    String id, name, type;
    long size, opened;
    int page;

    String mime() {
      // Any type other than "pdf" maps to the DOCX MIME type, since sniff only produces "pdf" or
      // "docx".
      return "pdf".equals(type) ? "application/pdf" : "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    }

    JSONObject json() throws Exception {
      return new JSONObject()
          .put("id", id).put("name", name).put("type", type)
          .put("size", size).put("opened", opened).put("page", page);
    }

    static Entry of(JSONObject o) {
      Entry e = new Entry();
      // Missing keys become "" for strings and 0 for longs, while page falls back to 1.
      e.id = o.optString("id");
      e.name = o.optString("name");
      e.type = o.optString("type");
      e.size = o.optLong("size");
      e.opened = o.optLong("opened");
      e.page = o.optInt("page", 1);
      return e;
    }
  }

  static File dir(Context c) {
    File d = new File(c.getFilesDir(), "docs");
    // The result is not checked, so callers find out about a missing directory only when they open
    // or create a file in it.
    d.mkdirs();
    return d;
  }

  private static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences("docs", Context.MODE_PRIVATE);
  }

  /**
   * Returns a freshly parsed list on every call, so edits to it persist only through save; if
   * parsing fails partway, the entries read so far are returned.
   */
  static synchronized List<Entry> list(Context c) {
    List<Entry> out = new ArrayList<>();
    try {
      JSONArray a = new JSONArray(prefs(c).getString("recent", "[]"));
      for (int i = 0; i < a.length(); i++) out.add(Entry.of(a.getJSONObject(i)));
    } catch (Exception e) {
      // kaputter Datensatz: neu anfangen statt abzustürzen
    }
    return out;
  }

  static synchronized void save(Context c, List<Entry> list) {
    JSONArray a = new JSONArray();
    try {
      for (Entry e : list) a.put(e.json());
    } catch (Exception ignored) {
    }
    // apply() writes to disk in the background but updates the in-memory preferences at once, so
    // the next list() already sees the change.
    prefs(c).edit().putString("recent", a.toString()).apply();
  }

  static Entry find(Context c, String id) {
    // The returned Entry is a fresh copy, so changing its fields does not update the stored list;
    // null means no match.
    for (Entry e : list(c)) if (e.id.equals(id)) return e;
    return null;
  }

  static synchronized void remove(Context c, String id) {
    List<Entry> l = list(c);
    l.removeIf(e -> e.id.equals(id));
    save(c, l);
    // The record is saved first and then the stored file is deleted, both inside the class lock.
    new File(dir(c), id).delete();
  }

  static synchronized void touch(Context c, String id, int page) {
    List<Entry> l = list(c);
    for (Entry e : l) {
      if (e.id.equals(id)) {
        // A positive page only records the reading position and keeps the order; page <= 0 means
        // "opened", stamps the time and re-sorts. An unknown id saves the list unchanged.
        if (page > 0) e.page = page;
        else e.opened = System.currentTimeMillis();
      }
    }
    // nur beim Öffnen neu sortieren, nicht nach Seitenwechsel
    if (page <= 0) l.sort((x, y) -> Long.compare(y.opened, x.opened));
    save(c, l);
  }

  static Entry importUri(Context c, Uri uri) throws IOException {
    String name = displayName(c, uri);
    // The temp file lives in the docs directory, so the renameTo below only moves it within the
    // same directory. Each import gets its own, so imports running at once don't mix.
    File tmp = File.createTempFile("import", ".tmp", dir(c));
    MessageDigest md;
    try {
      md = MessageDigest.getInstance("SHA-1");
    } catch (Exception e) {
      throw new IOException(e);
    }
    // head collects the first 8 bytes across reads: reads of 3 and then 100 bytes copy 3 and then
    // 5, which brings headLen to 8.
    byte[] head = new byte[8];
    int headLen = 0;
    long size = 0;

    try (InputStream in = c.getContentResolver().openInputStream(uri);
         OutputStream out = new FileOutputStream(tmp)) {
      if (in == null) throw new IOException("Datei lässt sich nicht lesen.");
      byte[] buf = new byte[65536];
      int n;
      // Stops when read returns 0 or -1.
      while ((n = in.read(buf)) > 0) {
        if (headLen < head.length) {
          int k = Math.min(head.length - headLen, n);
          System.arraycopy(buf, 0, head, headLen, k);
          headLen += k;
        }
        md.update(buf, 0, n);
        out.write(buf, 0, n);
        size += n;
      }
    } catch (SecurityException e) {
      // Every failing path removes the temp file before rethrowing; a missing read permission
      // surfaces as an IOException carrying a readable message.
      tmp.delete();
      throw new IOException("Kein Zugriff auf die Datei.");
    } catch (IOException e) {
      tmp.delete();
      throw e;
    }

    String type = sniff(head, headLen, name);
    if (type == null) {
      tmp.delete();
      throw new IOException("Das ist keine PDF- oder DOCX-Datei.");
    }

    StringBuilder hex = new StringBuilder();
    for (byte b : md.digest()) hex.append(String.format("%02x", b));
    // The 20-byte digest gives 40 hex characters, and the first 20 are kept, so identical content
    // always yields the same id.
    String id = hex.substring(0, 20);
    File dest = new File(dir(c), id);
    // An existing file with this id has the same hash prefix, so the new copy is discarded and
    // only the entry is refreshed.
    if (dest.exists()) tmp.delete();
    else if (!tmp.renameTo(dest)) throw new IOException("Speichern fehlgeschlagen.");

    // Locks the same monitor as the synchronized static methods; the nested list and save calls
    // re-enter it.
    synchronized (Docs.class) {
      List<Entry> l = list(c);
      Entry e = null;
      for (Entry x : l) if (x.id.equals(id)) e = x;
      if (e == null) {
        e = new Entry();
        e.id = id;
        e.page = 1;
        l.add(e);
      }
      // A re-import with no display name keeps the earlier name; with neither, the result is e.g.
      // "Dokument.pdf".
      if (name != null) e.name = name;
      if (e.name == null || e.name.isEmpty()) e.name = "Dokument." + type;
      e.type = type;
      e.size = size;
      e.opened = System.currentTimeMillis();
      l.sort((x, y) -> Long.compare(y.opened, x.opened));
      // Because of the sort above, the just-imported entry comes first; with 31 entries, the one
      // with the smallest opened value is removed together with its file.
      while (l.size() > MAX_RECENT) {
        Entry last = l.remove(l.size() - 1);
        new File(dir(c), last.id).delete();
      }
      save(c, l);
      return e;
    }
  }

  /** PDF und DOCX am Dateikopf erkennen, PDF ersatzweise an der Dateiendung. */
  static String sniff(byte[] h, int len, String name) {
    // The len checks stop short files from matching on stale array bytes: a 3-byte file can match
    // "PK" but not "%PDF".
    if (len >= 4 && h[0] == '%' && h[1] == 'P' && h[2] == 'D' && h[3] == 'F') return "pdf";
    if (len >= 2 && h[0] == 'P' && h[1] == 'K') return "docx"; // ZIP - und DOCX ist nun mal ein ZIP
    String n = name == null ? "" : name.toLowerCase();
    if (n.endsWith(".pdf")) return "pdf"; // Fallback über die Dateiendung
    return null;
  }

  static String displayName(Context c, Uri uri) {
    // For other schemes it asks the provider for DISPLAY_NAME; if that query fails or returns
    // null, the last path segment is used instead.
    if ("file".equals(uri.getScheme())) return uri.getLastPathSegment();
    try (Cursor cur = c.getContentResolver()
        .query(uri, new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null)) {
      if (cur != null && cur.moveToFirst()) {
        String v = cur.getString(0);
        if (v != null) return v;
      }
    } catch (Exception ignored) {
    }
    String s = uri.getLastPathSegment();
    // A decoded segment such as "primary:Download/a.pdf" becomes "a.pdf"; the result can still be
    // null.
    return s != null && s.contains("/") ? s.substring(s.lastIndexOf('/') + 1) : s;
  }

  static InputStream open(Context c, String id) throws IOException {
    // Throws FileNotFoundException when no file exists for the id, and the caller must close the
    // stream.
    return new FileInputStream(new File(dir(c), id));
  }
}
