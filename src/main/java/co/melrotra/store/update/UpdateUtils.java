/*
 * Stateless static helpers for update checks: version ordering, case-insensitive set and hash
 * comparison, and installer classification. toHex produces lowercase hex, the form matchesSha256
 * accepts.
 */
package co.melrotra.store.update;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public abstract class UpdateUtils {
  public enum InstallSource {
    PLAY,
    DIRECT,
    NONE
  }

  public static boolean isAfter(long candidateVersion, long currentVersion) {
    return candidateVersion > currentVersion;
  }

  public static boolean sameElements(Collection<String> left, Collection<String> right) {
    // Null or empty input gives false, so two empty lists never match; duplicates collapse, so
    // ["AB ", "cd"] equals ["ab", "CD", "cd"].
    if (left == null || right == null || left.isEmpty() || right.isEmpty()) return false;
    var leftSet = normalizeSet(left);
    var rightSet = normalizeSet(right);
    return leftSet.equals(rightSet);
  }

  public static boolean matchesSha256(String actual, String expected) {
    if (actual == null || expected == null) return false;
    var normalizedActual = actual.trim().toLowerCase(Locale.ROOT);
    var normalizedExpected = expected.trim().toLowerCase(Locale.ROOT);
    // Only the actual value must be exactly 64 hex characters; equality then forces the expected
    // value into the same form.
    return normalizedActual.length() == 64
      && normalizedActual.matches("[0-9a-f]{64}")
      && normalizedActual.equals(normalizedExpected);
  }

  public static InstallSource installSource(String installerPackage, boolean hasUnknownSourcesPermission) {
    // Any installer other than the Play Store package, including null, falls through to the
    // permission check.
    if ("com.android.vending".equals(installerPackage)) return InstallSource.PLAY;
    if (hasUnknownSourcesPermission) return InstallSource.DIRECT;
    return InstallSource.NONE;
  }

  public static String toHex(byte[] bytes) {
    var out = new StringBuilder(bytes.length * 2);
    // %02x prints a byte as unsigned, so (byte) -1 gives "ff" and 10 gives "0a".
    for (byte item : bytes) out.append(String.format(Locale.ROOT, "%02x", item));
    return out.toString();
  }

  private static Set<String> normalizeSet(Collection<String> values) {
    var normalized = new HashSet<String>();
    for (var value : values) {
      // Null entries are skipped rather than compared.
      if (value != null) normalized.add(value.trim().toLowerCase(Locale.ROOT));
    }
    return normalized;
  }
}
