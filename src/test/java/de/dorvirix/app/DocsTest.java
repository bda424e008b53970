/*
 * Checks the Docs store directly against a Robolectric application context: how sniff tells the
 * type from header bytes or a file name, that equal content is stored once under one id, that the
 * recent list is capped and newest first, and how a page update differs from reopening. Each
 * import goes through importAs, which serves the bytes from a registered content URI and spaces
 * imports apart in time so the list order the tests compare is fixed.
 */
package de.dorvirix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that import, the recent list and its order rest on. */
@RunWith(RobolectricTestRunner.class)
public class DocsTest {
  final Context c = RuntimeEnvironment.getApplication();

  /**
   * Returns the entry Docs stores; the order assertions compare list positions, which needs each
   * import to carry its own time.
   */
  Docs.Entry importAs(String uri, String content) throws Exception {
    Thread.sleep(2); // each import at its own millisecond
    return Docs.importUri(c, Page.content(uri, content));
  }

  @Test
  public void typeComesFromTheHeaderOrAPdfName() throws Exception {
    // The arguments are the buffer, the count of valid bytes and an optional name. A PDF or zip
    // header wins over the name, and a name ending in .pdf in any case still types unknown bytes.
    // Three bytes are too few for the PDF header, and a .docx name alone does not count.
    assertEquals("pdf", Docs.sniff("%PDF-1.7".getBytes(), 8, null));
    assertEquals("docx", Docs.sniff("PK\3\4".getBytes(), 4, "a.txt"));
    assertEquals("pdf", Docs.sniff("junk".getBytes(), 4, "Scan.PDF"));
    assertNull(Docs.sniff("%PD".getBytes(), 3, "a.docx"));
    // The header is gathered over short reads.
    Uri u = Uri.parse("content://x/kurz");
    // Each read hands out at most three bytes, so the header only comes together over several
    // reads.
    shadowOf(c.getContentResolver()).registerInputStream(u, new ByteArrayInputStream("%PDF-1.4 mehr".getBytes()) {
      @Override
      public synchronized int read(byte[] b, int off, int len) {
        return super.read(b, off, Math.min(len, 3));
      }
    });
    assertEquals("pdf", Docs.importUri(c, u).type);
  }

  @Test
  public void sameContentIsStoredOnceAndANewNameReplacesTheOld() throws Exception {
    Docs.Entry a = importAs("content://x/a.pdf", MainActivityTest.PDF);
    Docs.Entry b = importAs("content://x/b.pdf", MainActivityTest.PDF);
    assertEquals(a.id, b.id);
    importAs("content://x", MainActivityTest.PDF); // no name: the old one stays
    List<Docs.Entry> l = Docs.list(c);
    assertEquals(1, l.size());
    assertEquals("b.pdf", l.get(0).name);
    // The store folder holds a single file, named by the id both imports share.
    assertArrayEquals(new String[]{a.id}, Docs.dir(c).list());
    // A second import that starts while the first is still copying keeps both contents apart.
    Uri u = Uri.parse("content://x/c.pdf");
    shadowOf(c.getContentResolver()).registerInputStream(u, new ByteArrayInputStream("%PDF c".getBytes()) {
      @Override
      public synchronized int read(byte[] b, int off, int len) {
        try {
          // pos is the stream's own read position, so the nested import runs only on the first
          // read, before any byte of c has been handed over.
          if (pos == 0) importAs("content://x/d.pdf", "%PDF d");
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
        return super.read(b, off, len);
      }
    });
    Docs.importUri(c, u);
    // The test expects d's entry at index 1 of the newest-first list, and its file must hold d's
    // bytes, not c's.
    assertEquals("%PDF d", MainActivityTest.read(Docs.open(c, Docs.list(c).get(1).id)));
  }

  @Test
  public void theThirtyFirstDocumentDropsTheOldestWithItsFile() throws Exception {
    String first = importAs("content://x/0.pdf", "%PDF 0").id;
    // Together with 0.pdf this imports MAX_RECENT + 1 documents. Since 30.pdf is expected on top,
    // the cap is 30 and 0.pdf is the one dropped.
    for (int i = 1; i <= Docs.MAX_RECENT; i++) importAs("content://x/" + i + ".pdf", "%PDF " + i);
    List<Docs.Entry> l = Docs.list(c);
    assertEquals(Docs.MAX_RECENT, l.size());
    assertEquals("30.pdf", l.get(0).name);
    assertNull(Docs.find(c, first));
    assertFalse(new File(Docs.dir(c), first).exists());
  }

  @Test
  public void aPageChangeKeepsTheOrderAnOpenMovesToTheTop() throws Exception {
    String a = importAs("content://x/a.pdf", "%PDF a").id;
    String b = importAs("content://x/b.pdf", "%PDF b").id;
    // A nonzero page only records the position; b stays on top.
    Docs.touch(c, a, 5);
    assertEquals(b, Docs.list(c).get(0).id);
    assertEquals(5, Docs.find(c, a).page);
    Thread.sleep(2);
    // Page 0 counts as an open: a moves to the top and keeps its saved page 5.
    Docs.touch(c, a, 0);
    assertEquals(a, Docs.list(c).get(0).id);
    assertEquals(5, Docs.list(c).get(0).page);
  }

  @Test
  public void aDocumentUriWithoutProviderNameIsNamedByItsLastPart() throws Exception {
    // Page.content gives no display name, so the name is what follows the last slash of the
    // decoded path primary:Download/a.pdf.
    Docs.Entry e = importAs("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fa.pdf", "%PDF");
    assertEquals("a.pdf", e.name);
  }
}
