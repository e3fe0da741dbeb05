/*
 * Receives a shared or opened vault file and copies it into the app's files directory as a pending
 * import, along with a display name. It then starts the main activity and closes itself. onCreate
 * runs these steps in order, so the pending file is written before the main activity starts. A
 * failure to read or write is logged, and the main activity still launches.
 */
package org.jaldefen.keepassgo;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class SharedVaultImportActivity extends Activity {
  private static final String TAG = "KeePassGOImport";
  private static final String DEFAULT_NAME = "shared-vault.kdbx";

  /**
   * The copy runs on the main thread inside onCreate, so a large file delays the launch.
   */
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    handleIntent(getIntent());
    launchMainActivity();
    finish();
  }

  private void handleIntent(final Intent intent) {
    final Uri uri = resolveSharedUri(intent);
    if (uri == null) {
      Log.i(TAG, "no shared vault URI on intent");
      return;
    }

    // SecurityException is caught because the content resolver can refuse access to a URI the
    // sender did not grant.
    try {
      persistPendingImport(uri);
      Log.i(TAG, "queued shared vault import from " + uri);
    } catch (IOException | SecurityException err) {
      Log.e(TAG, "failed to queue shared vault import", err);
    }
  }

  /**
   * SEND carries the file in EXTRA_STREAM and VIEW carries it in the data URI; any other action,
   * or a null intent, gives null.
   */
  private Uri resolveSharedUri(final Intent intent) {
    if (intent == null) {
      return null;
    }
    final String action = intent.getAction();
    if (Intent.ACTION_SEND.equals(action)) {
      return intent.getParcelableExtra(Intent.EXTRA_STREAM);
    }
    if (Intent.ACTION_VIEW.equals(action)) {
      return intent.getData();
    }
    return null;
  }

  /**
   * Order: make the directory, copy into the part file, rename it over the pending vault, then
   * write the name file.
   */
  private void persistPendingImport(final Uri uri) throws IOException {
    final File configDir = new File(getFilesDir(), "keepassgo");
    if (!configDir.exists() && !configDir.mkdirs()) {
      throw new IOException("failed to create " + configDir.getAbsolutePath());
    }

    final File pendingFile = new File(configDir, "pending-shared-vault.kdbx");
    // The copy goes to a part file first, so a failed copy leaves the pending vault as it was.
    final File partFile = new File(configDir, "pending-shared-vault.kdbx.part");
    try (InputStream input = getContentResolver().openInputStream(uri)) {
      if (input == null) {
        throw new IOException("failed to open shared vault stream");
      }
      // false truncates, so a part file left over from an earlier failed copy is overwritten, not
      // appended to.
      try (FileOutputStream output = new FileOutputStream(partFile, false)) {
        final byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) >= 0) {
          output.write(buffer, 0, read);
        }
      }
    }
    // If the rename fails, the part file is left in place and IOException is thrown before the
    // name file is written.
    if (!partFile.renameTo(pendingFile)) {
      throw new IOException("failed to replace " + pendingFile.getAbsolutePath());
    }

    // The name file is overwritten each time and holds the bare UTF-8 name with no line ending.
    try (FileOutputStream output = new FileOutputStream(
        new File(configDir, "pending-shared-vault-name.txt"),
        false
    )) {
      output.write(resolveDisplayName(uri).getBytes(StandardCharsets.UTF_8));
    }
  }

  /**
   * Tries the provider's display name, then the URI's last path segment, then "shared-vault.kdbx".
   * For example, a URI ending in "/backup.kdbx" whose provider reports no name gives
   * "backup.kdbx".
   */
  private String resolveDisplayName(final Uri uri) {
    final String displayName = queryDisplayName(uri);
    if (!displayName.isEmpty()) {
      return displayName;
    }

    final String last = uri.getLastPathSegment();
    if (last != null && !last.trim().isEmpty()) {
      return last.trim();
    }
    return DEFAULT_NAME;
  }

  /**
   * Returns "" on every failure path: no cursor, no rows, no such column, a null value or a
   * runtime exception from the provider. The finally block closes the cursor in every case.
   */
  private String queryDisplayName(final Uri uri) {
    Cursor cursor = null;
    try {
      cursor = getContentResolver().query(
          uri,
          new String[]{OpenableColumns.DISPLAY_NAME},
          null,
          null,
          null
      );
      if (cursor == null || !cursor.moveToFirst()) {
        return "";
      }

      final int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
      if (index < 0) {
        return "";
      }
      final String name = cursor.getString(index);
      return name == null ? "" : name.trim();
    } catch (RuntimeException err) {
      Log.w(TAG, "failed to query display name", err);
      return "";
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * setClassName(Context, String) takes the package from this context, so the explicit intent
   * targets that class within this app.
   */
  private void launchMainActivity() {
    final Intent launch = new Intent();
    launch.setClassName(this, "org.gioui.GioActivity");
    startActivity(launch);
  }
}
