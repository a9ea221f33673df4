/*
 * Checks the bridge's system jobs against the intents MainActivity starts: saving text and backups
 * through create-document, the share sheet, the browser, notification settings, system-bar
 * appearance and file input. Robolectric records each started intent, and receiveResult feeds a
 * reply back into onActivityResult, so a whole save or pick runs within one test. File-selection
 * rules are also checked directly on FileSelectionPolicy.
 */
package app.velvira.wallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.WindowInsetsController;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public final class SystemJobsTest extends BridgeTest {
  /** Takes the create-document request, answers it with a place and returns what was written. */
  private String saveTo(String mime, String title) {
    // Fails unless the next request is a create-document with the expected type and suggested
    // title.
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
    assertEquals(mime, request.intent.getType());
    assertEquals(title, request.intent.getStringExtra(Intent.EXTRA_TITLE));
    Uri place = Uri.parse("content://documents/1");
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    // Makes openOutputStream for this uri write into the buffer, so the saved text can be read
    // back.
    shadowOf(activity.getContentResolver()).registerOutputStream(place, written);
    // Delivers the reply to onActivityResult with the original request code, which writes
    // synchronously before returning.
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(place));
    return written.toString();
  }

  @Test
  public void exportTextWritesTheCsvWhereThePickedPlaceIs() {
    assertFalse(vault.exportText("history.csv", "a,b"));
    // A refused export must start no activity.
    assertNull(shadowOf(activity).getNextStartedActivity());
    String name = "elementcore-history-0x12345678-2026-12-12.csv";
    assertTrue(vault.exportText(name, "hash,value\n"));
    // The .csv name is expected to be saved as text/csv.
    assertEquals("hash,value\n", saveTo("text/csv", name));
  }

  @Test
  public void exportBackupWritesTheActiveWallet() {
    String wallet = record(A, keystore(N));
    assertTrue(vault.createWallet(wallet));
    // Renaming the "crypto" key makes the backup invalid, and it is refused without starting a
    // save.
    assertFalse(vault.exportBackup(record(A, keystore(N).replace("crypto", "Crypto"))));
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertTrue(vault.exportBackup(wallet));
    // The saved bytes equal the record exactly, under the name requestBackupExport builds from its
    // address.
    assertEquals(wallet, saveTo("application/json", "velvira-backup-" + A + ".json"));
  }

  @Test
  public void shareOpensTheShareSheet() {
    // A bitcoin: URI is refused; the ethereum: URI below is accepted.
    assertFalse(vault.share("bitcoin:" + A));
    assertNull(shadowOf(activity).getNextStartedActivity());
    String uri = "ethereum:" + A + "@1?value=10";
    assertTrue(vault.share(uri));
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The chooser carries the send intent as its EXTRA_INTENT.
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals(uri, send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void openExternalOpensTheBrowser() {
    vault.openExternal("https://example.org/tx");
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.parse("https://example.org/tx"), view.getData());
  }

  @Test
  public void notificationSettingsOpensThisAppsSettings() {
    vault.notificationSettings();
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
    assertEquals("app.velvira.wallet", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
  }

  @Test
  public void setDarkBarsFlipsTheLightBars() {
    int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS |
        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
    WindowInsetsController bars = activity.getWindow().getInsetsController();
    vault.setDarkBars(false);
    // Masked with the light bits, so other appearance bits do not affect the check.
    assertEquals(light, bars.getSystemBarsAppearance() & light);
    vault.setDarkBars(true);
    assertEquals(0, bars.getSystemBarsAppearance() & light);
  }

  /**
   * Only the accept types and capture flag matter to the policy; createIntent is never called, so
   * returning null is fine.
   */
  private static FileChooserParams chooser(boolean capture, String... accepts) {
    return new FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return accepts; }
      @Override public boolean isCaptureEnabled() { return capture; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
  }

  @Test
  public void fileInputPicksOneTypeAndHandsThePickBack() {
    Uri[][] picked = new Uri[1][];
    ValueCallback<Uri[]> callback = uris -> picked[0] = uris;
    // Without capture the policy gives no type, so the chooser declines and nothing is started.
    assertFalse(shadowOf(web).getWebChromeClient()
        .onShowFileChooser(web, callback, chooser(false, "image/*")));
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertTrue(shadowOf(web).getWebChromeClient()
        .onShowFileChooser(web, callback, chooser(true, "image/*")));
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
    assertEquals("image/*", request.intent.getType());
    Uri photo = Uri.parse("content://media/1");
    // The reply goes through the PICK branch, which hands the callback a one-element array.
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(photo));
    assertArrayEquals(new Uri[] {photo}, picked[0]);
  }

  @Test
  public void fileSelectionPolicyGivesOneTypeOrNone() {
    // One entry may hold several comma-separated types; ".json" and "application/json" name the
    // same type, so one type results.
    assertEquals("application/json", FileSelectionPolicy.mime(new String[] {".json, application/json"}, true));
    assertNull(FileSelectionPolicy.mime(new String[] {"image/*"}, false));
    // Two different types give null, as do an empty entry and text/plain; a trailing comma is
    // ignored.
    assertNull(FileSelectionPolicy.mime(new String[] {"image/*", ".json"}, true));
    assertNull(FileSelectionPolicy.mime(new String[] {""}, true));
    assertEquals("image/*", FileSelectionPolicy.mime(new String[] {"image/*,"}, true));
    assertNull(FileSelectionPolicy.mime(new String[] {"text/plain"}, true));
  }
}
