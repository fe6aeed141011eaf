/*
 * Builds an alert dialog with a colored HTML title and hint, a single text field and OK/Cancel
 * buttons. Subclasses implement onOkClicked to handle the entered text, and its return value
 * decides whether the dialog closes. The dialog must be opened through show, not create, so that
 * the OK button receives the replacement listener that can keep it open.
 */
package de.garlevik.www.haussteuerung;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.EditText;

abstract class PromptDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener {

    private final EditText input;

    PromptDialog(Context context, int title, int hint) {
        super(context);
        // The title is wrapped in a font tag and parsed as HTML to color it; Android N and newer
        // use the overload that takes flags.
        String text = "<font color=#2196f3>" + context.getString(title) + "</font>";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setTitle(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
        } else {
            //noinspection deprecation
            setTitle(Html.fromHtml(text));
        }
        String hintColor = "<font color=#666666>" + context.getString(hint) + "</font";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setMessage(Html.fromHtml(hintColor, Html.FROM_HTML_MODE_LEGACY));
        } else {
            //noinspection deprecation
            setMessage(Html.fromHtml(hintColor));
        }
        // One field per builder instance; the entered text is read from it when OK is pressed.
        input = new EditText(context);
        setView(input);
        setPositiveButton(R.string.okText, this);
        setNegativeButton(R.string.cancelText, this);
    }

    /**
     * Return true to accept the text and close the dialog, false to keep it open for correction.
     */
    public abstract boolean onOkClicked(String input);

    @Override
    public AlertDialog show() {
        // The builder's buttons close the dialog after every click, so OK gets a listener of its
        // own that leaves the dialog open when onOkClicked rejects the input.
        final AlertDialog dialog = super.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PromptDialog.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            }
        });
        return dialog;
    }

    /**
     * The default just closes the dialog; subclasses may override it to react to cancelling.
     */
    public void onCancelClicked(DialogInterface dialog) {
        dialog.dismiss();
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // Every button other than the positive one, i.e. Cancel, goes to onCancelClicked.
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            if (onOkClicked(input.getText().toString())) {
                dialog.dismiss();
            }
        } else {
            onCancelClicked(dialog);
        }
    }
}
