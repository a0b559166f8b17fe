/*
 * End-to-end Robolectric tests of the DYRZ SDK against a local DyrzServer that is started once per
 * class. Each test starts from a bare caller activity and asks DYRZApi to run a flow whose
 * callback adds to results. It then walks the screens by taking each started intent from the
 * previous screen and building that screen. Screens are driven through what the user sees: buttons
 * are found by label and fields are filled by id. Server replies arrive on other threads, so
 * waitFor polls while idling the main looper.
 */
package com.garlator.dyrz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.garlator.dyrz.config.Config;
import com.garlator.dyrz.config.Constants;
import com.garlator.dyrz.ui.AuthBankActivity;
import com.garlator.dyrz.ui.AuthFaceActivity;
import com.garlator.dyrz.ui.AuthIdActivity;
import com.garlator.dyrz.ui.AuthMobileActivity;
import com.garlator.dyrz.ui.AuthorityActivity;
import com.garlator.dyrz.ui.IDCardActivity;
import com.garlator.dyrz.ui.RenZhengActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import dyrzserver.DyrzServer;

/**
 * The DYRZ jobs as a caller runs them through DYRZApi, against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class DyrzFlowTest {
    private static final String APP_ID = "demo_app";
    private static String appKey;
    private static DyrzServer server;

    private final List<DYRZResultBean> results = new ArrayList<>();
    private Activity caller;

    @BeforeClass
    public static void startServer() throws Exception {
        // The app key is the third space-separated field of the line that starts with the app id;
        // if no line matches, appKey stays null.
        for (String line : Files.readAllLines(Paths.get("stubs/dyrzserver/apps.txt"))) {
            if (line.startsWith(APP_ID + " ")) {
                appKey = line.split(" ")[2];
            }
        }
        // One server serves the whole class, so a test that stops it must start a new one, as the
        // mismatch test does in its finally block.
        server = new DyrzServer();
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // A plain Activity is enough as the caller, since the tests only read the intents started
        // from it.
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Waits up to 500 × 20 ms, about 10 s, then asserts, so a hang fails the test instead of
        // blocking it.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private DYRZResultBean result() throws InterruptedException {
        waitFor(() -> !results.isEmpty());
        // Exactly one callback per flow; a second one would mean the flow reported twice.
        assertEquals(1, results.size());
        return results.get(0);
    }

    private RenZhengActivity chooser(String appId, boolean trusted) {
        // T-1 is the transaction id the chooser must forward, as the bank-intent test checks.
        DYRZApi.getInstance(appId, appKey).auth(caller, "T-1", results::add);
        // auth must start the chooser from the caller, or next fails its class-name assertion.
        RenZhengActivity chooser = next(caller, RenZhengActivity.class);
        ((CheckBox) chooser.findViewById(R.id.renzheng_trusted_cb)).setChecked(trusted);
        return chooser;
    }

    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        // Takes the oldest unread started intent, so calls must follow the order in which screens
        // start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Builds the screen with the real intent, so its extras are exactly what the SDK passed.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void click(Activity screen, String label) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // CheckBox is a Button subclass, so it is excluded to avoid toggling the trusted box
            // when its label matches.
            if (view instanceof Button && !(view instanceof CheckBox)) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private AuthMobileActivity mobileScreen(String appId, boolean trusted, String mobile) {
        RenZhengActivity chooser = chooser(appId, trusted);
        click(chooser, "手机号认证");
        AuthMobileActivity screen = next(chooser, AuthMobileActivity.class);
        // The mobile and bank screens reuse the auth_id_ field ids for their name and ID fields.
        type(screen, R.id.auth_id_name_et, "张三");
        // Its check character passes ValidateUtils, so the flow gets past the local checks to the
        // server.
        type(screen, R.id.auth_id_id_et, "230102198503121232");
        type(screen, R.id.auth_id_mobile_et, mobile);
        click(screen, "认证");
        return screen;
    }

    @Test
    public void chooserOpensTheChosenScreenWithTransactionAndTrusted() {
        RenZhengActivity chooser = chooser(APP_ID, true);
        click(chooser, "银行卡认证");
        Intent intent = shadowOf(chooser).getNextStartedActivity();
        assertEquals(AuthBankActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("T-1", intent.getStringExtra("transactionID"));
        assertTrue(intent.getBooleanExtra("trusted", false));
    }

    @Test
    public void mobileCheckGivesTokenAndClosesTheFlow() throws Exception {
        // Without trusted, success goes straight to the callback and the screen finishes.
        AuthMobileActivity screen = mobileScreen(APP_ID, false, "13800000001");
        DYRZResultBean bean = result();
        assertEquals(Constants.success, bean.getCode());
        assertNotNull(bean.getToken());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void trustedMobileCheckEndsInTheAuthorizeButton() throws Exception {
        AuthMobileActivity screen = mobileScreen(APP_ID, true, "13800000001");
        // With trusted, the token first goes to AuthorityActivity, and no callback arrives until
        // 授权 is pressed.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertTrue(results.isEmpty());
        AuthorityActivity authority = next(screen, AuthorityActivity.class);
        click(authority, "授权");
        DYRZResultBean bean = result();
        assertEquals(Constants.success, bean.getCode());
        // The token shown for confirmation is the same one handed to the caller.
        assertEquals(authority.getIntent().getStringExtra("token"), bean.getToken());
        assertTrue(screen.isFinishing() && authority.isFinishing());
    }

    @Test
    public void mismatchUnknownCallerAndUnreachableServerAreReported() throws Exception {
        // The server rejects this number, so the result is auth_mobile_err with no token.
        mobileScreen(APP_ID, false, "13900000000");
        assertEquals(Constants.auth_mobile_err, result().getCode());
        assertNull(results.get(0).getToken());
        results.clear();
        mobileScreen("unknown_app", false, "13800000001");
        // An app id the server doesn't know returns the server's own code, passed through
        // unchanged.
        assertEquals("40001", result().getCode());
        results.clear();
        // With the server stopped, the connection fails and the SDK reports net_err.
        server.stop();
        try {
            mobileScreen(APP_ID, false, "13800000001");
            assertEquals(Constants.net_err, result().getCode());
        } finally {
            // Restarting in finally keeps the later tests working even if the assertion fails.
            server = new DyrzServer();
            server.start();
        }
    }

    @Test
    public void bankCheckGivesToken() throws Exception {
        RenZhengActivity chooser = chooser(APP_ID, false);
        click(chooser, "银行卡认证");
        AuthBankActivity screen = next(chooser, AuthBankActivity.class);
        type(screen, R.id.auth_id_name_et, "李四");
        type(screen, R.id.auth_id_id_et, "230103199007214529");
        type(screen, R.id.auth_id_mobile_et, "13800000002");
        type(screen, R.id.auth_id_bank_et, "6222020200000000022");
        click(screen, "认证");
        assertEquals(Constants.success, result().getCode());
        assertNotNull(results.get(0).getToken());
    }

    @Test
    public void faceCheckTakesIdentityThenPhoto() throws Exception {
        RenZhengActivity chooser = chooser(APP_ID, false);
        click(chooser, "人脸识别");
        // Face starts the ID step for a result, not as a plain start.
        ShadowActivity.IntentForResult idStep = shadowOf(chooser).getNextStartedActivityForResult();
        IDCardActivity idCard = Robolectric.buildActivity(IDCardActivity.class, idStep.intent).setup().get();
        type(idCard, R.id.id_et_name, "王五");
        type(idCard, R.id.id_et_idcard, "230204197801086678");
        click(idCard, "确定");
        // Forwards the ID step's result by hand, which makes the chooser request the camera.
        shadowOf(chooser).receiveResult(idStep.intent, shadowOf(idCard).getResultCode(), shadowOf(idCard).getResultIntent());

        ShadowActivity.IntentForResult camera = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // A 64×64 bitmap in the data extra is what the photo branch reads from the camera result.
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        shadowOf(chooser).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));

        // Building the face screen starts its server check, and the callback then carries success.
        next(chooser, AuthFaceActivity.class);
        assertEquals(Constants.success, result().getCode());
        assertNotNull(results.get(0).getToken());
    }

    @Test
    public void localChecksStopBeforeAnyRequest() {
        RenZhengActivity chooser = chooser(APP_ID, false);
        click(chooser, "手机号认证");
        AuthMobileActivity screen = next(chooser, AuthMobileActivity.class);
        // An empty name is refused first, with a toast.
        click(screen, "认证");
        assertEquals("请输入真实姓名!", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.auth_id_name_et, "张三");
        // The last digit is 3, but remainder 10 requires 2, so the check stops before any dialog
        // appears.
        type(screen, R.id.auth_id_id_et, "230102198503121233");
        type(screen, R.id.auth_id_mobile_et, "13800000001");
        click(screen, "认证");
        assertEquals("身份证号有误!", ShadowToast.getTextOfLatestToast());
        // No dialog means no request was started.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void idCheckClosesTheDialogOrSaysItFailed() throws Exception {
        RenZhengActivity chooser = chooser(APP_ID, false);
        click(chooser, "身份认证");
        AuthIdActivity screen = next(chooser, AuthIdActivity.class);
        type(screen, R.id.auth_id_name_et, "张三");
        type(screen, R.id.auth_id_id_et, "230102198503121232");
        click(screen, "认证");
        // Keeps the progress dialog before the reply closes it.
        Dialog known = ShadowDialog.getLatestDialog();
        waitFor(() -> !known.isShowing());
        // A passing ID check shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());

        // Changing only the name makes the server answer a failure; it is shown as a toast, and
        // the dialog closes.
        type(screen, R.id.auth_id_name_et, "李四");
        click(screen, "认证");
        waitFor(() -> "认证失败！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Rotated while a check waits for the server: the dialog closes with its screen, and
        // the answer still comes. An unfinished request holds the server's one thread meanwhile.
        ActivityController<AuthIdActivity> rotated = Robolectric.buildActivity(AuthIdActivity.class).setup();
        type(rotated.get(), R.id.auth_id_name_et, "李四");
        type(rotated.get(), R.id.auth_id_id_et, "230102198503121232");
        // Counts the toasts so far, so the wait below can detect the late answer's new toast.
        int toasts = ShadowToast.shownToastCount();
        URI idCheck = URI.create(Config.auth_id);
        // A raw socket sends headers that promise one body byte and never sends it, keeping the
        // server's single thread busy so the next check stays pending.
        try (Socket held = new Socket(idCheck.getHost(), idCheck.getPort())) {
            held.getOutputStream().write(("POST " + idCheck.getPath() + " HTTP/1.1\r\nContent-Length: 1\r\n\r\n").getBytes());
            // Gives the server time to accept the held connection before the check is sent.
            Thread.sleep(200);
            click(rotated.get(), "认证");
            Dialog running = ShadowDialog.getLatestDialog();
            // Recreating destroys the old screen, and its dialog must be dismissed along with it.
            rotated.recreate();
            assertFalse(running.isShowing());
        }
        // Closing the socket frees the server, and the pending check's answer still shows a toast.
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
    }

    @Test
    public void alipayAuthGivesToken() throws Exception {
        // This flow has no screen steps in the test: the call leads straight to one callback.
        DYRZApi.getInstance(APP_ID, appKey).alipayAuth(caller, "T-7", results::add);
        DYRZResultBean bean = result();
        // On failure the assertion message shows the server's message next to the code.
        assertEquals(bean.getMsg(), Constants.success, bean.getCode());
        assertNotNull(bean.getToken());
    }
}
