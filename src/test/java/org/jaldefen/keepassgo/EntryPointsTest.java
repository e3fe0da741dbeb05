/*
 * These tests start each entry point the way the platform does: every helper resolves the
 * component from the app's manifest by intent or service interface, loads the declared class by
 * reflection and runs it under Robolectric. The fill helper shows a view tree on an activity,
 * captures it as an autofill AssistStructure and hands it to the resolved service, with binder
 * stubs recording whatever the service replies. The autofill cache is a JSON file written under
 * the app's files directory before the service is asked. Vault import is fed by a stub content
 * provider that supplies only a display name. The static helpers are shared with RulesTest.
 */
package org.jaldefen.keepassgo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.assist.AssistStructure;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ICancellationSignal;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.service.autofill.AutofillService;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.IFillCallback;
import android.service.autofill.ISaveCallback;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveRequest;
import android.text.InputType;
import android.view.View;
import android.view.ViewStructure;
import android.view.autofill.AutofillValue;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts each entry point as Android does: resolved from the manifest, then run. */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
  /**
   * Path relative to the app's files directory; write() resolves it there, and RulesTest writes
   * the same path.
   */
  static final String CACHE = "keepassgo/autofill-cache.json";

  @Test
  public void fillsLoginFormFromCache() throws Exception {
    final Activity login = Robolectric.buildActivity(Activity.class).setup().get();
    final EditText user = field(login, "Username", InputType.TYPE_CLASS_TEXT);
    final EditText pass = field(login, "Password",
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    final TextView label = new TextView(login);
    label.setText("Forgot your password?");
    // The first entry's URL does not match the page's web domain, so the expected credentials come
    // from the second entry, not from list order.
    write(CACHE, "{\"entries\":["
        + "{\"title\":\"Other\",\"username\":\"bob\",\"password\":\"b\",\"url\":\"https://other.org\"},"
        + "{\"title\":\"Example\",\"username\":\"alice\",\"password\":\"s3cret\","
        + "\"url\":\"https://accounts.example.com/login\"}]}");

    // The label TextView is on the page too, but the expected dataset holds only the two edit
    // fields.
    final Object response = fill(login, page(login, "accounts.example.com", label, user, pass));
    // filled() gives field ids first and then values in the same order, so this states that the
    // username goes to the user field and the password to the pass field.
    assertEquals(List.of(user.getAutofillId(), pass.getAutofillId(), "alice", "s3cret"),
        filled(response));
    final Dataset dataset = ((FillResponse) response).getDatasets().get(0);
    // The presentation is inflated against the activity with no parent view, so the test can read
    // the text the picker would show: title, then username in brackets.
    final View row = dataset.getFieldPresentation(0).apply(login, null);
    assertEquals("Example (alice)",
        ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
  }

  @Test
  public void acknowledgesSaveAndStoresNothing() throws Exception {
    // One-element array so the anonymous stub can record the call from inside the captured scope.
    final boolean[] acknowledged = new boolean[1];
    final ISaveCallback binder = new ISaveCallback.Stub() {
      @Override public void onSuccess(android.content.IntentSender sender) {
        acknowledged[0] = true;
      }

      @Override public void onFailure(CharSequence message) {
      }
    };
    // SaveCallback has no public constructor that takes the binder, so it is reached by
    // reflection.
    final java.lang.reflect.Constructor<SaveCallback> callback =
        SaveCallback.class.getDeclaredConstructor(ISaveCallback.class);
    callback.setAccessible(true);
    final File files = RuntimeEnvironment.getApplication().getFilesDir();
    // A snapshot of the top-level names in the files directory, compared after the save to show no
    // file was added there.
    final String[] before = files.list();

    // A save request with no fill contexts is enough to check that the service answers with
    // success.
    service().onSaveRequest(
        new SaveRequest(new ArrayList<>(), null, null), callback.newInstance(binder));
    assertTrue(acknowledged[0]);
    assertArrayEquals(before, files.list());
  }

  @Test
  public void queuesSharedVaultAndStartsMainActivity() throws Exception {
    final Application app = RuntimeEnvironment.getApplication();
    // The provider answers the display-name query with "Team.kdbx", while the bytes for the same
    // URI come from the stream registered on the shadow resolver, because the provider serves no
    // files itself.
    Robolectric.setupContentProvider(NamedProvider.class, "org.jaldefen.test");
    final Uri uri = Uri.parse("content://org.jaldefen.test/doc/42");
    shadowOf(app.getContentResolver())
        .registerInputStream(uri, new ByteArrayInputStream(new byte[]{1, 2, 3}));

    final Activity activity = startImport(new Intent(Intent.ACTION_SEND)
        .setType("application/octet-stream").putExtra(Intent.EXTRA_STREAM, uri));

    // The import is expected to queue the vault bytes and its display name as two files under
    // files/keepassgo and then finish.
    final File dir = new File(app.getFilesDir(), "keepassgo");
    assertArrayEquals(new byte[]{1, 2, 3},
        Files.readAllBytes(new File(dir, "pending-shared-vault.kdbx").toPath()));
    assertEquals("Team.kdbx",
        Files.readString(new File(dir, "pending-shared-vault-name.txt").toPath()));
    assertTrue(activity.isFinishing());
  }

  /** Resolves the import activity for the intent from the manifest, starts it and checks that
   * it handed on to the main activity, which the manifest declares too. */
  static Activity startImport(final Intent intent) throws Exception {
    final Application app = RuntimeEnvironment.getApplication();
    // The lookup uses a copy limited to this app's package so only its own manifest can answer,
    // while the intent as given is the one delivered to the activity.
    final ResolveInfo info = app.getPackageManager().resolveActivity(
        new Intent(intent).setPackage(app.getPackageName()), 0);
    // Only create() is run, so the import and the hand-on to the main activity must happen in
    // onCreate.
    final Activity activity = Robolectric.buildActivity(
        Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).create().get();
    // This takes the next queued started intent; if the activity started nothing, it is null and
    // the next line fails.
    final Intent next = shadowOf(app).getNextStartedActivity();
    assertEquals("org.gioui.GioActivity", next.getComponent().getClassName());
    // The started intent must also resolve through the manifest, not only name the right class.
    assertNotNull(app.getPackageManager().resolveActivity(next, 0));
    return activity;
  }

  /**
   * Finds the autofill service through its service interface inside this package, takes the first
   * match, checks that it is protected by the bind permission the system needs, and builds a new
   * created instance on each call.
   */
  static AutofillService service() throws Exception {
    final Application app = RuntimeEnvironment.getApplication();
    final List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
        new Intent(AutofillService.SERVICE_INTERFACE).setPackage(app.getPackageName()), 0);
    final ServiceInfo info = found.get(0).serviceInfo;
    assertEquals(android.Manifest.permission.BIND_AUTOFILL_SERVICE, info.permission);
    return Robolectric.buildService(
        Class.forName(info.name).asSubclass(AutofillService.class)).create().get();
  }

  /** Shows the content on the activity and asks the autofill service to fill that screen, as
   * the framework does; gives the FillResponse (null for none), or the failure message. */
  static Object fill(final Activity activity, final View content) throws Exception {
    activity.setContentView(content);
    // Running the queued main-looper work after setContentView lets the new hierarchy attach
    // before it is captured.
    shadowOf(Looper.getMainLooper()).idle();
    // The true flag captures the structure for autofill rather than for assist.
    final AssistStructure structure = new AssistStructure(activity, true, 0);
    // Gives the captured structure the activity's component, as a platform capture would carry.
    structure.setActivityComponent(activity.getComponentName());
    // Stays "no answer" if the service never calls back, which sets silence apart from a null
    // response.
    final Object[] answer = {"no answer"};
    final IFillCallback binder = new IFillCallback.Stub() {
      @Override public void onCancellable(ICancellationSignal signal) {
      }

      // A null response here means the service found nothing to offer.
      @Override public void onSuccess(FillResponse response) {
        answer[0] = response;
      }

      @Override public void onFailure(int requestId, CharSequence message) {
        answer[0] = "failed: " + message;
      }
    };
    // Request id 1 is used for the request, its single context and the callback alike; the focused
    // id is the content view's autofill id.
    final FillRequest request = new FillRequest(1,
        List.of(new FillContext(1, structure, content.getAutofillId())),
        Collections.emptyList(), null, 0, null, null);
    service().onFillRequest(request, new CancellationSignal(), new FillCallback(binder, 1));
    // The answer is read as soon as onFillRequest returns, so only a reply given during the call
    // is seen.
    return answer[0];
  }

  static EditText field(final Activity activity, final String hint, final int inputType) {
    final EditText field = new EditText(activity);
    field.setHint(hint);
    field.setInputType(inputType);
    return field;
  }

  /** A page holding the views that reports the web domain (none if null). */
  static View page(final Activity activity, final String domain, final View... views) {
    // Overrides the structure hook so the container reports a web domain, as web content would.
    final LinearLayout page = new LinearLayout(activity) {
      @Override
      public void onProvideAutofillStructure(final ViewStructure structure, final int flags) {
        super.onProvideAutofillStructure(structure, flags);
        if (domain != null) {
          structure.setWebDomain(domain);
        }
      }
    };
    // Marks the container as important for autofill in its own right, so the web domain it sets is
    // part of the captured structure.
    page.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    for (final View view : views) {
      page.addView(view);
    }
    return page;
  }

  /** The dataset's field ids and text values, in order. */
  static List<Object> filled(final Object response) {
    // Expects a FillResponse holding at least one dataset and looks only at the first.
    final Dataset dataset = ((FillResponse) response).getDatasets().get(0);
    // Example: for a username and a password field this gives [userId, passId, "alice", "s3cret"].
    final List<Object> result = new ArrayList<>(dataset.getFieldIds());
    for (final AutofillValue value : dataset.getFieldValues()) {
      result.add(value.getTextValue().toString());
    }
    return result;
  }

  static void write(final String path, final String text) throws Exception {
    final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), path);
    // Creates nested parents such as keepassgo or .config/keepassgo; any file already at the path
    // is overwritten.
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), text);
  }

  /** A document provider that names every file it serves "Team.kdbx". */
  public static final class NamedProvider extends ContentProvider {
    @Override public boolean onCreate() {
      return true;
    }

    @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args,
        String order) {
      // A single DISPLAY_NAME row is returned whatever URI, columns or selection are asked for.
      final MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
      cursor.addRow(new Object[]{"Team.kdbx"});
      return cursor;
    }

    @Override public String getType(Uri uri) {
      return null;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }
}
