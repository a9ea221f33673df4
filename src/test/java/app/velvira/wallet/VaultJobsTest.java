/*
 * Exercises the vault through the bridge: encrypted key-value records, creating, replacing and
 * deleting a single wallet, committing a multi-wallet collection, clipboard copies, and
 * notifications. Where the bridge's answer alone does not prove an effect, the tests read the raw
 * preference file, the keystore, the clipboard or the notification manager.
 */
package app.velvira.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.os.Looper;

import java.security.KeyStore;
import java.time.Duration;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.Test;

public final class VaultJobsTest extends BridgeTest {
  private SharedPreferences records() {
    // The preference file where records are stored, read raw to check that they are encrypted.
    return activity.getSharedPreferences("encrypted-vault-v1", Activity.MODE_PRIVATE);
  }

  @Test
  public void startLoadsThePageWithTheBridge() {
    String page = shadowOf(web).getLastLoadedUrl();
    assertEquals("file:///android_asset/index.html", page);
    assertTrue(web.getSettings().getJavaScriptEnabled());
    assertTrue(vault != null);
    System.out.println("MainActivity started: page " + page + ", bridge SecureVault");
  }

  @Test
  public void historyAndMetadataAreStoredEncrypted() {
    assertTrue(vault.write("history:" + A, "[{\"hash\":\"0x1\"}]"));
    assertTrue(vault.write("contacts-v2", "[]"));
    assertEquals("[{\"hash\":\"0x1\"}]", vault.read("history:" + A));
    assertEquals("[]", vault.read("contacts-v2"));
    // The raw stored value does not contain the plain text "hash".
    assertFalse(records().getString("history:" + A, "").contains("hash"));
    // "wallet" cannot be written through write, and tokens-v2 refuses an object and a 121-entry
    // array.
    assertFalse(vault.write("wallet", "[]"));
    assertFalse(vault.write("tokens-v2", "{}"));
    assertFalse(vault.write("tokens-v2", new JSONArray(Collections.nCopies(121, 0)).toString()));
    // A record copied under another name fails authentication.
    records().edit().putString("tokens-v2", records().getString("contacts-v2", null)).commit();
    assertEquals("!error", vault.read("tokens-v2"));
  }

  @Test
  public void singleWalletIsCreatedReplacedAndDeleted() throws Exception {
    // An scrypt n of 16384 is refused and 131072 is accepted; once a wallet exists, a second
    // create is refused.
    assertFalse(vault.createWallet(record(A, keystore(16384))));
    assertTrue(vault.createWallet(record(A, keystore(N))));
    assertFalse(vault.createWallet(record(B, keystore(N))));
    String upper = record("0x" + "AB".repeat(20), keystore(N));
    // Replacing accepts the same address in upper case but refuses a different address.
    assertTrue(vault.replaceWallet(upper));
    assertEquals(upper, vault.read("wallet"));
    assertFalse(vault.replaceWallet(record(B, keystore(N))));
    assertTrue(vault.deleteWallet());
    // Deleting clears every record and every key; load(null) must come before size.
    assertTrue(records().getAll().isEmpty());
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    assertEquals(0, store.size());
  }

  @Test
  public void commitWalletsMigratesAndDropsRemovedHistory() {
    assertTrue(vault.createWallet(record(A, keystore(N))));
    assertTrue(vault.write("history:" + B, "[]"));
    String both = collection(A, B);
    // The first argument must match the stored collection: "stale" does not, and "" matches while
    // none exists yet. A blank wallet name is refused.
    assertFalse(vault.commitWallets("stale", both));
    assertFalse(vault.commitWallets("", both.replace("\"W\"", "\" \"")));
    assertTrue(vault.commitWallets("", both));
    // Committing the collection removes the single-wallet record and keeps B's history, since B is
    // in the collection.
    assertEquals("", vault.read("wallet"));
    assertEquals("[]", vault.read("history:" + B));
    // Once a collection is stored, "" no longer matches it.
    assertFalse(vault.commitWallets("", collection(A)));
    assertTrue(vault.commitWallets(both, collection(A)));
    assertEquals(collection(A), vault.read("wallets-v2"));
    // Dropping B from the collection also drops its history.
    assertEquals("", vault.read("history:" + B));
  }

  @Test
  public void copyAndCopySecretUseTheClipboard() {
    ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
    assertFalse(vault.copy("0x1234"));
    assertTrue(vault.copy(A));
    assertEquals(A, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    String phrase = String.join(" ", Collections.nCopies(12, "word"));
    assertTrue(vault.copySecret(phrase));
    // copySecret marks the clip sensitive and clears it after a delay of at most 60 seconds.
    assertTrue(clipboard.getPrimaryClipDescription().getExtras()
        .getBoolean(ClipDescription.EXTRA_IS_SENSITIVE));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    assertFalse(clipboard.hasPrimaryClip());
    // A clip that replaced the phrase is left alone.
    assertTrue(vault.copySecret(phrase));
    assertTrue(vault.copy(B));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    assertEquals(B, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
  }

  @Test
  public void notifyPostsOnlyWithPermission() {
    NotificationManager manager = activity.getSystemService(NotificationManager.class);
    vault.notify("تراکنش", "تأیید شد");
    // Nothing is posted before POST_NOTIFICATIONS is granted.
    assertEquals(0, shadowOf(manager).size());
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertTrue(vault.notificationsEnabled());
    vault.notify("تراکنش", "تأیید شد");
    Notification posted = shadowOf(manager).getAllNotifications().get(0);
    assertEquals("wallet-events-v1", posted.getChannelId());
    assertEquals("تراکنش", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("تأیید شد", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // The notification's content intent opens MainActivity.
    assertEquals(MainActivity.class.getName(),
        shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
  }
}
