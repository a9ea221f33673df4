/*
 * Exposes a JavaScript bridge through which the web page reads and writes wallet data in a private
 * SharedPreferences file. Each value there is sealed with AES-GCM under one Android Keystore key
 * and bound to its record name. The same bridge reaches the activity's clipboard, sharing, export,
 * notification and biometric features. Free-form keys accept only JSON arrays under size caps,
 * while wallet records and the multi-wallet collection must pass structural checks on their
 * keystore and scrypt parameters. Collection changes use a compare-and-swap on the decrypted
 * current value, migrate a legacy single wallet record, drop history of removed wallets and turn
 * biometrics off when the active wallet changes.
 */
package app.velvira.wallet;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SecureVault {
  private static final String ALIAS = "velvira-dev-vault-v1";
  private final MainActivity activity;
  private final SharedPreferences records;
  SecureVault(MainActivity activity) {
    this.activity = activity;
    this.records = activity.getSharedPreferences("encrypted-vault-v1", Activity.MODE_PRIVATE);
  }

  private boolean validKey(String key) {
    // Accepts the legacy single record, the collection, three metadata lists, and history keyed by
    // a lowercase 40-hex address, so a history key with uppercase hex is rejected.
    return key != null && (key.equals("wallet") || key.equals("wallets-v2") || metadataKey(key) || key.matches("history:0x[0-9a-f]{40}"));
  }

  private static boolean metadataKey(String key) {
    return "contacts-v2".equals(key) || "tokens-v2".equals(key) || "hidden-assets-v2".equals(key);
  }

  /**
   * Loads the vault key, creating a 256-bit AES-GCM key only when create is true and no records
   * exist yet.
   */
  private SecretKey key(boolean create) throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
    // If the key is gone but records remain, a fresh key could not decrypt them, so this fails
    // instead; reads pass create false and never generate a key.
    if (!create || !records.getAll().isEmpty()) throw new IllegalStateException("vault-key-unavailable");
    KeyGenerator generator = KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES,
        "AndroidKeyStore"
    );
    generator.init(new KeyGenParameterSpec.Builder(
        ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
    )
        .setKeySize(256)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(true)
        .build());
    return generator.generateKey();
  }

  private String decrypt(String key) throws Exception {
    String stored = records.getString(key, null);
    // A missing record decrypts to the empty string, which commitWallets treats as no collection
    // yet and read returns to the page unchanged.
    if (stored == null) return "";
    JSONObject encrypted = new JSONObject(stored);
    byte[] iv = Base64.decode(encrypted.getString("iv"), Base64.NO_WRAP);
    // Encrypt stores the 12-byte IV the keystore generated for GCM, so any other length marks a
    // malformed record.
    if (iv.length != 12) throw new IllegalStateException("invalid-iv");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, iv));
    // The record name is authenticated as associated data, so ciphertext copied under another name
    // fails the tag check in doFinal.
    cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
    return new String(
        cipher.doFinal(Base64.decode(encrypted.getString("ciphertext"), Base64.NO_WRAP)),
        StandardCharsets.UTF_8
    );
  }

  private String encrypt(String key, String value) throws Exception {
    // 2,100,000 chars is the outer cap; write and the validators apply tighter per-key limits
    // before a value reaches here.
    if (!validKey(key) || value == null || value.length() > 2_100_000) {
      throw new IllegalArgumentException("vault-size");
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key(true));
    cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
    byte[] ciphertext = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
    JSONObject encrypted = new JSONObject();
    encrypted.put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP));
    encrypted.put("ciphertext", Base64.encodeToString(ciphertext, Base64.NO_WRAP));
    return encrypted.toString();
  }

  private boolean store(String key, String value) throws Exception {
    // commit rather than apply, so the return value reports whether the write reached disk.
    return records.edit().putString(key, encrypt(key, value)).commit();
  }

  @JavascriptInterface
  public boolean biometricAvailable() {
    return activity.biometricAvailable();
  }

  @JavascriptInterface
  public boolean biometricEnabled() {
    return activity.biometricEnabled();
  }

  @JavascriptInterface
  public void biometricEnable(String address) {
    activity.biometricEnable(address);
  }

  @JavascriptInterface
  public void biometricUnlock() {
    activity.biometricUnlock();
  }

  @JavascriptInterface
  public void biometricDisable() {
    activity.biometricDisable();
  }

  @JavascriptInterface
  public synchronized String read(String key) {
    // Both an invalid name and any decryption failure give the sentinel !error, distinct from the
    // empty string for an absent record.
    if (!validKey(key)) return "!error";
    try {
      return decrypt(key);
    } catch (Exception ignored) {
      return "!error";
    }
  }

  @JavascriptInterface
  public synchronized boolean write(String key, String value) {
    // The page may write only history and metadata lists; wallet and wallets-v2 change only
    // through the wallet methods below.
    if (!validKey(key) || !(key.startsWith("history:") || metadataKey(key))) return false;
    try {
      // Metadata lists may hold up to 100,000 chars and 120 items, history up to 1,000,000 chars
      // and 200 items; a value that is not a JSON array throws and yields false.
      if (value == null || value.length() > (metadataKey(key) ? 100_000 : 1_000_000)) return false;
      JSONArray items = new JSONArray(value);
      if (items.length() > (key.startsWith("history:") ? 200 : 120)) return false;
      return store(key, value);
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Returns the parsed record only when it has version 1, backedUp true, a 40-hex address and a
   * keystore string holding a version 3 scrypt keystore with n 131072, r 8, p 1 and dklen 32;
   * otherwise null.
   */
  private static JSONObject validRecord(String value) {
    if (value == null || value.length() > 100_000) return null;
    try {
      JSONObject record = new JSONObject(value);
      if (record.getInt("version") != 1 || !record.getBoolean("backedUp") ||
          !record.getString("address").matches("0x[0-9a-fA-F]{40}")) return null;
      JSONObject keystore = new JSONObject(record.getString("keystore"));
      // Both crypto and Crypto spellings of the section are accepted.
      JSONObject crypto = keystore.has("crypto") ? keystore.getJSONObject("crypto") :
          keystore.getJSONObject("Crypto");
      JSONObject kdf = crypto.getJSONObject("kdfparams");
      if (keystore.getInt("version") != 3 || !"scrypt".equals(crypto.getString("kdf")) ||
          kdf.getInt("n") != 131072 || kdf.getInt("r") != 8 ||
          kdf.getInt("p") != 1 || kdf.getInt("dklen") != 32) return null;
      return record;
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Checks a version 2 collection of at most 20 entries, each with a valid record, a unique
   * lowercase id equal to both its own and its record's address lowercased, and a non-blank name
   * of at most 60 chars.
   */
  private static JSONObject validCollection(String value) {
    if (value == null || value.length() > 2_100_000) return null;
    try {
      JSONObject collection = new JSONObject(value);
      if (collection.getInt("version") != 2) return null;
      JSONArray items = collection.getJSONArray("items");
      if (items.length() > 20) return null;
      Set<String> ids = new HashSet<>();
      for (int index = 0; index < items.length(); index++) {
        JSONObject entry = items.getJSONObject(index);
        JSONObject record = validRecord(entry.getJSONObject("record").toString());
        String id = entry.getString("id");
        String name = entry.getString("name");
        // Example: id 0xab…, address 0xAB… and record address 0xAb… all lowercase to the id and
        // pass; a second entry with the same id fails ids.add, and a name containing a control
        // character fails the last test.
        if (record == null || !id.matches("0x[0-9a-f]{40}") ||
            !id.equals(entry.getString("address").toLowerCase(Locale.ROOT)) ||
            !id.equals(record.getString("address").toLowerCase(Locale.ROOT)) ||
            !ids.add(id) || name.trim().isEmpty() || name.length() > 60 ||
            name.matches("(?s).*[\\x00-\\x1f\\x7f].*")) return null;
      }
      // An empty collection must have a null active field; otherwise active must name one of the
      // collected ids.
      if (items.length() == 0 ? !collection.isNull("active") :
          !ids.contains(collection.getString("active"))) return null;
      return collection;
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Returns the record of the entry whose id equals active, or null for a null collection, a null
   * active field or no matching entry.
   */
  private static JSONObject activeRecord(JSONObject collection) throws Exception {
    if (collection == null || collection.isNull("active")) return null;
    JSONArray items = collection.getJSONArray("items");
    for (int index = 0; index < items.length(); index++) {
      JSONObject entry = items.getJSONObject(index);
      if (entry.getString("id").equals(collection.getString("active"))) {
        return entry.getJSONObject("record");
      }
    }
    return null;
  }

  @JavascriptInterface
  public synchronized boolean commitWallets(String expected, String collection) {
    if (expected == null || validCollection(collection) == null) return false;
    try {
      String current = decrypt("wallets-v2");
      // Compare-and-swap: the caller passes the plaintext it last read, such as an empty string
      // when no collection exists, and any mismatch means the stored value changed since, so
      // nothing is written.
      if (!current.equals(expected)) return false;
      JSONObject currentVault = current.isEmpty() ? null : validCollection(current);
      if (!current.isEmpty() && currentVault == null) return false;
      // Before the first collection the previous wallet is the legacy single record; afterwards it
      // is the current collection's active record.
      JSONObject oldWallet = currentVault == null ?
          (records.contains("wallet") ? validRecord(decrypt("wallet")) : null) :
          activeRecord(currentVault);
      // A legacy record that exists but fails validation blocks the migration rather than being
      // dropped.
      if (currentVault == null && records.contains("wallet") && oldWallet == null) {
        return false;
      }
      JSONObject newWallet = activeRecord(validCollection(collection));
      // Writing the collection and removing the legacy record in one editor makes the migration
      // land in a single commit.
      SharedPreferences.Editor edit = records.edit()
          .putString("wallets-v2", encrypt("wallets-v2", collection))
          .remove("wallet");
      Set<String> expectedHistory = new HashSet<>();
      JSONArray nextItems = validCollection(collection).getJSONArray("items");
      for (int index = 0; index < nextItems.length(); index++) {
        expectedHistory.add("history:" +
            nextItems.getJSONObject(index).getString("id"));
      }
      // History kept for wallets no longer in the new collection is removed in that same commit.
      for (String key : records.getAll().keySet()) {
        if (key.startsWith("history:") && !expectedHistory.contains(key)) edit.remove(key);
      }
      if (!edit.commit()) return false;
      // Counts as changed when a wallet appears where none was, the active wallet disappears, its
      // address differs ignoring case, or its keystore string differs; any of these turns
      // biometric unlock off after the commit.
      boolean walletChanged = oldWallet == null ? newWallet != null :
          newWallet == null || !oldWallet.getString("address")
              .equalsIgnoreCase(newWallet.getString("address")) ||
          !oldWallet.getString("keystore").equals(newWallet.getString("keystore"));
      if (walletChanged) activity.biometricDisable();
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }
  @JavascriptInterface
  public synchronized boolean createWallet(String wallet) {
    // Creation works only on an empty vault, with neither a collection nor a legacy record.
    if (records.contains("wallets-v2") || records.contains("wallet") ||
        validRecord(wallet) == null) return false;
    try {
      return store("wallet", wallet);
    } catch (Exception ignored) {
      return false;
    }
  }

  @JavascriptInterface
  public synchronized boolean replaceWallet(String wallet) {
    JSONObject next = validRecord(wallet);
    if (records.contains("wallets-v2") || next == null || !records.contains("wallet")) return false;
    try {
      JSONObject current = new JSONObject(decrypt("wallet"));
      // Replacement keeps the same address, compared without case, and applies only to the legacy
      // record before any collection exists.
      return current.getString("address").equalsIgnoreCase(next.getString("address")) &&
          store("wallet", wallet);
    } catch (Exception ignored) {
      return false;
    }
  }

  @JavascriptInterface
  public synchronized boolean deleteWallet() {
    // Deletion is refused once the multi-wallet collection exists.
    if (records.contains("wallets-v2")) return false;
    try {
      // All records are cleared before the key is deleted; the result reports only whether the
      // clear commit succeeded.
      boolean committed = records.edit().clear().commit();
      KeyStore store = KeyStore.getInstance("AndroidKeyStore");
      store.load(null);
      store.deleteEntry(ALIAS);
      activity.biometricDisable();
      return committed;
    } catch (Exception ignored) {
      return false;
    }
  }

  @JavascriptInterface
  public boolean copy(String value) {
    // Only a 40-hex address or a 64-hex value may be copied.
    if (value == null || !value.matches("0x[0-9a-fA-F]{40}|0x[0-9a-fA-F]{64}")) return false;
    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
    if (clipboard == null) return false;
    clipboard.setPrimaryClip(ClipData.newPlainText("VelviRa", value));
    return true;
  }

  @JavascriptInterface
  public boolean copySecret(String value) {
    // Accepts exactly 12 or 24 lowercase words of 3 to 8 letters separated by single spaces.
    if (value == null || !value.matches("[a-z]{3,8}( [a-z]{3,8}){11}|[a-z]{3,8}( [a-z]{3,8}){23}")) {
      return false;
    }
    ClipboardManager clipboard =
        (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
    if (clipboard == null) return false;
    ClipData data = ClipData.newPlainText("VelviRa", value);
    PersistableBundle extras = new PersistableBundle();
    // Marks the clip sensitive so the system can hide its content in clipboard previews.
    extras.putBoolean(android.content.ClipDescription.EXTRA_IS_SENSITIVE, true);
    data.getDescription().setExtras(extras);
    clipboard.setPrimaryClip(data);
    // After 60 seconds the clipboard is cleared, but only if it still holds this same text, so
    // anything copied since is left alone.
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      ClipData current = clipboard.getPrimaryClip();
      if (current != null && current.getItemCount() > 0 &&
          value.contentEquals(current.getItemAt(0).coerceToText(activity))) {
        // clearPrimaryClip exists from API 28; older versions overwrite with an empty clip
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) clipboard.clearPrimaryClip();
        else clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
      }
    }, 60_000);
    return true;
  }

  @JavascriptInterface
  public boolean share(String value) {
    // Allows an address with an optional ethereum: prefix and an @ chain id of up to 12 digits,
    // then either a transfer path naming a recipient with an optional uint256 amount, or a value
    // query of up to 78 digits.
    if (value == null || !value.matches(
        "(ethereum:)?0x[0-9a-fA-F]{40}(@\\d{1,12})?(/transfer\\?address=0x[0-9a-fA-F]{40}(&uint256=\\d{1,78})?|\\?value=\\d{1,78})?"
    )) return false;
    activity.share(value);
    return true;
  }

  @JavascriptInterface
  public void openExternal(String url) {
    activity.openExternal(url);
  }

  @JavascriptInterface
  public boolean exportText(String filename, String csv) {
    // The name must be elementcore-history- plus 0x and 8 hex digits, a yyyy-mm-dd date and .csv,
    // and the CSV is capped at 2,000,000 chars.
    if (filename == null || !filename.matches("elementcore-history-0x[0-9a-fA-F]{8}-\\d{4}-\\d{2}-\\d{2}\\.csv") ||
        csv == null || csv.length() > 2_000_000) return false;
    activity.requestTextExport(filename, "text/csv", csv);
    return true;
  }

  @JavascriptInterface
  public void notify(String title, String body) {
    // A title over 80 or a body over 200 chars is dropped without a notification.
    if (title == null || body == null || title.length() > 80 || body.length() > 200) return;
    WalletNotifications.post(activity, title, body);
  }

  @JavascriptInterface
  public boolean notificationsEnabled() {
    return WalletNotifications.enabled(activity);
  }

  @JavascriptInterface
  public void notificationSettings() {
    activity.notificationSettings();
  }

  @JavascriptInterface
  public void setDarkBars(boolean dark) {
    activity.setDarkBars(dark);
  }

  @JavascriptInterface
  public synchronized boolean exportBackup(String prepared) {
    JSONObject next = validRecord(prepared);
    try {
      // Once a collection exists the current wallet is its active record; before that it is the
      // legacy record.
      JSONObject current = records.contains("wallets-v2") ?
          activeRecord(validCollection(decrypt("wallets-v2"))) :
          validRecord(decrypt("wallet"));
      // The prepared backup must be a valid record with exactly its four checked fields and match
      // the stored wallet's address, ignoring case, and keystore string exactly, so only the
      // current wallet can be exported.
      if (next == null || current == null || next.length() != 4 ||
          !next.getString("address").equalsIgnoreCase(current.getString("address")) ||
          !next.getString("keystore").equals(current.getString("keystore"))) return false;
      activity.requestBackupExport(prepared);
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }
}
