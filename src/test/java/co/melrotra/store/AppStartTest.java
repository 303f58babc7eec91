/*
 * Starts MainActivity without an intent and makes the page's first three calls: push register
 * without a permission prompt, push status and update status. Each answer is printed and must
 * succeed. The test then checks that status names the app, that register's token is the one status
 * reports afterwards, and that updates come from the direct source.
 */
package co.melrotra.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The app's start (README): MainActivity in the real Capacitor bridge, with the page's first calls
// to both plugins and each answer printed.
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void startsWithBothPluginsAnsweringThePage() {
    Page page = new Page(null);
    JSONObject register = page.call("NoposPush", "register", "{\"ask\":false}");
    JSONObject push = page.call("NoposPush", "status", "{}");
    JSONObject update = page.call("NoposUpdate", "status", "{}");
    for (JSONObject answer : new JSONObject[] {register, push, update}) {
      System.out.println(answer.optString("pluginId") + "." + answer.optString("methodName") + " -> " + answer);
      assertTrue(answer.toString(), answer.optBoolean("success"));
    }
    assertEquals("co.melrotra.store", push.optJSONObject("data").optString("app"));
    // Register stores the token it fetched, which is why the later status call must return the
    // same string.
    assertEquals(register.optJSONObject("data").optString("token"), push.optJSONObject("data").optString("token"));
    assertEquals("direct", update.optJSONObject("data").optString("source"));
  }
}
