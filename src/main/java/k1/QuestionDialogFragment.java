/*
 * Shows the recovery_questions array as a list; a tap sends the picked text as "q" through the
 * parent fragment manager under the request key from newInstance, for a listener registered on
 * that key.
 */
package k1;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bratevan.diary.R;

/** The list of security questions; the one picked is the fragment result "q" of the request key. */
public class QuestionDialogFragment extends DialogFragment {

    /**
     * The key lives in the arguments, so it survives the fragment being recreated.
     */
    public static QuestionDialogFragment newInstance(String requestKey) {
        QuestionDialogFragment fragment = new QuestionDialogFragment();
        Bundle args = new Bundle();
        args.putString("key", requestKey);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] questions = getResources().getStringArray(R.array.recovery_questions);
        return new AlertDialog.Builder(requireContext())
                .setItems(questions, (d, which) -> {
                    Bundle result = new Bundle();
                    // The question's text is sent, not its index.
                    result.putString("q", questions[which]);
                    getParentFragmentManager().setFragmentResult(requireArguments().getString("key"), result);
                })
                .create();
    }
}
