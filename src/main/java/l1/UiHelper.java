/*
 * Wraps toasts, strings, the soft keyboard and underlining, plus one DialogFragment used two ways:
 * showResult gives a message with OK and reports on every dismissal, while confirm gives a yes/no
 * question and reports only on yes. Both report an empty Bundle as the fragment result under the
 * request key. The caller must register a result listener for that key on the same
 * FragmentManager.
 */
package l1;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.bratevan.diary.R;

/** Small helpers of the lock screens: toasts, errors, the keyboard and result dialogs. */
public final class UiHelper {

    private UiHelper() {
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static CharSequence getErrorText(Context context, int resId) {
        return context.getString(resId);
    }

    public static void showKeyboard(View view) {
        // Focus first, since the input method shows the keyboard only for the focused view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // When the manager is null, no keyboard is shown.
        if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void underline(TextView view) {
        SpannableString text = new SpannableString(view.getText());
        // The span covers the whole current text; a later setText replaces it and drops the
        // underline.
        text.setSpan(new UnderlineSpan(), 0, text.length(), 0);
        view.setText(text);
    }

    /** Shows the text until it is read (a long toast). */
    public static void showMessage(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /** A message with OK; closing it sets the fragment result of the request key. */
    public static void showResult(FragmentManager fm, String requestKey, String message) {
        // The request key doubles as the fragment tag.
        ResultDialog.of(requestKey, message, 0, false).show(fm, requestKey);
    }

    /** A question with yes and no; only yes sets the fragment result of the request key. */
    public static void confirm(FragmentManager fm, String requestKey, int messageResId) {
        ResultDialog.of(requestKey, null, messageResId, true).show(fm, requestKey);
    }

    /** The dialog of showResult and confirm. */
    public static class ResultDialog extends DialogFragment {

        /**
         * Either message or messageRes carries the text; messageRes 0 means the message string is
         * used.
         */
        static ResultDialog of(String requestKey, String message, int messageRes, boolean question) {
            ResultDialog dialog = new ResultDialog();
            Bundle args = new Bundle();
            args.putString("key", requestKey);
            args.putString("message", message);
            args.putInt("message_res", messageRes);
            args.putBoolean("question", question);
            dialog.setArguments(args);
            return dialog;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = requireArguments();
            String key = args.getString("key");
            // A non-zero resource wins, so confirm's null message is never used; showResult passes
            // 0 and shows its string.
            String message = args.getInt("message_res") != 0 ? getString(args.getInt("message_res")) : args.getString("message");
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext()).setMessage(message);
            if (args.getBoolean("question")) {
                // Only this button sets the result; no and dismissing set nothing.
                builder.setPositiveButton(R.string.yes, (d, w) -> getParentFragmentManager().setFragmentResult(key, new Bundle()));
                builder.setNegativeButton(R.string.no, null);
            } else {
                builder.setPositiveButton(android.R.string.ok, null);
            }
            return builder.create();
        }

        @Override
        public void onDismiss(@NonNull android.content.DialogInterface dialog) {
            super.onDismiss(dialog);
            Bundle args = getArguments();
            // Only for plain messages: the result fires for OK, back or an outside tap alike.
            // isAdded guards getParentFragmentManager, which throws once the fragment is detached.
            if (args != null && !args.getBoolean("question") && isAdded()) {
                getParentFragmentManager().setFragmentResult(args.getString("key"), new Bundle());
            }
        }
    }
}
