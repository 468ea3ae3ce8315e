/*
 * Stand-in for the support library's AlertDialog as the app's shrunk build names it
 * (android.support.v7.app.c, its builder c.a): hands on to the framework's AlertDialog.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    c(Context context) {
        super(context);
    }

    public static class a {
        private final c dialog;

        public a(Context context) {
            dialog = new c(context);
        }

        /**
         * The dialog closes when touched outside.
         */
        public a a() {
            dialog.setCanceledOnTouchOutside(true);
            return this;
        }

        /**
         * The content view.
         */
        public a a(View view) {
            dialog.setView(view);
            return this;
        }

        /**
         * The message.
         */
        public a b(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        /**
         * The positive button, labelled OK.
         */
        public a a(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
            return this;
        }

        /**
         * The negative button, labelled Cancel.
         */
        public a b(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        public c b() {
            return dialog;
        }
    }
}
