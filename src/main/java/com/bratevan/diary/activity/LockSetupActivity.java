/*
 * Creates, edits or removes the code lock: the user types a code, picks a recovery question from a
 * dialog and types an answer, and the view model stores or removes them. The chosen question lives
 * in the view model, so it survives recreation. The form is filled from the inherited recovery
 * data only on a first start. Dialog outcomes arrive as fragment results under three request keys,
 * and the confirm key, used after both saving and deactivating, ends the screen.
 */
package com.bratevan.diary.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import androidx.fragment.app.DialogFragment;

import com.bratevan.diary.R;

import h1.BillingActivity;

import k1.QuestionDialogFragment;

import l1.UiHelper;

import util.AppUtils;
import p1.DebugLog;

import model.CodelockViewModel;

public class LockSetupActivity extends BillingActivity {

	private CodelockViewModel viewModel;

	private EditText codeField;
	private TextView questionView;
	private EditText answerField;

	private void onSaveClick(View v) {
		save();
	}

	private void onConfirmResult(String key, Bundle bundle) {
		finish();
	}

	private void onDeactivateResult(String key, Bundle bundle) {
		deactivate();
	}

	/**
	 * A new question clears the previous answer and the question's error, since an answer typed
	 * for another question no longer fits.
	 */
	private void onQuestionResult(String key, Bundle bundle) {
		DebugLog.log("requestKey: " + key);
		String q = bundle.getString("q");
		DebugLog.log("q: " + q);
		questionView.setText(q);
		questionView.setError(null);
		answerField.setText(null);
		viewModel.setQuestion(q);
	}

	private void showQuestionDialog() {
		// An existing dialog with this tag is reused, so only one instance is created; one that is
		// already shown stays as it is.
		DialogFragment fragment = (QuestionDialogFragment)
			getSupportFragmentManager().findFragmentByTag("TAG_QUESTION_DIALOG");
		if (fragment == null) {
			fragment = QuestionDialogFragment.newInstance("REQUEST_KEY_QUESTION");
		}

		if (!fragment.isAdded()) fragment.show(getSupportFragmentManager(), "TAG_QUESTION_DIALOG");
	}

	private void save() {
		AppUtils.hideKeyboard(this, answerField);

		if (!validateInput()) return;

		String code = AppUtils.getText(codeField).trim();
		// The question is read from the view model rather than the label, and validation has
		// already ensured it is not null.
		String question = viewModel.getQuestion().getValue();
		String answer = answerField.getText().toString().trim();

		// The values are stored first, then the confirmation is shown. Its result under the
		// confirm key reaches onConfirmResult, which finishes the activity.
		viewModel.save(code, question, answer);

		UiHelper.showResult(getSupportFragmentManager(),
			"REQUEST_KEY_CONFIRM", getString(R.string.codelock_activated));
	}

	private boolean isAnswerValid() {
		int error = 0;
		String answer = answerField.getText().toString().trim();
		answerField.setError(null);

		// A trimmed length of 0 gives mandatory and 1 gives too short, so "a" fails and "ab"
		// passes.
		if (answer.length() < 1) {
			error = R.string.mandatory;
		} else if (answer.length() < 2) {
			error = R.string.too_short;
		}


		if (error != 0) {
			UiHelper.showToast(this, error);
			answerField.setError(UiHelper.getErrorText(this, error));
			answerField.requestFocus();
			return false;
		} else {
			return true;
		}
	}

	private boolean isCodeValid() {
		int error = 0;
		String code = codeField.getText().toString().trim();
		codeField.setError(null);

		// A code needs at least four characters after trimming: "123" is too short and "1234"
		// passes.
		if (code.length() < 1) {
			error = R.string.mandatory;
		} else if (code.length() < 4) {
			error = R.string.too_short;
		}

		if (error != 0) {
			UiHelper.showToast(this, error);
			codeField.setError(UiHelper.getErrorText(this, error));
			codeField.requestFocus();
			return false;
		} else {
			return true;
		}
	}

	private boolean validateInput() {
		// Checks run in form order and stop at the first failure, so only one field at a time gets
		// a new error and the focus.
		return isCodeValid() && isQuestionSelected() && isAnswerValid();
	}

	private boolean isQuestionSelected() {
		String selectedQuestion = viewModel.getQuestion().getValue();
		if (selectedQuestion == null) {
			UiHelper.showToast(this, R.string.select_question);
			questionView.setError(UiHelper.getErrorText(this, R.string.mandatory));
			return false;
		}
		return true;
	}

	private void deactivate() {
		viewModel.remove();
		UiHelper.showResult(getSupportFragmentManager(),
			"REQUEST_KEY_CONFIRM", getString(R.string.codelock_deactivated));
	}

	private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		DebugLog.log("click: " + actionId);
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			save();
		}
		return true;
	}

	private void onQuestionClick(View v) {
		showQuestionDialog();
	}

	private void onDropdownClick(View v) {
		showQuestionDialog();
	}

	private void onRemoveClick(View v) {
		UiHelper.confirm(getSupportFragmentManager(),
			"REQUEST_KEY_DEACTIVATE", R.string.are_you_sure);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock_setup);

		viewModel = new ViewModelProvider(this).get(CodelockViewModel.class);

		codeField = findViewById(R.id.code);
		Button saveButton = findViewById(R.id.save);
		Button removeButton = findViewById(R.id.remove);
		questionView = findViewById(R.id.question);
		answerField = findViewById(R.id.answer);
		ImageView dropdown = findViewById(R.id.dropdown);

		answerField.setOnEditorActionListener(this::onEditorAction);
		UiHelper.showKeyboard(codeField);
		UiHelper.underline(questionView);
		UiHelper.showKeyboard(answerField);

		// Listeners
		questionView.setOnClickListener(this::onQuestionClick);
		dropdown.setOnClickListener(this::onDropdownClick);
		// Deactivation is offered only when a code is already stored; otherwise the button keeps
		// its layout visibility and has no listener.
		if (recoveryInfo.getCode() != null) {
			removeButton.setVisibility(View.VISIBLE);
			removeButton.setOnClickListener(this::onRemoveClick);
		}
		saveButton.setOnClickListener(this::onSaveClick);

		// On recreation the fields keep their restored text and the question stays in the view
		// model, so filling them again would overwrite what the user changed.
		if (savedInstanceState == null) {
			// Populate form fields.
			codeField.setText(recoveryInfo.getCode());
			codeField.setSelection(codeField.length());

			String question = recoveryInfo.getQuestion();
			if (question != null) {
				questionView.setText(question);
				viewModel.setQuestion(question);
			}

			String answer = recoveryInfo.getAnswer();
			if (answer != null) {
				answerField.setText(answer);
			}
		}

		// Listeners bound to this lifecycle owner are registered on every creation, so results
		// sent while the activity was being recreated still reach the new instance.
		getSupportFragmentManager().setFragmentResultListener("REQUEST_KEY_CONFIRM",
			this, this::onConfirmResult);
		getSupportFragmentManager().setFragmentResultListener("REQUEST_KEY_DEACTIVATE",
			this, this::onDeactivateResult);
		getSupportFragmentManager().setFragmentResultListener("REQUEST_KEY_QUESTION",
			this, this::onQuestionResult);

		// Set focus to 'dummy' view.
		findViewById(R.id.dummy).requestFocus();
	}

}
