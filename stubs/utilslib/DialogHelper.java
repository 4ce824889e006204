// Stand-in for the maker's utility library: builds and shows an alert dialog.
package utilslib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

public final class DialogHelper {
    public static AlertDialog showDialog(Activity activity, String title, String message, View content,
            boolean cancelable, int iconResId, String positiveLabel, DialogInterface.OnClickListener positiveListener,
            String negativeLabel, DialogInterface.OnClickListener negativeListener) {
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setView(content)
                .setCancelable(cancelable)
                .setIcon(iconResId)
                .setPositiveButton(positiveLabel, positiveListener)
                .setNegativeButton(negativeLabel, negativeListener)
                .setOnCancelListener(dialog -> {
                    // a dialog closed with back ends as its Cancel button does
                    if (negativeListener != null) {
                        negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                })
                .show();
    }
}
