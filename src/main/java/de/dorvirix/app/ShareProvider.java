/*
 * Serves stored documents read-only to other apps through content URIs whose last segment is the
 * document id. fileFor checks that segment and locates the file; openFile and query use it, and
 * query and getType take the name and MIME type from the Docs entry. Insert, delete and update
 * change nothing.
 */
package de.dorvirix.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Reicht gespeicherte Dokumente über eine content-URI an andere Apps weiter. */
public class ShareProvider extends ContentProvider {
  /**
   * Must equal the provider authority in the manifest, since MainActivity builds share URIs from
   * it.
   */
  static final String AUTH = "de.dorvirix.app.share";

  @Override
  public boolean onCreate() {
    return true;
  }

  private File fileFor(Uri uri) throws FileNotFoundException {
    String id = uri.getLastPathSegment();
    // Lowercase hex only, so the id can only name a file inside the docs directory.
    if (id == null || !id.matches("[a-f0-9]+")) throw new FileNotFoundException();
    File f = new File(Docs.dir(getContext()), id);
    if (!f.exists()) throw new FileNotFoundException();
    return f;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // The requested mode is ignored; files are always opened read-only.
    return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
    try {
      File f = fileFor(uri);
      Docs.Entry e = Docs.find(getContext(), uri.getLastPathSegment());
      MatrixCursor c = new MatrixCursor(new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
      // Always returns both columns whatever projection is asked for, with the hash file name as
      // the fallback display name.
      c.addRow(new Object[]{ e != null ? e.name : f.getName(), f.length() });
      return c;
    } catch (FileNotFoundException e) {
      // Returning null tells the caller the URI is unknown.
      return null;
    }
  }

  @Override
  public String getType(Uri uri) {
    Docs.Entry e = Docs.find(getContext(), uri.getLastPathSegment());
    // Unknown ids get octet-stream, without checking whether a file exists.
    return e == null ? "application/octet-stream" : e.mime();
  }

  /**
   * Writes are not supported and return null or 0.
   */
  @Override public Uri insert(Uri uri, ContentValues v) { return null; }
  @Override public int delete(Uri uri, String s, String[] a) { return 0; }
  @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
