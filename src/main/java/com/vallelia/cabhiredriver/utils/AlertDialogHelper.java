/*
 * Wraps one reusable Android Dialog built from layout_alert_dialog, with a title, a message and
 * two text-view buttons. The constructor inflates the layout and binds the four views once. Every
 * later show call reuses those same views, so button labels, visibility and click listeners set by
 * one call carry into the next until overwritten. showWithListener reports only the OK press to
 * the DialogListener, passing the caller's code, while showMessage just displays text with a
 * single OK button.
 */
package com.vallelia.cabhiredriver.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.vallelia.cabhiredriver.R;
import com.vallelia.cabhiredriver.listeners.DialogListener;

public class AlertDialogHelper {
    private TextView tv_message;
    private TextView tv_title;
    private TextView tv_ok;
    private TextView tv_no;
    private Dialog dialog;

    private Context context;
    private DialogListener listener;

    public AlertDialogHelper(Context context, DialogListener listener) {
        this.context = context;
        this.listener = listener;
        dialog = new Dialog(this.context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_alert_dialog);
        bindViews(dialog);
    }

    private void bindViews(Dialog dialog) {
        tv_message = dialog.findViewById(R.id.tv_message);
        tv_title = dialog.findViewById(R.id.tv_title);
        tv_ok = dialog.findViewById(R.id.tv_ok);
        tv_no = dialog.findViewById(R.id.tv_no);
        // Both buttons start visible, labelled OK and Cancel; callers may replace this with
        // setButtons before showing.
        setButtons("OK", "Cancel", true);
    }

    private void setNoButton(boolean visibility, String text) {
        // A hidden button keeps its previous label, because the text is only written when the
        // button is made visible.
        if (visibility) {
            tv_no.setText(text);
        }
        tv_no.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    private void setOkText(String text) {
        tv_ok.setText(text);
        tv_ok.setVisibility(View.VISIBLE);
    }

    public void setButtons(String ok, String no, boolean visibility) {
        setOkText(ok);
        setNoButton(visibility, no);
    }

    public void showWithListener(String message, final int code) {
        tv_title.setText(context.getString(R.string.alert));
        tv_message.setText(message);
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first, so it is already closed when the listener runs.
                dialog.dismiss();
                listener.onDialogAction(code);
            }
        });
        tv_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Back presses and outside touches cannot close the dialog, so the buttons are the only
        // way out; Cancel closes it without any callback.
        dialog.setCancelable(false);
        dialog.show();
    }

    public void showMessage(String title, String message) {
        tv_title.setText(title);
        tv_message.setText(message);
        // Hides Cancel on this shared dialog, and it stays hidden for later showWithListener calls
        // until setButtons turns it back on.
        setButtons("OK", "Cancel", false);

        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        tv_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }
}
