/*
 * Shows one text field for a server address, with OK and Cancel buttons that each report to the
 * listener set through setDialogListener and then dismiss the dialog. The text is passed on
 * exactly as typed, empty text included. What an empty or unchanged address means is left to the
 * listener.
 */
package com.obvito.cornPdaWebC;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Asks for the server address. OK hands the typed text to the listener, Cancel tells it so; both
 * close the dialog.
 */
public class SettingDialog extends Dialog {

    public interface CustomDialogListener {
        void onClicked(String ip);

        void onCancelClicked();
    }

    private CustomDialogListener customDialogListener;

    public SettingDialog(Context context) {
        super(context);
    }

    public void setDialogListener(CustomDialogListener customDialogListener) {
        this.customDialogListener = customDialogListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_dialog);

        // The OK handler captures the field, so it reads the text at the moment of the click, not
        // when the dialog was built.
        final EditText ip = findViewById(R.id.ip);
        findViewById(R.id.OK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialogListener.onClicked(ip.getText().toString());
                dismiss();
            }
        });
        findViewById(R.id.CANCEL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialogListener.onCancelClicked();
                dismiss();
            }
        });
    }
}
