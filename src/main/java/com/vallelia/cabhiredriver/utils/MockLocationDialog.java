/*
 * Shows a blocking alert built from layout_mock_location_alert_dialog, whose two buttons both
 * report to a DialogCallback with the code given to showWithCode. Views are bound once in the
 * constructor, and the one Dialog is reused, so labels and click listeners carry over between
 * calls. Cancelling notifies the callback before the dialog is dismissed.
 */
package com.vallelia.cabhiredriver.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.vallelia.cabhiredriver.R;
import com.vallelia.cabhiredriver.listeners.DialogCallback;

public class MockLocationDialog {

    private DialogCallback listener;
    private TextView tv_message;
    private TextView tv_title;
    private TextView tv_ok;
    private TextView tv_no;
    private Context context;
    private Dialog dialog;

    public MockLocationDialog(Context context, DialogCallback listener){
        this.context = context;
        this.listener = listener;
        dialog = new Dialog(this.context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_mock_location_alert_dialog);
        bindViews(dialog);
    }

    private void bindViews(Dialog dialog) {
        tv_message = dialog.findViewById(R.id.tv_message);
        tv_title = dialog.findViewById(R.id.tv_title);
        tv_ok = dialog.findViewById(R.id.tv_ok);
        tv_no = dialog.findViewById(R.id.tv_no);
        // Both buttons start visible, labelled OK and Cancel.
        setButtons("OK","Cancel",true);
    }

    private void setNoButton(boolean visibility,String text) {
        // The label only changes when the button is being shown; a hidden button keeps its old
        // text.
        if (visibility) {
            tv_no.setText(text);
        }
        tv_no.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    private void setOkText(String text) {
        tv_ok.setText(text);
        tv_ok.setVisibility(View.VISIBLE);
    }

    public void setButtons(String ok,String no,boolean visibility){
        setOkText(ok);
        setNoButton(visibility,no);
    }

    public void showWithCode(String message, final int code) {
        tv_title.setText(context.getString(R.string.mock_alert));
        tv_message.setText(message);
        // The OK button leaves the dialog open; the listener decides what to do.
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMockAlertConfirmed(code);
            }
        });
        tv_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before dismiss, so it sees the dialog still on screen.
                listener.onMockAlertCancelled(code);
                dialog.dismiss();
            }
        });
        // Back presses and outside touches cannot close the dialog, so leaving it goes through the
        // buttons and their callbacks.
        dialog.setCancelable(false);
        dialog.show();
    }
}
