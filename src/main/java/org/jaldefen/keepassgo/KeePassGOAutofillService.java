package org.jaldefen.keepassgo;

import android.app.assist.AssistStructure;
import android.os.CancellationSignal;
import android.service.autofill.AutofillService;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveRequest;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillValue;
import android.widget.RemoteViews;

import java.util.List;

public final class KeePassGOAutofillService extends AutofillService {
  private static final String TAG = "KeePassGOAutofill";
  private static final String APP_SCHEME = "androidapp://";

  @Override
  public void onConnected() {
    super.onConnected();
    Log.i(TAG, "service connected");
  }

  @Override
  public void onDisconnected() {
    Log.i(TAG, "service disconnected");
    super.onDisconnected();
  }

  /**
   * Each path ends in one callback call: onSuccess(null) when there is nothing to offer, a
   * one-dataset response on a match, or onFailure with the message of any exception.
   */
  @Override
  public void onFillRequest(
      final FillRequest request,
      final CancellationSignal cancellationSignal,
      final FillCallback callback
  ) {
    try {
      Log.i(TAG, "fill request flags=" + request.getFlags());
      final List<FillContext> contexts = request.getFillContexts();
      if (contexts.isEmpty()) {
        Log.i(TAG, "fill request had no contexts");
        callback.onSuccess(null);
        return;
      }

      // The framework lists the contexts of a session's requests in order, so the last one is the
      // screen now being filled.
      final AssistStructure structure = contexts.get(contexts.size() - 1).getStructure();
      final ParsedFields parsed = new ParsedFields();
      final ParsedTarget target = parseWindow(structure, parsed);
      Log.i(TAG, "parsed target=" + target.matchTarget +
          " package=" + target.packageName +
          " usernameId=" + parsed.usernameId +
          " passwordId=" + parsed.passwordId);

      // A form with a username field but no password field gets no response.
      if (parsed.passwordId == null) {
        Log.i(TAG, "no password field found");
        callback.onSuccess(null);
        return;
      }

      // An empty matchTarget, with neither a web domain nor a package, makes findBestMatch return
      // null.
      final AutofillCacheStore.Entry entry = AutofillCacheStore.findBestMatch(this, target.matchTarget);
      if (entry == null) {
        Log.i(TAG, "no autofill cache match");
        callback.onSuccess(null);
        return;
      }
      Log.i(TAG, "matched entry title=" + entry.title +
          " user=" + entry.username +
          " host=" + entry.host);

      final RemoteViews presentation = new RemoteViews(
          getPackageName(),
          android.R.layout.simple_list_item_1
      );
      // The visible label shows title and username only; the password goes into the dataset
      // values.
      presentation.setTextViewText(android.R.id.text1, entry.title + " (" + entry.username + ")");

      final Dataset.Builder datasetBuilder = new Dataset.Builder(presentation);
      // The username value is set only when a username field was found; the password field is
      // always filled.
      if (parsed.usernameId != null) {
        datasetBuilder.setValue(parsed.usernameId, AutofillValue.forText(entry.username));
      }
      datasetBuilder.setValue(parsed.passwordId, AutofillValue.forText(entry.password));

      final FillResponse response = new FillResponse.Builder()
          .addDataset(datasetBuilder.build())
          .build();
      Log.i(TAG, "returning dataset");
      callback.onSuccess(response);
    } catch (Exception err) {
      Log.e(TAG, "fill request failed", err);
      callback.onFailure(err.getMessage());
    }
  }

  /**
   * Reports success so the framework can complete the save flow; the request contents are not
   * read.
   */
  @Override
  public void onSaveRequest(final SaveRequest request, final SaveCallback callback) {
    Log.i(TAG, "save request");
    callback.onSuccess();
  }

