/*
 * Runs the wallet as one page: a WebView loads the bundled index.html with JavaScript on and
 * exposes a SecureVault built around this activity, and the package-private methods below carry
 * out the system work it needs. Saving and picking a document each span two calls: the request
 * parks its text or callback in a field, and onActivityResult consumes it by request code. The
 * other jobs start an intent, change the system-bar look, or run the biometric prompt. Biometric
 * outcomes reach the page through a JavaScript call rather than a return value.
 */
package app.velvira.wallet;

import android.app.Activity;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.Settings;
import android.view.View;
import android.view.WindowInsetsController;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Hosts the wallet page in a WebView with the SecureVault bridge, and does the system work that
 * the bridge hands on. Bridge calls arrive off the UI thread, so UI work is posted to it.
 */
public final class MainActivity extends Activity {
  /**
   * Request codes that let onActivityResult tell a save result from a file-input result.
   */
  private static final int EXPORT = 1;
  private static final int PICK = 2;
  /**
   * Preference key whose presence alone marks biometric unlock as on; its value is the address
   * handed back to the page on unlock.
   */
  private static final String BIOMETRIC_ADDRESS = "biometric-address";
  private WebView web;
  /**
   * Text waiting for the create-document result; only one is held, so a second export started
   * before the first returns replaces it.
   */
  private String pendingExport;
  /**
   * WebView callback that must be answered once, with the pick or with null, when the picker
   * returns.
   */
  private ValueCallback<Uri[]> pendingPick;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.addJavascriptInterface(new SecureVault(this), "SecureVault");
    web.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onShowFileChooser(
          WebView view,
          ValueCallback<Uri[]> callback,
          FileChooserParams params
      ) {
        // Without one definite type the request is declined, as the WebView does by default.
        String mime = FileSelectionPolicy.mime(params.getAcceptTypes(), params.isCaptureEnabled());
        if (mime == null) return false;
        // Returning true below obliges this code to answer the callback, so it is parked here for
        // onActivityResult.
        pendingPick = callback;
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(mime), PICK);
        return true;
      }
    });
    setContentView(web);
    web.loadUrl("file:///android_asset/index.html");
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    // A cancelled or empty result gives a null uri, which the pick branch passes on as null and
    // the export branch treats as nothing to write.
    Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
    if (request == PICK && pendingPick != null) {
      // The WebView reads null as a cancelled input and otherwise expects an array; one picked
      // file gives {uri}.
      pendingPick.onReceiveValue(uri == null ? null : new Uri[] {uri});
      // Cleared so a later result with the same code cannot answer a callback that was already
      // used.
      pendingPick = null;
    } else if (request == EXPORT) {
      String text = pendingExport;
      // Cleared before the checks, so text from a cancelled save is never written by a later one.
      pendingExport = null;
      if (uri == null || text == null) return;
      // Any failure while opening or writing is swallowed, and the page is not told.
      try (OutputStream out = getContentResolver().openOutputStream(uri)) {
        out.write(text.getBytes(StandardCharsets.UTF_8));
      } catch (Exception ignored) {
      }
    }
  }

  void requestTextExport(String filename, String mime, String text) {
    runOnUiThread(() -> {
      // Set inside the posted runnable, on the same UI thread where onActivityResult reads it.
      pendingExport = text;
      startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
          .addCategory(Intent.CATEGORY_OPENABLE)
          .setType(mime)
          .putExtra(Intent.EXTRA_TITLE, filename), EXPORT);
    });
  }

  void requestBackupExport(String prepared) {
    try {
      // The file name comes from the backup's "address" field: "0xabab…ab" gives
      // "velvira-backup-0xabab…ab.json". Unparseable JSON or a missing address throws, and nothing
      // is exported.
      String address = new JSONObject(prepared).getString("address");
      requestTextExport("velvira-backup-" + address + ".json", "application/json", prepared);
    } catch (Exception ignored) {
    }
  }

  void share(String value) {
    // A chooser with no title wraps the plain-text send.
    runOnUiThread(() -> startActivity(Intent.createChooser(
        new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, value),
        null
    )));
  }

  void openExternal(String url) {
    // Uri.parse does not check the string, so any scheme reaches ACTION_VIEW.
    runOnUiThread(() -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
  }

  void notificationSettings() {
    runOnUiThread(() -> startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())));
  }

  void setDarkBars(boolean dark) {
    // A dark page gets light icons, so the light-bar appearance is cleared for it.
    runOnUiThread(() -> {
      // VERSION_CODES.R is API 30, where WindowInsetsController replaces the view flags.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS |
            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        // The second argument is the mask, so only the two light-bar bits change: dark passes 0
        // and clears them, light passes both and sets them.
        getWindow().getInsetsController().setSystemBarsAppearance(dark ? 0 : light, light);
      } else {
        View decor = getWindow().getDecorView();
        int light = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        int flags = decor.getSystemUiVisibility();
        // The older path changes the same two flags and keeps every other visibility bit.
        decor.setSystemUiVisibility(dark ? flags & ~light : flags | light);
      }
    });
  }

  boolean biometricAvailable() {
    // Below API 30 this is false, which makes every authenticate call report "failed".
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
        getSystemService(BiometricManager.class).canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG
        ) == BiometricManager.BIOMETRIC_SUCCESS;
  }

  // The address is kept in the activity's own plain preferences: it is no secret and no vault
  // record.
  boolean biometricEnabled() {
    return getPreferences(MODE_PRIVATE).contains(BIOMETRIC_ADDRESS);
  }

  void biometricEnable(String address) {
    authenticate(() -> {
      // commit writes synchronously, so biometricEnabled is already true when the page hears
      // "enabled"; a cancelled prompt stores nothing.
      getPreferences(MODE_PRIVATE).edit().putString(BIOMETRIC_ADDRESS, address).commit();
      tellPage("enabled", address);
    });
  }

  void biometricUnlock() {
    String address = getPreferences(MODE_PRIVATE).getString(BIOMETRIC_ADDRESS, null);
    // With no stored address no prompt is shown, and the page hears "failed" at once.
    if (address == null) tellPage("failed", null);
    else authenticate(() -> tellPage("unlocked", address));
  }

  void biometricDisable() {
    // Turning it off asks for no authentication and runs on the calling thread.
    getPreferences(MODE_PRIVATE).edit().remove(BIOMETRIC_ADDRESS).commit();
  }

  private void authenticate(Runnable success) {
    runOnUiThread(() -> {
      // The prompt needs API 30's strong-biometric check, which biometricAvailable includes.
      if (!biometricAvailable()) {
        tellPage("failed", null);
        return;
      }
      // The cancel button and any prompt error both report "failed"; the CancellationSignal is not
      // kept, so the code cannot dismiss the prompt itself.
      new BiometricPrompt.Builder(this)
          .setTitle("باز کردن کیف پول")
          .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
          .setNegativeButton("انصراف", getMainExecutor(), (dialog, which) -> tellPage("failed", null))
          .build()
          .authenticate(
              new CancellationSignal(),
              getMainExecutor(),
              new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                  success.run();
                }

                @Override
                public void onAuthenticationError(int code, CharSequence message) {
                  // A single unrecognised finger leaves the prompt open; only an error, such as
                  // the user cancelling, ends it here.
                  tellPage("failed", null);
                }
              }
          );
    });
  }

  // The page hears each biometric outcome through window.onBiometric(outcome, address).
  private void tellPage(String outcome, String address) {
    // JSONObject.quote turns a null address into "", so tellPage("failed", null) runs
    // window.onBiometric("failed",""); the leading check skips the call when the page has no
    // handler.
    runOnUiThread(() -> web.evaluateJavascript("window.onBiometric && window.onBiometric(" +
        JSONObject.quote(outcome) + "," + JSONObject.quote(address) + ")", null));
  }
}
