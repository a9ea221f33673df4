/*
 * Drives biometric unlock through the bridge under Robolectric, finishing or cancelling each
 * prompt with ShadowBiometricPrompt and reading what the page was told from the last evaluated
 * JavaScript. Before each test the biometric manager reports usable hardware; one test turns it
 * off.
 */
package app.velvira.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

public final class BiometricJobsTest extends BridgeTest {
  private void hardware(boolean usable) {
    ShadowBiometricManager manager = Shadow.extract(activity.getSystemService(BiometricManager.class));
    // Sets what canAuthenticate answers, which biometricAvailable checks.
    manager.setCanAuthenticate(usable);
  }

  @Before
  public void biometricHardware() {
    hardware(true);
  }

  private String pageHeard() {
    // Runs the runnables posted to the main looper, so tellPage's script has been evaluated before
    // it is read.
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(web).getLastEvaluatedJavascript();
  }

  @Test
  public void enableUnlockAndDisable() {
    assertTrue(vault.biometricAvailable());
    vault.biometricEnable(A);
    // Cancelling reaches onAuthenticationError, so the page hears "failed" and no address is
    // stored.
    ShadowBiometricPrompt.cancelCurrentSession();
    assertTrue(pageHeard().endsWith("(\"failed\",\"\")"));
    assertFalse(vault.biometricEnabled());

    vault.biometricEnable(A);
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    assertTrue(pageHeard().endsWith("window.onBiometric(\"enabled\",\"" + A + "\")"));
    assertTrue(vault.biometricEnabled());
    vault.biometricUnlock();
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    assertTrue(pageHeard().endsWith("(\"unlocked\",\"" + A + "\")"));

    vault.biometricDisable();
    assertFalse(vault.biometricEnabled());
    vault.biometricUnlock();
    // No prompt session is needed here, since unlock with nothing stored fails without showing
    // one.
    assertTrue(pageHeard().endsWith("(\"failed\",\"\")"));
  }

  @Test
  public void biometricAvailableFollowsTheHardware() {
    hardware(false);
    assertFalse(vault.biometricAvailable());
    vault.biometricEnable(A);
    assertTrue(pageHeard().endsWith("(\"failed\",\"\")"));
  }

  @Test
  public void changingTheActiveWalletTurnsBiometricUnlockOff() {
    assertTrue(vault.commitWallets("", collection(A)));
    vault.biometricEnable(A);
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    pageHeard();
    // Adding B while A stays active keeps biometric unlock on; the next commit makes B active and
    // turns it off.
    assertTrue(vault.commitWallets(collection(A), collection(A, B)));
    assertTrue(vault.biometricEnabled());
    assertTrue(vault.commitWallets(collection(A, B), collection(B, A)));
    assertFalse(vault.biometricEnabled());
  }
}
