/*
 * Runs a web-based PDA client inside a WebView aimed at a server address kept in preferences, and
 * bridges that page to native features. onCreate asks for camera and storage permissions and wires
 * the settings icon to a SettingDialog. It then prepares a one-stream SoundPool, registers
 * AndroidBridge as the page's "Android" object and sets up a launcher that relays a camera OK
 * result back to the page. Last, it either loads the saved server or prompts for one. The server
 * address is shared through GV.url and the preference key CORN_SERVER_IP, and every change of
 * server goes through initWebView.
 */
package com.obvito.cornPdaWebC;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public class MainActivity extends AppCompatActivity {

    BaseWebView wView;
    Context mContext;
    ImageView iv;
    ProgressBar pBar;
    private SoundPool mSoundPool;
    /**
     * Sample IDs returned by SoundPool.load in onCreate; playSound passes them to play.
     */
    int soundSuccess;
    int soundFail;
    /**
     * Holds the single JavaScript alert or confirm dialog; the button handlers null it again so
     * the next script dialog is built with its own message.
     */
    AlertDialog mAlertDialog;
    AndroidBridge androidBridge;
    /**
     * Starts CameraActivity for showCamera; it is registered in onCreate because result launchers
     * must be registered before the activity reaches STARTED.
     */
    ActivityResultLauncher<Intent> launcher;

    /**
     * Silences the lint check that flags addJavascriptInterface further down.
     */
    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //권한이 부여되어 있는지 확인한다.
        if (checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            //권한이 있는 경우

            Log.d("sskk", "권한 설정 완료");
        } else {
            //권한을 요청한다.
            Log.d("sskk", "권한 설정 요청");
            // Request code 1 comes back in onRequestPermissionsResult, which does not test it;
            // setup below continues at once without waiting for the user's answer.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
        }
        // 전역변수로 설정한 context 및 webview 설정
        mContext = getApplicationContext();
        wView = findViewById(R.id.wView);
        iv = findViewById(R.id.iv_setting);
        // The gear icon lets the user change the server at any time until LoginFinish hides it;
        // reLoad shows it again.
        iv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // 서버 접속 설정을 위하여 설정화면 호출

                // 다이얼로그 생성
                SettingDialog setDialog = new SettingDialog(MainActivity.this);

                // 리스너 선언
                setDialog.setDialogListener(new SettingDialog.CustomDialogListener() {

                    @Override

                    public void onClicked(String ip) {

                        // An empty entry keeps the current server; otherwise the address goes into
                        // GV.url and preferences, so the next launch loads it directly, and the
                        // page is reloaded at once.
                        if (!"".equals(ip)) {

                            GV.url = ip;
                            PreferenceManager.setString(MainActivity.this, "CORN_SERVER_IP", ip);
                            initWebView(ip + "/");
                        }

                    }

                    @Override

                    public void onCancelClicked() {
                    }

                });
                setDialog.show();


            }
        });

        // The progress bar stays hidden until the WebView client's onPageStarted shows it.
        pBar = findViewById(R.id.pBar);
        pBar.setVisibility(View.GONE);

        // Alarm usage plays the beeps on the alarm stream, and a limit of one stream means a new
        // beep cuts off one still playing.
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        mSoundPool = new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .setMaxStreams(1)
                .build();

        // load is asynchronous, so a play call made before loading finishes can stay silent.
        soundSuccess = mSoundPool.load(this, R.raw.success, 1);
        soundFail = mSoundPool.load(this, R.raw.err, 1);


        androidBridge = new AndroidBridge(mContext, wView);
        // Registered before any page is loaded, because an added interface only becomes visible to
        // script on the next load; page code reaches it as window.Android.
        wView.addJavascriptInterface(androidBridge, "Android");

        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // Only RESULT_OK notifies the page; a cancelled camera screen sends nothing back.
            if (result.getResultCode() == Activity.RESULT_OK) {
                androidBridge.cameraCallback();

            }
        });

        GV.url = PreferenceManager.getString(this, "CORN_SERVER_IP");
        // An empty saved value means no server has been chosen yet, so the user is warned and
        // asked for one before anything loads.
        if (GV.url.equals("")) {
            Toast.makeText(mContext, "서버접속 설정이 되지 않았습니다.", Toast.LENGTH_LONG).show();
            SettingDialog setDialog = new SettingDialog(MainActivity.this);

            // 리스너 선언
            setDialog.setDialogListener(new SettingDialog.CustomDialogListener() {
                @Override
                public void onClicked(String ip) {
                    if (!"".equals(ip)) {
                        GV.url = ip;
                        PreferenceManager.setString(MainActivity.this, "CORN_SERVER_IP", ip);
                        initWebView(ip + "/");
                    }
                }

                @Override

                public void onCancelClicked() {
                }


            });
            setDialog.show();
        } else {
            initWebView(GV.url);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the loaded samples and the native player when the activity goes away.
        mSoundPool.release();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Refresh reloads whatever page the WebView currently shows, not the start page.
        if (id == R.id.refresh) {
            wView.reload();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Called on every change of server, so it replaces the client, settings and touch listener on
     * the same WebView rather than building a new one, then loads url + "/ui-pda/index.html".
     */
    public void initWebView(String url) {


        // 초기설정용 웹뷰설정.
        // 한글 지원을 위해 UTF-8 사용

        wView.getSettings().setDefaultTextEncodingName("UTF-8");
        wView.getSettings().setJavaScriptEnabled(true);

        wView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Each navigation shows the spinner, and onPageFinished or either error callback
                // hides it again.
                pBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                pBar.setVisibility(View.GONE);

                // Writes session cookies to storage after every page, so a login can survive the
                // process being stopped.
                CookieManager.getInstance().flush();
                Log.d("sskk", "Set Server url====================>" + url);


            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps every navigation, including links
                // to other hosts, inside this WebView instead of passing it to a browser.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
                super.onUnhandledKeyEvent(view, event);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Fires for error status codes on any resource, including images and scripts, and
                // it logs GV.url rather than the failing request.
                super.onReceivedHttpError(view, request, errorResponse);
                Log.d("sskk", "http errr" + GV.url);
                pBar.setVisibility(View.GONE);

            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Log.d("sskk", "errr" + GV.url);
                // Hides the spinner on network failures too, so it does not stay up when a page
                // never finishes.
                pBar.setVisibility(View.GONE);
            }
        });

        WebSettings ws;
        ws = wView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        ws.setAllowContentAccess(true);
        // The true argument also drops cached files on disk, so nothing fetched from an earlier
        // server is reused.
        wView.clearCache(true);

        // 웹 페이지 로딩


        wView.loadUrl(url + "/ui-pda/index.html");
        // This is the inner WebChromeClient below, which replaces script alert and confirm with
        // native dialogs.
        wView.setWebChromeClient(new WebChromeClient());


        // Swipes on the WebView are passed to the bridge, which runs the matching script function
        // in the page.
        wView.setOnTouchListener(new OnSwipeTouchListener(mContext, new OnSwipeTouchListener.TouchListener() {
            @Override
            public void onSwipeLeft() {
                Log.d("sskk", "Swipe left");
                androidBridge.leftSwipe();
            }

            @Override
            public void onSwipeRight() {
                Log.d("sskk", "Swipe Right");
                androidBridge.rightSwipe();
            }
        }));

    }

    private final long FINISH_INTERVAL_TIME    = 2000;
    private       long backPressedTime         = 0;
    @Override
    public void onBackPressed() {
        long tempTime        = System.currentTimeMillis();
        long intervalTime    = tempTime - backPressedTime;

        // A second Back within 2000 ms exits. Example: presses at 10000 and 11500 ms give a gap of
        // 1500, so the activity finishes. A press at 13000 ms gives 3000, so the time is stored
        // and a toast appears. backPressedTime starts at 0, so the first press always shows the
        // toast, and the 0 <= test rejects a clock that moved backwards.
        if(0 <= intervalTime && FINISH_INTERVAL_TIME >= intervalTime) {
            super.onBackPressed();
        }
        else {
            backPressedTime = tempTime;
            Toast.makeText(getApplicationContext(), "뒤로가기를 한번 더 누르면 종료됩니다.", Toast.LENGTH_SHORT).show();
        }
    }


    private class WebViewClientClass extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            view.loadUrl(request.getUrl().toString());
            return true;
        }
    }


    /**
     * Its name hides android.webkit.WebChromeClient inside this activity, so the plain constructor
     * call in initWebView gets this subclass.
     */
    private class WebChromeClient extends android.webkit.WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            if (mAlertDialog == null) {
                // The dialog cannot be cancelled, so the script, which waits until the result is
                // settled, resumes only through the OK button.
                mAlertDialog = new AlertDialog.Builder(view.getContext())
                        .setTitle("확인")
                        .setMessage(message)
                        .setIcon(R.drawable.img_info)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {

                                        // confirm releases the waiting script; clearing the field
                                        // lets the next alert build a dialog with its own message.
                                        result.confirm();
                                        mAlertDialog.dismiss();
                                        mAlertDialog = null;
                                    }
                                })
                        .setCancelable(false)
                        .create();
            }

            mAlertDialog.show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // OK answers the script's confirm with true through result.confirm and Cancel with
            // false through result.cancel; either button clears the shared field.
            if (mAlertDialog == null) {
                mAlertDialog = new AlertDialog.Builder(view.getContext())
                        .setTitle("확인")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {

                                        result.confirm();
                                        mAlertDialog.dismiss();
                                        mAlertDialog = null;
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {

                                        result.cancel();
                                        mAlertDialog.dismiss();
                                        mAlertDialog = null;
                                    }
                                })
                        .setCancelable(false)
                        .create();
            }

            mAlertDialog.show();
            return true;
        }
    }


    /**
     * Both sounds play at full volume on both channels, with priority 1, no loop (0) and normal
     * rate (1f).
     */
    private void playSound(boolean flag) {

        if (flag) {
            // success
            mSoundPool.play(soundSuccess, 1f, 1f, 1, 0, 1f);
        } else {
            // fail
            mSoundPool.play(soundFail, 1f, 1f, 1, 0, 1f);
        }

    }


    //요청한 권한에 대해 사용자가 허락했는지 거부했는지 알려주는 콜백 함수 입니다.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("sskk", "onRequestPermissionsResult");
        // 요청이 중단되면 결과 배열이 비어 있을 수 있다.
        if (grantResults.length > 1 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            //허락했을 때 할 일 입니다.
            Log.d("sskk", "Permission: " + permissions[0] + "was " + grantResults[0]);
        }

    }


    /**
     * Its methods are called by page script on a WebView background thread, so those that touch
     * views or run script post the work to the UI thread first.
     */
    final class AndroidBridge {
        Context context;
        BaseWebView view;
        /**
         * Created while onCreate builds the bridge on the main thread, so its posts run on the UI
         * thread.
         */
        public final Handler handler = new Handler();

        AndroidBridge(Context c, BaseWebView v) {
            context = c;
            view = v;
        }

        @JavascriptInterface
        public void showKeyBoard() {
            view.SetKeyBoardShow(true);
        }

        @JavascriptInterface
        public void closeKeyBoard() {
            view.SetKeyBoardShow(false);
        }

        @JavascriptInterface
        public void setKeyBoard(int flag) {
            view.setKeyboard(flag);
        }


        @JavascriptInterface
        public void alertMessage(String msg) {

            Log.d("sskk", msg);
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void rightSwipe() {

            // evaluateJavascript must run on the UI thread, so the call to the page's application
            // object is posted through the handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    view.evaluateJavascript("nexacro.getApplication().rightSwipe()", null);
                }
            });
        }

        @JavascriptInterface
        public void leftSwipe() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    view.evaluateJavascript("nexacro.getApplication().leftSwipe()", null);
                }

            });
        }

        /**
         * soundSuccess and soundFail let the page trigger the success or error beep through
         * playSound.
         */
        @JavascriptInterface
        public void soundSuccess() {
            playSound(true);
        }

        @JavascriptInterface
        public void soundFail() {
            playSound(false);
        }

        @JavascriptInterface
        public void LoginFinish() {
            Log.d("sskk", "LoginFinish...........");
            // Posted to the view because the call arrives off the UI thread; hiding the gear stops
            // server changes after login.
            iv.post(new Runnable() {
                @Override
                public void run() {
                    iv.setVisibility(View.GONE);
                }});
        }

        @JavascriptInterface
        public void logOut() {
            // Ends the whole process at once instead of finishing the activity.
            System.exit(0);

        }

        @JavascriptInterface
        public void reLoad() {
            wView.post(new Runnable() {
                @Override
                public void run() {
                    // Shows the gear again so the server can be changed, then reloads the current
                    // page.
                    iv.setVisibility(View.VISIBLE);
                    wView.reload();
                }});
        }

        @JavascriptInterface
        public void cameraCallback() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    view.evaluateJavascript("nexacro.getApplication().cameraCallback()", null);
                }
            });
        }

        @JavascriptInterface
        public void showCamera(String dc_cd, String gubun, String io_no, String user_id, String mode) {
            // The five strings become extras for CameraActivity, and its OK result comes back
            // through launcher to cameraCallback.
            Intent intent = new Intent(MainActivity.this, CameraActivity.class);
            intent.putExtra("DC_CD", dc_cd);
            intent.putExtra("GUBUN", gubun);
            intent.putExtra("IO_NO", io_no);
            intent.putExtra("USER_ID", user_id);
            intent.putExtra("MODE", mode);

            launcher.launch(intent);

        }

        @JavascriptInterface
        public void setUserProfile(String UserID) {
            Log.d("sskk", "setUserProfile" + UserID);
            // Saved under "ID" so getUserProfile can return it to the page after a restart.
            PreferenceManager.setString(MainActivity.this, "ID", UserID);
        }

        @JavascriptInterface
        public String getUserProfile() {
            Log.d("sskk", "getUserProfile");
            return PreferenceManager.getString(MainActivity.this, "ID");
        }
    }

}