  private static ParsedTarget parseWindow(
      final AssistStructure structure,
      final ParsedFields parsed
  ) {
    String matchTarget = "";
    for (int index = 0; index < structure.getWindowNodeCount(); index++) {
      final AssistStructure.WindowNode windowNode = structure.getWindowNodeAt(index);
      final String nodeTarget = parseNode(windowNode.getRootViewNode(), parsed);
      if (!nodeTarget.isEmpty()) {
        matchTarget = nodeTarget;
      }
    }

    final String packageName = structure.getActivityComponent() == null
        ? ""
        : structure.getActivityComponent().getPackageName();
    if (!matchTarget.isEmpty()) {
      return new ParsedTarget(matchTarget, packageName);
    }
    if (packageName != null && !packageName.isEmpty()) {
      return new ParsedTarget(APP_SCHEME + packageName, packageName);
    }
    return new ParsedTarget("", "");
  }

  /**
   * Depth-first, pre-order walk. A descendant's domain overrides the node's own, and the last
   * child with a domain wins. The field ids are set only while still null, so the first qualifying
   * field in traversal order is kept. A node taken as a password field is never also taken as the
   * username.
   */
  private static String parseNode(
      final AssistStructure.ViewNode node,
      final ParsedFields parsed
  ) {
    String matchTarget = "";
    if (node.getWebDomain() != null) {
      matchTarget = node.getWebDomain();
    }

    final AutofillId autofillId = node.getAutofillId();
    if (autofillId != null) {
      if (parsed.passwordId == null && isPasswordNode(node)) {
        parsed.passwordId = autofillId;
      } else if (parsed.usernameId == null && isUsernameNode(node)) {
        parsed.usernameId = autofillId;
      }
    }

    for (int index = 0; index < node.getChildCount(); index++) {
      final String childTarget = parseNode(node.getChildAt(index), parsed);
      if (!childTarget.isEmpty()) {
        matchTarget = childTarget;
      }
    }
    return matchTarget;
  }

  private static boolean isPasswordNode(final AssistStructure.ViewNode node) {
    // Input-type variations are checked first; name heuristics apply only when the type does not
    // mark a password, and only to text fields, so a label naming the password claims nothing.
    final int inputTypeVariation = node.getInputType() & InputType.TYPE_MASK_VARIATION;
    if (inputTypeVariation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
        inputTypeVariation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
        inputTypeVariation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) {
      return true;
    }
    return node.getAutofillType() == View.AUTOFILL_TYPE_TEXT && nodeMatches(node, "password");
  }

  /**
   * Rejects non-text fields and anything isPasswordNode accepts, so a field whose type marks a
   * password is never chosen as the username. Then the tokens are matched as substrings, so an id
   * such as "email_input" qualifies.
   */
  private static boolean isUsernameNode(final AssistStructure.ViewNode node) {
    if (node.getAutofillType() != View.AUTOFILL_TYPE_TEXT) {
      return false;
    }
    if (isPasswordNode(node)) {
      return false;
    }
    return nodeMatches(node, "username") ||
        nodeMatches(node, "email") ||
        nodeMatches(node, "login") ||
        nodeMatches(node, "user");
  }

  /**
   * Case-insensitive substring test over the autofill hints first, then the hint text, resource id
   * entry, current text and content description; the first hit returns true.
   */
  private static boolean nodeMatches(final AssistStructure.ViewNode node, final String token) {
    final String needle = token.toLowerCase();
    final String[] autofillHints = node.getAutofillHints();
    if (autofillHints != null) {
      for (final String hint : autofillHints) {
        if (hint != null && hint.toLowerCase().contains(needle)) {
          return true;
        }
      }
    }
    return containsLower(node.getHint(), needle) ||
        containsLower(node.getIdEntry(), needle) ||
        containsLower(node.getText(), needle) ||
        containsLower(node.getContentDescription(), needle);
  }

  private static boolean containsLower(final CharSequence value, final String needle) {
    return value != null && value.toString().toLowerCase().contains(needle);
  }

  /**
   * Mutable accumulator shared by the recursive parseNode calls; null means no such field has been
   * seen yet.
   */
  private static final class ParsedFields {
    AutofillId usernameId;
    AutofillId passwordId;
  }

  private static final class ParsedTarget {
    final String matchTarget;
    final String packageName;

    ParsedTarget(final String matchTarget, final String packageName) {
      this.matchTarget = matchTarget;
      this.packageName = packageName;
    }
  }
}
