/*
 * Shows a non-cancelable, centered dialog with one message and one confirm button, taken from the
 * host app's kbzsdk_dialog layout and its message and confirm ids, all looked up by name. Callers
 * construct it, optionally set an OnConfirmListener, then call show; onCreate inflates and sizes
 * the window and binds the views, and tapping confirm runs the listener and then dismisses the
 * dialog.
 */
package com.torvivel.payment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class PromptDialog extends Dialog implements View.OnClickListener {


    /**
     * Used to resolve layout and view ids by name against the host app's package.
     */
    private Context context;
    private String message;
    private TextView messageView, confirmButton;
    private OnConfirmListener listener;
    private String buttonText;

    public PromptDialog(Context context, int themeResId, String message, String btnMSG) {
        super(context, themeResId);
        this.context = context;
        this.message = message;
        this.buttonText = btnMSG;

    }

    /**
     * Called from onCreate after setContentView, because findViewById needs the inflated layout;
     * an id absent from that layout leaves the matching view null.
     */
    private void initViews() {
        int messageId = context.getResources().getIdentifier("message", "id", context.getPackageName());
        int confirmId = context.getResources().getIdentifier("confirm", "id", context.getPackageName());

        messageView = findViewById(messageId);
        confirmButton = findViewById(confirmId);
        confirmButton.setOnClickListener(this);
        messageView.setText(message);
        confirmButton.setText(buttonText);
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // The confirm id is looked up again here, so only clicks on that view run the listener and
        // dismiss.
        int confirmId = context.getResources().getIdentifier("confirm", "id", context.getPackageName());
        if (confirmId == v.getId()) {
            if (listener != null) {
                listener.onConfirm(this);
            }
            // Dismisses even when no listener is set; with back and outside taps disabled, this is
            // the only way shown here for the dialog to close.
            this.dismiss();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layoutId = context.getResources().getIdentifier("kbzsdk_dialog", "layout", context.getPackageName());
        setContentView(layoutId);
        // These two calls turn off outside-touch and back-key dismissal, leaving the confirm
        // button as the exit.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Width is 85% of the screen width reported by DisplayHelper, so 1080 px gives 918 px; the
        // height wraps the content.
        params.width = (int) (DisplayHelper.getInstance(context).getScreenWidth() * 0.85f);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
        initViews();
    }

    /**
     * Receives this dialog just before it is dismissed.
     */
    public interface OnConfirmListener {
        void onConfirm(Dialog dialog);
    }


}
