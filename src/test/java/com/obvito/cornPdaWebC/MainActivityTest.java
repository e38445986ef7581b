/*
 * Robolectric tests of MainActivity, which hosts the web page. launch starts whichever activity
 * the manifest marks as launcher. Most tests first save the local CompanyServer's address and
 * grant permissions, so the page loads at once. Helpers reach the WebView's shadow, the JavaScript
 * interface registered as "Android", and the dialogs' fields and buttons. The tests cover
 * first-run prompts, the setting icon, reload, back to exit, loading progress, JavaScript dialogs,
 * swipes, the keyboard, sounds, the user profile and bridge calls arriving off the main thread.
 * CameraActivityTest reuses launch, bridge, page and PERMISSIONS.
 */
package com.obvito.cornPdaWebC;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import server.CompanyServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The two permissions the activity requests on first launch, in the order it asks for them;
     * CameraActivityTest grants them too.
     */
    static final String[] PERMISSIONS = {"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};

    CompanyServer server;
    String address;
    Application app;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server, which tearDown stops.
        server = CompanyServer.start(0);
        address = "http://127.0.0.1:" + server.port();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the launcher activity of the manifest, as the home screen does. */
    static MainActivity launch(Context context) throws Exception {
        // Going through the launch intent instead of naming MainActivity checks that the
        // manifest's launcher is MainActivity; the cast fails otherwise.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (MainActivity) Robolectric.buildActivity(main, intent).setup().get();
    }

    MainActivity launchWithServer() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Saved under the key the activity reads at start, so no settings dialog appears.
        PreferenceManager.setString(app, "CORN_SERVER_IP", address);
        return launch(app);
    }

    static ShadowWebView page(MainActivity activity) {
        return shadowOf((android.webkit.WebView) activity.findViewById(R.id.wView));
    }

    static MainActivity.AndroidBridge bridge(MainActivity activity) {
        // "Android" is the name under which the activity adds its bridge to the page.
        return (MainActivity.AndroidBridge) page(activity).getJavascriptInterface("Android");
    }

    /**
     * Types into the address field, then clicks the given button id, OK or CANCEL.
     */
    static void typeAndPress(SettingDialog dialog, String text, int button) {
        ((EditText) dialog.findViewById(R.id.ip)).setText(text);
        dialog.findViewById(button).performClick();
    }

    /**
     * Real HTTP fetch from the local server, used to check the page's content.
     */
    static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void firstStartAsksForPermissionsAndServerThenLoadsThePageEvenIfRefused() throws Exception {
        // Starts with no saved server and no permissions granted.
        MainActivity activity = launch(app);

        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Both permissions are denied, then an empty result follows. Either way the activity moves
        // on, shows the not-configured toast and opens a SettingDialog.
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals("서버접속 설정이 되지 않았습니다.", ShadowToast.getTextOfLatestToast());
        SettingDialog dialog = (SettingDialog) ShadowDialog.getLatestDialog();
        typeAndPress(dialog, address, R.id.OK);

        assertFalse(dialog.isShowing());
        // The typed address becomes GV.url and is saved, and the page loads from it. On this path
        // the URL has two slashes before ui-pda, and the fetch shows the server still serves it.
        assertEquals(address, GV.url);
        assertEquals(address, PreferenceManager.getString(app, "CORN_SERVER_IP"));
        String loaded = page(activity).getLastLoadedUrl();
        assertEquals(address + "//ui-pda/index.html", loaded);
        assertTrue(fetch(loaded).contains("cameraCallback"));
    }

    @Test
    public void savedServerLoadsThePageWithBridgeAndClients() throws Exception {
        MainActivity activity = launchWithServer();

        // The permissions are already granted, so none is requested.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        ShadowWebView page = page(activity);
        assertEquals(address + "/ui-pda/index.html", page.getLastLoadedUrl());
        // JavaScript is enabled, a chrome client is set and the bridge is registered.
        assertTrue(activity.wView.getSettings().getJavaScriptEnabled());
        assertTrue(page.getWebChromeClient() != null && bridge(activity) != null);
        assertTrue(fetch(page.getLastLoadedUrl()).contains("nexacro"));
    }

    @Test
    public void settingIconChangesTheServerButNotOnEmptyOrCancel() throws Exception {
        MainActivity activity = launchWithServer();
        String other = "http://localhost:" + server.port();

        activity.findViewById(R.id.iv_setting).performClick();
        // Both an empty OK and a Cancel leave the address, the saved value and the loaded page
        // unchanged.
        typeAndPress((SettingDialog) ShadowDialog.getLatestDialog(), "", R.id.OK);
        activity.findViewById(R.id.iv_setting).performClick();
        typeAndPress((SettingDialog) ShadowDialog.getLatestDialog(), other, R.id.CANCEL);
        assertEquals(address, GV.url);
        assertEquals(address, PreferenceManager.getString(app, "CORN_SERVER_IP"));
        assertEquals(address + "/ui-pda/index.html", page(activity).getLastLoadedUrl());

        activity.findViewById(R.id.iv_setting).performClick();
        // A non-empty OK saves the new address and reloads the page from it.
        typeAndPress((SettingDialog) ShadowDialog.getLatestDialog(), other, R.id.OK);
        assertEquals(other, PreferenceManager.getString(app, "CORN_SERVER_IP"));
        assertEquals(other + "//ui-pda/index.html", page(activity).getLastLoadedUrl());
    }

    @Test
    public void refreshMenuReloadsThePage() throws Exception {
        MainActivity activity = launchWithServer();
        RoboMenu menu = new RoboMenu(activity);
        // The menu has to be inflated before its refresh item can be found.
        activity.onCreateOptionsMenu(menu);

        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.refresh)));
        assertEquals(1, page(activity).getReloadInvocations());
    }

    @Test
    public void backTwiceWithinTwoSecondsCloses() throws Exception {
        MainActivity activity = launchWithServer();
        // The first back press only shows a toast; a second one within two seconds finishes the
        // activity.
        pressBack(activity);
        assertEquals("뒤로가기를 한번 더 누르면 종료됩니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    static void pressBack(Activity activity) {
        // Sends a whole key press, down then up, as a hardware key does.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void progressShowsWhileLoadingAndHidesOnEndOrError() throws Exception {
        MainActivity activity = launchWithServer();
        ShadowWebView page = page(activity);
        // onPageStarted shows the bar, and an HTTP error hides it just as onPageFinished does.
        page.getWebViewClient().onPageStarted(activity.wView, address, null);
        assertEquals(View.VISIBLE, activity.pBar.getVisibility());
        page.getWebViewClient().onReceivedHttpError(activity.wView, null, null);
        assertEquals(View.GONE, activity.pBar.getVisibility());
        page.getWebViewClient().onPageStarted(activity.wView, address, null);
        page.getWebViewClient().onPageFinished(activity.wView, address);
        assertEquals(View.GONE, activity.pBar.getVisibility());
    }

    @Test
    public void linkInThePageLoadsThatLink() throws Exception {
        MainActivity activity = launchWithServer();
        // Returning true means the activity itself loaded the URL into the same WebView.
        assertTrue(page(activity).getWebViewClient().shouldOverrideUrlLoading(activity.wView, address + "/ui-pda/next.html"));
        assertEquals(address + "/ui-pda/next.html", page(activity).getLastLoadedUrl());
    }

    @Test
    public void javascriptAlertAndConfirmAnswerThePage() throws Exception {
        MainActivity activity = launchWithServer();
        // Index 0 records the alert's result and index 1 the first confirm's.
        boolean[] confirmed = new boolean[2];
        // The JsResult listener receives the result when the dialog confirms or cancels it; the
        // positive button confirms.
        JsResult alert = new JsResult(r -> confirmed[0] = r.getResult());
        page(activity).getWebChromeClient().onJsAlert(activity.wView, address, "저장됨", alert);
        press(AlertDialog.BUTTON_POSITIVE);
        JsResult ok = new JsResult(r -> confirmed[1] = r.getResult());
        page(activity).getWebChromeClient().onJsConfirm(activity.wView, address, "삭제?", ok);
        press(AlertDialog.BUTTON_POSITIVE);
        JsResult cancel = new JsResult(r -> { });
        page(activity).getWebChromeClient().onJsConfirm(activity.wView, address, "삭제?", cancel);
        // The negative button cancels the JsResult.
        press(AlertDialog.BUTTON_NEGATIVE);

        assertTrue(confirmed[0] && confirmed[1]);
        assertTrue(shadowOf(cancel).wasCancelled());
    }

    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling lets click handlers posted to the main looper run before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void swipesCallThePage() throws Exception {
        MainActivity activity = launchWithServer();
        // A drag from x 400 to x 100 over 40 ms is a left swipe. Its 300 pixels exceed the
        // 100-pixel threshold, and its speed is well above 100 pixels per second.
        swipe(activity.wView, 400, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("nexacro.getApplication().leftSwipe()", page(activity).getLastEvaluatedJavascript());
        swipe(activity.wView, 100, 400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("nexacro.getApplication().rightSwipe()", page(activity).getLastEvaluatedJavascript());
    }

    static void swipe(View view, float fromX, float toX) {
        // All three events share one down time and keep y at 300, so diffY is zero and only x
        // counts. The middle move gives the detector a velocity.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    @Test
    public void bridgeShowsAndHidesTheKeyboardAndPicksTheImeMode() throws Exception {
        MainActivity activity = launchWithServer();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The WebView needs focus for the soft keyboard to show.
        activity.wView.requestFocus();

        bridge(activity).showKeyBoard();
        assertTrue(shadowOf(imm).isSoftInputVisible());
        bridge(activity).closeKeyBoard();
        // Hiding needs the looper idled, while showing took effect at once.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(imm).isSoftInputVisible());
        // setKeyBoard(1) shows the keyboard and setKeyBoard(0) hides it.
        bridge(activity).setKeyBoard(1);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        bridge(activity).setKeyBoard(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(imm).isSoftInputVisible());

        EditorInfo number = new EditorInfo();
        number.inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        // The activity's WebView fills privateImeOptions: numeric mode for number fields and
        // English for text fields.
        activity.wView.onCreateInputConnection(number);
        EditorInfo text = new EditorInfo();
        text.inputType = InputType.TYPE_CLASS_TEXT;
        activity.wView.onCreateInputConnection(text);
        assertEquals("defaultInputmode=numeric;", number.privateImeOptions);
        assertTrue(text.privateImeOptions.startsWith("defaultInputmode=english"));
    }

    @Test
    public void bridgeToastsPlaysSoundsAndKeepsTheUser() throws Exception {
        MainActivity activity = launchWithServer();
        MainActivity.AndroidBridge bridge = bridge(activity);

        bridge.alertMessage("입고 완료");
        assertEquals("입고 완료", ShadowToast.getTextOfLatestToast());

        bridge.soundSuccess();
        bridge.soundFail();
        // The private SoundPool is read by reflection to check that both clips were played.
        android.media.SoundPool pool = org.robolectric.util.ReflectionHelpers.getField(activity, "mSoundPool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.success));
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.err));

        bridge.setUserProfile("user01");
        // The user profile set through the bridge reads back unchanged.
        assertEquals("user01", bridge.getUserProfile());
    }

    @Test
    public void loginHidesTheSettingIconAndReloadShowsItAgain() throws Exception {
        MainActivity activity = launchWithServer();
        // LoginFinish and reLoad run off the main thread, as page calls do. Idling afterwards lets
        // their posted UI work happen: the setting icon is hidden, then shown again, and the page
        // reloads once.
        onBridgeThread(() -> { bridge(activity).LoginFinish(); return null; });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.iv.getVisibility());
        onBridgeThread(() -> { bridge(activity).reLoad(); return null; });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.iv.getVisibility());
        assertEquals(1, page(activity).getReloadInvocations());
    }

    /** The page calls the bridge on a thread of its own, not on the main thread. */
    static void onBridgeThread(Callable<Void> call) throws Exception {
        // get() waits for the call on a new single thread and rethrows any exception it raised.
        Executors.newSingleThreadExecutor().submit(call).get();
    }
}
