/*
 * Shows a message under a title chosen by the sign of a result code, and on OK calls the listener
 * before dismissing itself. The message and result are fixed in the constructor and only read in
 * onCreate. setDialogListener has to be called before the user can press OK.
 */
package com.obvito.cornPdaWebC;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shows a server reply's message; a negative result is titled as an error. OK tells the listener
 * and closes.
 */
public class ResultDialog extends Dialog {

    public interface CustomDialogListener {
        void onClicked();
    }

    private final String message;
    private final int result;
    private CustomDialogListener customDialogListener;

    public ResultDialog(Context context, String message, int result) {
        super(context);
        this.message = message;
        this.result = result;
    }

    public void setDialogListener(CustomDialogListener customDialogListener) {
        this.customDialogListener = customDialogListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.result_dialog);

        ((TextView) findViewById(R.id.title)).setText(result < 0 ? "오류" : "확인");
        ((TextView) findViewById(R.id.message)).setText(message);
        findViewById(R.id.OK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialogListener.onClicked();
                dismiss();
            }
        });
    }
}
