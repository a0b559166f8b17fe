/*
 * Robolectric tests that build MainActivity, read its CordovaWebView from the private appView
 * field, and call plugins through the PluginManager the way JavaScript would. Every callback's
 * string message is collected in sent, so each test checks the order and content of the answers.
 * tearDown resets the static settings of UPPayAssistEx and PayActivity, so one test's installed
 * flag or pay answer can't carry over into the next test.
 */
package cn.com.talvonia.gsfw.heilongjiang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import cn.com.talvonia.cordova.plugin.UPPayPlugin;
import daltaZo.authPlugin;

/**
 * The app's start and its two plugins, reached through MainActivity's PluginManager as
 * cordova.exec(service, action, args) reaches them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity main;
    private CordovaWebView webView;
    private final List<String> sent = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // appView is not public, so reflection on CordovaActivity reads it; the field name must
        // match the one in the Cordova library.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        webView = (CordovaWebView) appView.get(main);
    }

    @After
    public void tearDown() {
        UPPayAssistEx.setInstalled(false);
        PayActivity.setAnswer("cancel", null);
    }

    private boolean exec(String service, String action, String rawArgs) throws Exception {
        // rawArgs is a JSON array string; the overridden sendPluginResult records only the message
        // and ignores the status and keep-callback flag.
        return webView.getPluginManager().getPlugin(service).execute(action, rawArgs, new CallbackContext("cb", webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                sent.add(result.getStrMessage());
            }
        });
    }

    /** Runs UPPay_start, lets the pay screen stand-in answer, and hands its result back to MainActivity. */
    private void pay() throws Exception {
        assertTrue(exec("UPPayPlugin", "UPPay_start", "[{\"tn\":\"TN-1\",\"tnMode\":\"01\"}]"));
        // The plugin must start the pay screen for a result; otherwise this is null and the next
        // line fails.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("TN-1", started.intent.getStringExtra("tn"));
        // Building PayActivity with the same intent runs its onCreate, which sets the result that
        // the next line forwards.
        ShadowActivity pay = shadowOf(Robolectric.buildActivity(PayActivity.class, started.intent).setup().get());
        // Delivering the result to main lets the plugin's activity-result path answer the
        // callback.
        shadowOf(main).receiveResult(started.intent, pay.getResultCode(), pay.getResultIntent());
    }

    @Test
    public void appStartsWithConfigAndBothPlugins() {
        assertTrue(webView.getUrl(), webView.getUrl().endsWith("/index.html"));
        assertTrue(webView.getPluginManager().getPlugin("authPlugin") instanceof authPlugin);
        assertTrue(webView.getPluginManager().getPlugin("UPPayPlugin") instanceof UPPayPlugin);
    }

    @Test
    public void alipayAuthGivesTheRawResult() throws Exception {
        assertTrue(exec("authPlugin", "Alipay_auth", "[\"app_id=2016&pid=2088&target_id=t1&sign=abc\"]"));
        // The Alipay answer comes from another thread, so the loop polls up to 250 × 20 ms = 5 s,
        // idling the main looper so that posted callbacks run.
        for (int i = 0; i < 250 && sent.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, sent.size());
        assertTrue(sent.get(0), sent.get(0).startsWith("resultStatus={9000}"));
        assertTrue(sent.get(0).contains("auth_code="));
    }

    @Test
    public void payAnswersCancelByDefaultAndResultDataOnSuccess() throws Exception {
        pay();
        PayActivity.setAnswer("success", "{\"sign\":\"s1\"}");
        pay();
        PayActivity.setAnswer("success", null);
        pay();
        // Three payments give three answers in order: cancel by default, the success data, and an
        // empty string when a success carries no data.
        assertEquals(List.of("cancel", "{\"sign\":\"s1\"}", ""), sent);
    }

    @Test
    public void checkAnswersInstalledAndOtherActionsAreRefused() throws Exception {
        // Before setInstalled(true), the check answers false.
        assertTrue(exec("UPPayPlugin", "UPPay_check", "[]"));
        UPPayAssistEx.setInstalled(true);
        assertTrue(exec("UPPayPlugin", "UPPay_check", "[]"));
        assertEquals(List.of("false", "true"), sent);
        // execute returns false for an action the plugin doesn't know.
        assertFalse(exec("UPPayPlugin", "UPPay_refund", "[]"));
    }
}
