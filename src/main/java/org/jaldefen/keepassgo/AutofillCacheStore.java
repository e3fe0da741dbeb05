/*
 * Picks one stored login for a page or app target from a JSON cache file. findBestMatch finds the
 * first existing cache file under the app's files or data directory and parses its "entries" array
 * into Entry objects. It reduces the target to a host and path, then splits entries into those
 * with a target on the same host and those on a dot-separated parent host. Same-host entries are
 * tried first. Within a group, chooseEntry prefers a unique exact host-plus-path match, then a
 * unique longest path prefix, and gives null on any tie. The file is read again on every call and
 * nothing is kept in memory.
 */
package org.jaldefen.keepassgo;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class AutofillCacheStore {
  private static final String TAG = "KeePassGOAutofill";

  private AutofillCacheStore() {
  }

  static Entry findBestMatch(final Context context, final String targetValue) {
    final File cacheFile = findCacheFile(context);
    if (cacheFile == null) {
      Log.i(TAG, "autofill cache file not found");
      return null;
    }

    final List<Entry> entries;
    try {
      entries = readEntries(cacheFile);
    } catch (IOException err) {
      Log.e(TAG, "failed to read autofill cache", err);
      return null;
    }

    if (entries.isEmpty()) {
      return null;
    }

    final NormalizedTarget target = normalizeURL(targetValue);
    // A null or blank target normalizes to an empty host, and that can match nothing.
    if (target.host.isEmpty()) {
      return null;
    }

    final List<Entry> exactHostMatches = new ArrayList<>();
    final List<Entry> parentHostMatches = new ArrayList<>();

    // Each entry lands in at most one list, because continue keeps same-host entries out of the
    // parent list.
    for (final Entry entry : entries) {
      if (entryMatchesHost(entry, target.host)) {
        exactHostMatches.add(entry);
        continue;
      }
      if (entryMatchesParentHost(entry, target.host)) {
        parentHostMatches.add(entry);
      }
    }

    final Entry bestExactMatch = chooseEntry(target, exactHostMatches);
    if (bestExactMatch != null) {
      return bestExactMatch;
    }
    return chooseEntry(target, parentHostMatches);
  }

  /**
   * Candidates are checked in list order and the first regular file wins, so a cache under
   * files/keepassgo shadows the other locations.
   */
  private static File findCacheFile(final Context context) {
    final List<File> candidates = new ArrayList<>();
    final File filesDir = context.getFilesDir();
    if (filesDir != null) {
      candidates.add(new File(filesDir, "keepassgo/autofill-cache.json"));
      candidates.add(new File(filesDir, ".config/keepassgo/autofill-cache.json"));
      candidates.add(new File(filesDir, "config/keepassgo/autofill-cache.json"));
    }

    final File dataDir = context.getDataDir();
    if (dataDir != null) {
      candidates.add(new File(dataDir, "files/keepassgo/autofill-cache.json"));
      candidates.add(new File(dataDir, "files/.config/keepassgo/autofill-cache.json"));
      candidates.add(new File(dataDir, "files/config/keepassgo/autofill-cache.json"));
    }

    for (final File candidate : candidates) {
      if (candidate.isFile()) {
        Log.i(TAG, "using autofill cache " + candidate.getAbsolutePath());
        return candidate;
      }
    }
    Log.i(TAG, "no autofill cache file in " + candidates);
    return null;
  }

  /**
   * Expects a top-level object; keys other than "entries" are skipped, so a file without that key
   * gives an empty list. An IOException propagates to findBestMatch, which logs it and returns
   * null.
   */
  private static List<Entry> readEntries(final File cacheFile)
      throws IOException {
    final List<Entry> entries = new ArrayList<>();
    try (JsonReader reader = new JsonReader(new InputStreamReader(
        new FileInputStream(cacheFile),
        StandardCharsets.UTF_8
    ))) {
      reader.beginObject();
      while (reader.hasNext()) {
        final String name = reader.nextName();
        if ("entries".equals(name)) {
          reader.beginArray();
          while (reader.hasNext()) {
            entries.add(readEntry(reader));
          }
          reader.endArray();
        } else {
          reader.skipValue();
        }
      }
      reader.endObject();
    }
    return entries;
  }

  /**
   * Every field starts as "", so absent keys never give null. Only host is normalized here; url
   * and targets stay raw until entryTargets normalizes them. Unknown keys are skipped. A repeated
   * scalar key keeps its last value, while repeated "targets" arrays add to the same list.
   */
  private static Entry readEntry(final JsonReader reader)
      throws IOException {
    String title = "";
    String username = "";
    String password = "";
    String host = "";
    String url = "";
    final List<String> targets = new ArrayList<>();

    reader.beginObject();
    while (reader.hasNext()) {
      switch (reader.nextName()) {
      case "title":
        title = nextString(reader);
        break;
      case "username":
        username = nextString(reader);
        break;
      case "password":
        password = nextString(reader);
        break;
      case "url":
        url = nextString(reader);
        break;
      case "host":
        host = normalizeHost(nextString(reader));
        break;
      case "targets":
        reader.beginArray();
        while (reader.hasNext()) {
          targets.add(nextString(reader));
        }
        reader.endArray();
        break;
      default:
        reader.skipValue();
        break;
      }
    }
    reader.endObject();

    return new Entry(title, username, password, host, url, targets);
  }

  /**
   * JSON null becomes "", so later string operations never meet null.
   */
  private static String nextString(final JsonReader reader)
      throws IOException {
    if (reader.peek() == JsonToken.NULL) {
      reader.nextNull();
      return "";
    }
    return reader.nextString();
  }

  private static String normalizeHost(final String value) {
    return normalizeURL(value).host;
  }

  /**
   * Lowercases, drops any scheme, then cuts at the first slash and colon to get a
   * fallback host. "example.com/login/" yields host "example.com", path "/login", url
   * "example.com/login".
   */
  private static NormalizedTarget normalizeURL(final String value) {
    // All parts empty; callers treat an empty host as no match.
    if (value == null) {
      return new NormalizedTarget("", "", "");
    }

    String normalized = value.trim().toLowerCase(Locale.US);
    // Strips a leading scheme only; the (?s) flag lets the check pass even if the value has line
    // breaks after the scheme.
    if (normalized.matches("(?s)[a-z][a-z0-9+.-]*://.*")) {
      normalized = normalized.substring(normalized.indexOf("://") + "://".length());
    }

    final int slash = normalized.indexOf('/');
    if (slash >= 0) {
      normalized = normalized.substring(0, slash);
    }
    // Cutting at the first colon drops a port, e.g. "example.com:8443" gives "example.com".
    final int colon = normalized.indexOf(':');
    if (colon >= 0) {
      normalized = normalized.substring(0, colon);
    }

    final String host = normalized;
    String path = "/";
    final String uriValue = value.trim();
    final String parsePart = value.contains("://") ? uriValue : "https://" + uriValue;
    try {
      final URI uri = URI.create(parsePart);
      // getHost is null when the authority is not a valid hostname, for example one with an
      // underscore, so the hand-cut host is used instead.
      final String uriHost = uri.getHost() == null ? host : uri.getHost().toLowerCase(Locale.US);
      path = cleanPath(uri.getPath());
      return new NormalizedTarget(uriHost, path, uriHost + path);
    } catch (IllegalArgumentException ignored) {
      // Unparseable URI: fall back to the manually extracted host and root path.
      return new NormalizedTarget(host, path, host + path);
    }
  }

  /**
   * Null, blank or "/" give "/". Otherwise trailing slashes are removed and a leading slash is
   * ensured, e.g. "/a/b//" gives "/a/b" and "a" gives "/a".
   */
  private static String cleanPath(final String rawPath) {
    if (rawPath == null || rawPath.trim().isEmpty() || "/".equals(rawPath.trim())) {
      return "/";
    }
    String path = rawPath.trim();
    while (path.endsWith("/") && path.length() > 1) {
      path = path.substring(0, path.length() - 1);
    }
    if (!path.startsWith("/")) {
      path = "/" + path;
    }
    return path;
  }

  /**
   * A single host match is returned without looking at paths. With several, an exact
   * host-plus-path match beats a prefix match, and any tie at the deciding level gives null.
   * Example: for page path "/login/step2", a target "/login" (length 6) beats "/log" (length 4).
   * Matching uses plain startsWith, so "/log" counts as a prefix.
   */
  private static Entry chooseEntry(
      final NormalizedTarget target,
      final List<Entry> hostMatches
  ) {
    if (hostMatches.isEmpty()) {
      return null;
    }
    if (hostMatches.size() == 1) {
      return hostMatches.get(0);
    }

    final List<Entry> exactTargetMatches = new ArrayList<>();
    final List<Entry> prefixTargetMatches = new ArrayList<>();
    // -1 means no prefix match yet; only positive lengths are recorded below.
    int bestPrefixLength = -1;

    for (final Entry entry : hostMatches) {
      final MatchQuality quality = bestTargetMatch(entry, target);
      if (quality.exact) {
        exactTargetMatches.add(entry);
      } else if (quality.prefixLength > 0) {
        if (quality.prefixLength > bestPrefixLength) {
          bestPrefixLength = quality.prefixLength;
          prefixTargetMatches.clear();
          prefixTargetMatches.add(entry);
        } else if (quality.prefixLength == bestPrefixLength) {
          prefixTargetMatches.add(entry);
        }
      }
    }

    if (exactTargetMatches.size() == 1) {
      return exactTargetMatches.get(0);
    }
    // Several exact matches are treated as ambiguous; prefix matches are not consulted in that
    // case.
    if (exactTargetMatches.size() > 1) {
      return null;
    }
    if (!prefixTargetMatches.isEmpty()) {
      return prefixTargetMatches.size() == 1 ? prefixTargetMatches.get(0) : null;
    }
    return null;
  }

  /**
   * Compares against the normalized hosts of the entry's targets; the stored host field takes no
   * part in matching.
   */
  private static boolean entryMatchesHost(final Entry entry, final String host) {
    for (final NormalizedTarget target : entryTargets(entry)) {
      if (target.host.equals(host)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The dot boundary means target host "example.com" matches "a.example.com" but not
   * "badexample.com".
   */
  private static boolean entryMatchesParentHost(final Entry entry, final String host) {
    for (final NormalizedTarget target : entryTargets(entry)) {
      if (!target.host.isEmpty() && host.endsWith("." + target.host)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Uses the url as the only target when targets is empty, and drops targets that normalize to an
   * empty host. The list is rebuilt on every call.
   */
  private static List<NormalizedTarget> entryTargets(final Entry entry) {
    final List<String> rawTargets = entry.targets.isEmpty() ? Collections.singletonList(entry.url) : entry.targets;
    final List<NormalizedTarget> targets = new ArrayList<>();
    for (final String rawTarget : rawTargets) {
      final NormalizedTarget normalized = normalizeURL(rawTarget);
      if (!normalized.host.isEmpty()) {
        targets.add(normalized);
      }
    }
    return targets;
  }

  /**
   * Returns exact as soon as any target's host-plus-path equals the page's. Otherwise it reports
   * the longest non-root target path that is a string prefix of the page path, or -1. A root-path
   * target never counts as a prefix, so it can only win by exact match or as the sole host match.
   */
  private static MatchQuality bestTargetMatch(
      final Entry entry,
      final NormalizedTarget target
  ) {
    int bestPrefixLength = -1;
    for (final NormalizedTarget entryTarget : entryTargets(entry)) {
      if (entryTarget.url.equals(target.url)) {
        return new MatchQuality(true, 0);
      }
      if (!"/".equals(entryTarget.path) && target.path.startsWith(entryTarget.path)) {
        bestPrefixLength = Math.max(bestPrefixLength, entryTarget.path.length());
      }
    }
    return new MatchQuality(false, bestPrefixLength);
  }

  /**
   * targets is copied in the constructor, so later changes to the caller's list do not affect the
   * entry.
   */
  static final class Entry {
    final String title;
    final String username;
    final String password;
    final String host;
    final String url;
    final List<String> targets;

    Entry(
        final String title,
        final String username,
        final String password,
        final String host,
        final String url,
        final List<String> targets
    ) {
      this.title = title;
      this.username = username;
      this.password = password;
      this.host = host;
      this.url = url;
      this.targets = new ArrayList<>(targets);
    }
  }

  private static final class NormalizedTarget {
    final String host;
    final String path;
    final String url;

    NormalizedTarget(final String host, final String path, final String url) {
      this.host = host;
      this.path = path;
      this.url = url;
    }
  }

  /**
   * An exact match carries prefixLength 0; a non-exact match carries -1 when no prefix matched.
   */
  private static final class MatchQuality {
    final boolean exact;
    final int prefixLength;

    MatchQuality(final boolean exact, final int prefixLength) {
      this.exact = exact;
      this.prefixLength = prefixLength;
    }
  }
}
