/*
 * WebView that can hold the soft keyboard closed and steers the input method toward numeric or
 * English input. SetKeyBoardShow, or setKeyboard with 0 or non-zero, sets mShowKeyBoard and then
 * either opens the keyboard or starts hiding it. While the flag is false, every touch restarts a
 * short burst of hide requests, because a tap on a field can bring the keyboard back. mHandler
 * runs on the main looper and is shared by all bursts.
 */
package com.obvito.cornPdaWebC;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class BaseWebView extends WebView implements View.OnTouchListener {

    /**
     * When false the view keeps closing the keyboard; it is read on each touch and on each handler
     * tick.
     */
    private Boolean mShowKeyBoard = true;
    private Handler mHandler;

    public BaseWebView(Context context) throws Exception {
        super(context);
    }

    public BaseWebView(Context context, AttributeSet attrs) throws Exception {
        super(context, attrs);
    }

    @Override
    public WebSettings getSettings() {
        return super.getSettings();
    }

    public void SetKeyBoardShow(boolean show) {

        mShowKeyBoard = show;

        if (show) {
            openKeyboard();
        } else {
            ensureKeyboard();
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection ic = super.onCreateInputConnection(outAttrs);
        int outAttrsMode = outAttrs.imeOptions & EditorInfo.IME_MASK_ACTION;
        // Only the input class of the focused field picks the hint: number fields get the numeric
        // mode and every other class gets English.
        int mode = outAttrs.inputType & InputType.TYPE_MASK_CLASS;

        if (mode == InputType.TYPE_CLASS_NUMBER) {
            Log.d("sskk", "set IME Options is Number");
            outAttrs.privateImeOptions = "defaultInputmode=numeric;";
        } else {
            Log.d("sskk", "set IME Options is English");
            outAttrs.privateImeOptions = "defaultInputmode=english         ;";
        }
        return ic;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The burst starts before the WebView handles the touch, so a tap that focuses a field is
        // followed by hide requests.
        if (!mShowKeyBoard) {
            ensureKeyboard();
        }
        return super.onTouchEvent(event);
    }

    // Repeatedly hides the keyboard for a short period while it should stay hidden
    private void ensureKeyboard() {
        // The handler is made once and reused. Each message closes the keyboard while the flag is
        // false and queues the next message 10 ms later, so it keeps looping until its queue is
        // cleared.
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (!mShowKeyBoard)
                        closeKeyboard();
                    sendEmptyMessageDelayed(0, 10);
                }
            };
        }

        // Clearing first cancels any running loop and its pending stopper, so each call restarts
        // the full 100 ms window. With a tick every 10 ms that is about ten hide requests.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.sendEmptyMessage(0);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mHandler.removeCallbacksAndMessages(null);
            }
        }, 100);
    }

    public void closeKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }

    private void openKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * 0 hides the keyboard; any other value shows it.
     */
    public void setKeyboard(int choice) {
        SetKeyBoardShow(choice != 0);
    }

    @Override
    public void reload() {
        super.reload();
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                break;
        }
        return false;
    }
}
