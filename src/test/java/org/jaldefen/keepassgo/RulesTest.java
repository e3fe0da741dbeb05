/*
 * These tests cover the rules under the entry points: how AutofillCacheStore.findBestMatch picks
 * an entry for a host, URL or app target, which cache file is read and how bad files are handled,
 * how the fill service finds fields and the web domain on a screen, and which import intents queue
 * a vault. Each test writes the cache JSON through the shared helpers and then queries it directly
 * or through a full fill request. Entries are built so that each title yields credentials u-title
 * and p-title, which makes the chosen entry visible in the filled values.
 */
package org.jaldefen.keepassgo;

import static org.jaldefen.keepassgo.EntryPointsTest.CACHE;
import static org.jaldefen.keepassgo.EntryPointsTest.field;
import static org.jaldefen.keepassgo.EntryPointsTest.fill;
import static org.jaldefen.keepassgo.EntryPointsTest.filled;
import static org.jaldefen.keepassgo.EntryPointsTest.page;
import static org.jaldefen.keepassgo.EntryPointsTest.startImport;
import static org.jaldefen.keepassgo.EntryPointsTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The rules, branches and error paths that the entry points rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /** The title of the entry that the cache gives for the target, or null for none. */
  private String match(final String target) {
    // Goes straight to the matcher, with no service or screen involved.
    final AutofillCacheStore.Entry entry = AutofillCacheStore.findBestMatch(app, target);
    return entry == null ? null : entry.title;
  }

  private static String entry(final String title, final String url, final String targets) {
    // The targets argument is pasted raw into a JSON array, so an empty string gives an empty
    // targets list and each target must come with its own quotes.
    return "{\"title\":\"" + title + "\",\"username\":\"u-" + title + "\",\"password\":\"p-"
        + title + "\",\"url\":\"" + url + "\",\"targets\":[" + targets + "]}";
  }

  private static String cache(final String... entries) {
    return "{\"version\":1,\"entries\":[" + String.join(",", entries) + "]}";
  }

  @Test
  public void matchesExactHostBeforeParentDomainAndTargetsBeforeUrl() throws Exception {
    write(CACHE, cache(
        entry("Parent", "https://example.com/login", ""),
        entry("Exact", "https://login.example.com", ""),
        entry("Targets", "https://wrong.org", "\"https://right.org\""),
        entry("App", "", "\"androidapp://com.my_app\"")));
    // Exact host beats the parent domain; a bare subdomain falls back to the parent;
    // "badexample.com" does not count as under example.com; an entry with targets matches by them
    // and no longer by its URL; app targets need the same package.
    assertEquals("Exact", match("https://login.example.com/login"));
    assertEquals("Parent", match("sub.example.com"));
    assertNull(match("badexample.com"));
    assertEquals("Targets", match("right.org"));
    assertNull(match("wrong.org"));
    assertEquals("App", match("androidapp://com.my_app"));
    assertNull(match("androidapp://com.other_app"));
  }

  @Test
  public void choosesUniqueExactUrlThenLongestPrefixAndRefusesTies() throws Exception {
    write(CACHE, cache(
        entry("Login", "https://site.test/app/login", ""),
        entry("App", "https://site.test/app/", ""),
        entry("Root", "https://site.test/", ""),
        entry("TieA", "https://tie.test/a", ""),
        entry("TieB", "https://tie.test/a", "")));
    // An exact URL wins, otherwise the longest URL prefix wins, as "App" over "Root" for the
    // settings page; yet "/other" gets no match from Root, and two entries with the same URL give
    // no match, even for a deeper path.
    assertEquals("Login", match("https://site.test/app/login"));
    assertEquals("App", match("https://site.test/app/settings"));
    assertNull(match("https://site.test/other"));
    assertNull(match("https://tie.test/a"));
    assertNull(match("https://tie.test/a/b"));
  }

  @Test
  public void readsFirstExistingCacheAndSurvivesOddFiles() throws Exception {
    // With no cache file there is no match; the .config copy is read only until the
    // files-directory copy exists, which then takes over.
    assertNull(match("shadow.test"));
    write(".config/keepassgo/autofill-cache.json", cache(entry("Config", "shadow.test", "")));
    assertEquals("Config", match("shadow.test"));
    write(CACHE, cache(entry("Files", "shadow.test", "")));
    assertEquals("Files", match("shadow.test"));

    // A file with no entries list matches nothing.
    write(CACHE, "{\"other\":[1]}");
    assertNull(match("shadow.test"));
    write(CACHE, "{\"entries\":[{\"title\":null,\"username\":null,\"url\":\"null.test\"}]}");
    // A null title comes back as an empty string, and an entry with no password still matches by
    // URL.
    assertEquals("", match("null.test"));
    // A truncated file and one that is not JSON both give no match rather than an exception.
    for (final String broken : new String[]{"{\"entries\":[", "not json"}) {
      write(CACHE, broken);
      assertNull(match("null.test"));
    }
  }

  @Test
  public void detectsFieldsAndTargetsOfTheScreen() throws Exception {
    final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
    final int text = InputType.TYPE_CLASS_TEXT;
    write(CACHE, cache(
        entry("App", "", "\"androidapp://" + app.getPackageName() + "\""),
        entry("Outer", "https://outer.test", ""),
        entry("Inner", "https://inner.test", "")));

    // Plain text fields named by their hints, on a screen with no web domain.
    EditText user = field(screen, "Email", text);
    // A plain text field whose hint mentions a password is still filled as the password, and with
    // no web domain the entry targeting this app's package is chosen.
    EditText pass = field(screen, "Your password", text);
    assertEquals(List.of(user.getAutofillId(), pass.getAutofillId(), "u-App", "p-App"),
        filled(fill(screen, page(screen, null, user, pass))));

    user = field(screen, "Login", text);
    pass = field(screen, "PIN", text | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    // With pages nested, the inner page's domain decides, so "Inner" is filled rather than
    // "Outer".
    assertEquals(List.of(user.getAutofillId(), pass.getAutofillId(), "u-Inner", "p-Inner"),
        filled(fill(screen, page(screen, "outer.test", page(screen, "inner.test", user, pass)))));

    // A screen with only a username field gets a null response.
    assertNull(fill(screen, page(screen, "outer.test", field(screen, "Username", text))));
    // Entries given as an object rather than a list make the fill request report failure, unlike
    // the broken files above, which simply matched nothing.
    write(CACHE, "{\"entries\":{}}");
    assertTrue(fill(screen, page(screen, "outer.test", field(screen, "Password", text)))
        .toString().startsWith("failed: "));
  }

  @Test
  public void importsByViewAndStillStartsMainActivityWhenNothingIsQueued() throws Exception {
    final File dir = new File(app.getFilesDir(), "keepassgo");
    final File shared = new File(app.getCacheDir(), "Personal.kdbx");
    Files.write(shared.toPath(), new byte[]{7, 8});
    // ACTION_EDIT and a send with no stream are aimed at the import activity by class name; both
    // still start the main activity but queue nothing, so the directory is never made.
    for (final Intent intent : new Intent[]{
        new Intent(Intent.ACTION_EDIT, Uri.fromFile(shared)),
        new Intent(Intent.ACTION_SEND).setType("application/octet-stream")}) {
      startImport(intent.setClassName(app, SharedVaultImportActivity.class.getName()));
    }
    assertFalse(dir.exists());

    // A view intent for a missing file leaves the queue directory present but empty.
    startImport(new Intent(Intent.ACTION_VIEW)
        .setDataAndType(Uri.fromFile(new File(dir, "missing.kdbx")), "application/octet-stream"));
    assertArrayEquals(new String[0], dir.list());
    final Uri denied = Uri.parse("content://org.jaldefen.test/denied");
    // Opening this URI fails with a security error, as a provider without granted read access
    // would.
    shadowOf(app.getContentResolver()).registerInputStreamSupplier(denied, () -> {
      throw new SecurityException("no read permission");
    });
    startImport(new Intent(Intent.ACTION_SEND)
        .setType("application/octet-stream").putExtra(Intent.EXTRA_STREAM, denied));
    assertArrayEquals(new String[0], dir.list());
    // The missing file and the denied URI each log one failure with its exception.
    assertEquals(2, ShadowLog.getLogsForTag("KeePassGOImport").stream()
        .filter(log -> log.msg.startsWith("failed to queue") && log.throwable != null).count());

    // A readable file URI is queued with its bytes and the file's name.
    startImport(new Intent(Intent.ACTION_VIEW)
        .setDataAndType(Uri.fromFile(shared), "application/octet-stream"));
    assertArrayEquals(new byte[]{7, 8},
        Files.readAllBytes(new File(dir, "pending-shared-vault.kdbx").toPath()));
    assertEquals("Personal.kdbx",
        Files.readString(new File(dir, "pending-shared-vault-name.txt").toPath()));
  }
}
