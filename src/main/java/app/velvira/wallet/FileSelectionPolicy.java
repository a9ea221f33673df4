package app.velvira.wallet;

import java.util.Locale;

final class FileSelectionPolicy {
  private FileSelectionPolicy() {}

  static String mime(
      String[] accepts,
      boolean capture
  ) {
    if (!capture || accepts == null || accepts.length == 0) return null;
    boolean image = false;
    boolean json = false;
    for (String accept : accepts) {
      if (accept == null) return null;
      for (String token : accept.split(",", -1)) {
        token = token.trim().toLowerCase(Locale.ROOT);
        if (token.isEmpty()) continue;
        if ("image/*".equals(token)) image = true;
        else if (".json".equals(token) || "application/json".equals(token)) {
          json = true;
        } else return null;
      }
    }
    // Both false means only empty tokens were seen; both true is a mixed list. Either way no
    // single type applies.
    if (image == json) return null;
    return json ? "application/json" : "image/*";
  }
}
