/*
 * Base for the bridge tests: it installs the test keystore provider before the activity is built,
 * then finds the WebView and the registered SecureVault the way the page reaches them. Static
 * helpers build the JSON fixtures that the subclasses pass to the bridge.
 */
package app.velvira.wallet;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts MainActivity as the app does and takes the bridge it registered, as the page would. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {
  /**
   * Forty hex digits after 0x, the length of an address.
   */
  static final String A = "0x" + "ab".repeat(20);
  static final String B = "0x" + "cd".repeat(20);
  /**
   * The scrypt n used in valid fixtures; VaultJobsTest expects 16384 to be refused.
   */
  static final int N = 131072;
  MainActivity activity;
  WebView web;
  SecureVault vault;

  @Before
  public void startActivity() {
    AndroidKeyStoreStandIn.install();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // setContentView(web) makes the WebView the content frame's only child.
    web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    vault = (SecureVault) shadowOf(web).getJavascriptInterface("SecureVault");
  }

  static String keystore(int n) {
    return "{\"version\":3,\"crypto\":{\"kdf\":\"scrypt\",\"kdfparams\":" +
        "{\"n\":" + n + ",\"r\":8,\"p\":1,\"dklen\":32}}}";
  }

  static String record(String address, String keystore) {
    // The keystore is embedded as a quoted JSON string, not as a nested object.
    return "{\"version\":1,\"backedUp\":true,\"address\":\"" + address + "\",\"keystore\":" +
        JSONObject.quote(keystore) + "}";
  }

  /** A version 2 collection of the given addresses, the first one active. */
  static String collection(String... addresses) {
    StringBuilder items = new StringBuilder();
    for (String address : addresses) {
      if (items.length() > 0) items.append(',');
      items.append("{\"id\":\"").append(address).append("\",\"address\":\"").append(address)
          .append("\",\"name\":\"W\",\"record\":").append(record(address, keystore(N))).append('}');
    }
    // The first address is active: collection(A, B) lists A then B with active A. Called with no
    // addresses, addresses[0] throws.
    return "{\"version\":2,\"items\":[" + items + "],\"active\":\"" + addresses[0] + "\"}";
  }
}
