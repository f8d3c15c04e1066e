/*
 * Shows a confirm dialog built from a shared layout, and keeps at most one dialog per activity in
 * a static map keyed by the activity's toString(). showConfirm first calls dismissAlert for the
 * same key, so a new dialog replaces any earlier one. Both buttons route through dismissAlert,
 * which dismisses the dialog and drops its entry.
 */
package tw.com.synerix.eyeskyview;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

public class CustomDialogView {

    /**
     * The static map outlives any one activity; an entry stays until dismissAlert removes it, and
     * it holds the Dialog together with the activity context the Dialog was built with.
     */
    private static HashMap<String, Dialog> dialogs = new HashMap<>();

    /**
     * 系統訊息框
     */
    public static Dialog showConfirm(final Activity activity, String title, String message, View.OnClickListener confirmClick) {
        dismissAlert(activity);

        Dialog dialog = createBasicDialog(activity);
        // Registered before show so that the button handlers and a later showConfirm can find and
        // close this dialog.
        dialogs.put(activity.toString(), dialog);

        TextView dialogContent = dialog.findViewById(R.id.dialog_content);
        dialogContent.setText(message);

        TextView dialogSureBtn = dialog.findViewById(R.id.dialog_btn_sure);
        TextView dialogCancelBtn = dialog.findViewById(R.id.dialog_btn_canncel);
        dialogSureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAlert(activity);
                if (confirmClick != null) {
                    confirmClick.onClick(v);
                }
            }
        });
        dialogCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAlert(activity);
            }
        });

        dialog.show();
        // On key-down of the back key the owning activity is finished; the listener returns false
        // either way, so the key is never reported as consumed.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN))
                {
                    //退出程序
                    activity.finish();
                    return false;
                }
                return false;
            }
        });
        return dialog;
    }


    //關閉通知框
    public static void dismissAlert(Activity activity) {
        // The map entry is dropped whether or not the dialog was still showing.
        Dialog dialog = dialogs.get(activity.toString());
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialogs.remove(activity.toString());
        }
    }

    //建立通知框資訊
    private static Dialog createBasicDialog(Activity activity) {
        Dialog dialog = new Dialog(activity, R.style.dialog_basic);
        dialog.setContentView(R.layout.dialog_custom_layout);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
