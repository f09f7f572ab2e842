/*
 * Form for creating, changing or removing the code lock. It takes a code of at least four
 * characters, a recovery question picked from a resource list, and an answer of at least two
 * characters. Saving checks the fields in that order, stores them through CodelockViewModel, syncs
 * the new values and opens the activated screen. Removing asks for confirmation, clears the lock
 * and opens the deactivated screen. Either follow-up screen returns with request code 21 or 22,
 * which finishes this form with RESULT_OK. Back and the home arrow both go through handleExit.
 */
package com.bratevan.diary.activity.codelock;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.bratevan.diary.R;

import base.BaseActivity;

import model.CodelockViewModel;

import util.AppLog;

public class CodelockSetup extends BaseActivity {


    private EditText codeInput;
    private Button questionButton;
    private EditText answerInput;

    /**
     * Holds the chosen question; validateQuestion reads it from here, not from the button text,
     * and it survives configuration changes.
     */
    private CodelockViewModel viewModel;


    private void handleExit() {

        // Leaving with edits asks whether to save; confirming runs saveCodelock, which can still
        // stop on a validation error.
        if (hasChanges()) {
            showSaveChangesDialog((dialog, which) -> onConfirmSaveDialog(dialog, which));
        } else {
            finish();
        }
    }


    private boolean hasChanges() {

        String code = codeInput.getText().toString().trim();
        String question = questionButton.getText().toString().trim();
        String answer = answerInput.getText().toString().trim();

        String origCode = prefs.getCode();
        String origQuestion = prefs.getQuestion();
        String origAnswer = prefs.getAnswer();

        // Stored values that are missing count as empty strings so they can be compared with empty
        // fields.
        if (null == origCode) {
            origCode = "";
        }

        if (null == origQuestion) {
            origQuestion = "";
        }

        if (null == origAnswer) {
            origAnswer = "";
        }

        // No stored code and an empty code field mean there is nothing to save, even if a question
        // or answer was filled in.
        if ("".equals(origCode) && "".equals(code)) {
            return false; // empty values are not an edition
        }

        // Compares the three values joined together. Example: stored "1234", question Q and answer
        // "ab" against the same typed values gives false; changing the code to "12345" gives true.
        return !(origCode + origQuestion + origAnswer).equals(code + question + answer);
    }


    private void onConfirmSaveDialog(DialogInterface dialogInterface, int i) {
        saveCodelock();
    }


    private void onQuestionClick(View view) {
        showQuestionPicker();
    }


    private void onQuestionIconClick(View view) {
        showQuestionPicker();
    }


    /**
     * Any editor action on the code field moves focus to the question button.
     */
    private boolean onCodeEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        questionButton.requestFocus();
        return true; // Hide keyboard
    }


    private boolean onAnswerEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

        // The keyboard action on the answer saves straight away when the answer is valid;
        // saveCodelock still checks the whole form.
        if (validateAnswer()) {
            findViewById(R.id.dummy).requestFocus();
            saveCodelock();
            return false; // Hide keyboard
        }

        return true; // Keep keyboard
    }


    private void onSaveClick(View view) {
        saveCodelock();
    }


    /**
     * Removes the stored lock, sends a null codelock setting for sync, then opens the deactivated
     * screen with request code 22.
     */
    private void deactivate(DialogInterface dialogInterface, int i) {
        viewModel.remove();
        syncSetting("codelock", null);
        startForResult(CodelockDeactivated.class, 22);
        analytics.logEvent("codelock_deactivated", new Bundle());
    }


    private void onRemoveClick(DialogInterface.OnClickListener deactivate, View view) {
        // The listener passed in is the deactivate callback built in onCreate; it runs only if the
        // user confirms.
        showConfirmDialog(getBaseContext().getString(R.string.deactivate_codelock_q), deactivate);
    }


    private void onQuestionSelected(String[] questions, AdapterView<?> adapterView, View view, int idx, long l) {

        // idx is a position in the same resource array the adapter shows, so it indexes questions
        // directly.
        String question = questions[idx];
        questionButton.setText(question);
        viewModel.setQuestion(question);
        // dialog holds the picker created by the latest showQuestionPicker call.
        dialog.dismiss();
    }


    private void saveCodelock() {

        hideKeyboard(answerInput);
        String code = codeInput.getText().toString().trim();
        String question = questionButton.getText().toString().trim();
        String answer = answerInput.getText().toString().trim();

        // The validators show their own errors. Otherwise the lock is saved only when a value
        // differs from preferences, and an unchanged form just closes. A null stored value never
        // equals a field, so the first save always counts as a change.
        if (!validateForm()) {
            AppLog.debug("invalid form");
        } else if (!code.equals(prefs.getCode()) || !question.equals(prefs.getQuestion()) || !answer.equals(prefs.getAnswer())) {
            // There are changes

            // Persist changes
            viewModel.save(code, question, answer);
            // Keys and values pair up by position across the pipe separators; the values are read
            // back from prefs after viewModel.save.
            syncSetting("codelock|recovery_email", prefs.getCode() + "|" + prefs.getRecoveryEmail());

            analytics.logEvent("codelock_activated", new Bundle());
            // Request code 21 comes back through onActivityResult and closes this form.
            startForResult(CodelockActivated.class, 21);
        } else {
            finish();
        }
    }


    private void showQuestionPicker() {

        // Moves focus to the answer field and hides the keyboard before the dialog is built.
        answerInput.requestFocus();
        hideKeyboard(codeInput);

        View dialogView = View.inflate(this, R.layout.inc_questions_dialog, null);
        dialog = new AlertDialog.Builder(this).create();
        dialog.setView(dialogView);

        String[] questions = getResources().getStringArray(R.array.recovery_questions);
        ListView choicesList = (ListView) dialogView.findViewById(R.id.list);
        choicesList.setAdapter(new QuestionAdapter(this));
        choicesList.setOnItemClickListener((adapterView, view, idx, l) -> onQuestionSelected(questions, adapterView, view, idx, l));

        dialog.show();
    }


    private boolean validateAnswer() {

        boolean cancel = false;
        int errorString = -1;
        answerInput.setError(null);

        String answer = answerInput.getText().toString().trim();

        // Two characters minimum after trimming: "" gives mandatory, "a" gives too_short, and "ab"
        // passes.
        if (answer.length() < 1) {
            cancel = true;
            errorString = R.string.mandatory;
        } else if (answer.length() < 2) {
            cancel = true;
            errorString = R.string.too_short;
        }

        if (cancel) {
            showToast(errorString);
            answerInput.setError(getString(errorString));
            answerInput.requestFocus();
            return false;
        }

        return true;
    }

    private boolean validateCode() {

        boolean cancel = false;
        int errorString = -1;
        codeInput.setError(null);

        String code = codeInput.getText().toString().trim();

        // Four characters minimum after trimming: "" gives mandatory, "123" gives too_short, and
        // "1234" passes.
        if (code.length() < 1) {
            cancel = true;
            errorString = R.string.mandatory;
        } else if (code.length() < 4) {
            cancel = true;
            errorString = R.string.too_short;
        }

        if (cancel) {
            showToast(errorString);
            codeInput.setError(getString(errorString));
            codeInput.requestFocus();
            return false;
        }

        return true;
    }


    private boolean validateForm() {
        // Short-circuits, so only the first invalid field gets an error and focus.
        return validateCode() && validateQuestion() && validateAnswer();
    }


    private boolean validateQuestion() {

        questionButton.setError(null);
        String question = viewModel.getQuestion().getValue();

        // The question is set only by the picker or when onCreate loads it from prefs; null means
        // neither happened.
        if (null == question) {
            showMessageText(getString(R.string.select_question));
            questionButton.setError(getString(R.string.mandatory));
            return false;
        }

        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        AppLog.debug("requestCode: " + requestCode + ", resultCode:" + resultCode);

        if (requestCode == 21 || requestCode == 22) {
            setResult(RESULT_OK);
            finish();
        }
    }


    @Override
    public void onBackPressed() {

        AppLog.debug("yay!");
        // Back goes to handleExit instead of the default, so unsaved edits are offered for saving.
        handleExit();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_codelock_setup);
        findViewById(R.id.question_group).setVisibility(View.VISIBLE);
        setToolbarTitle(R.string.codelock_setup);

        codeInput = (EditText) findViewById(R.id.code);
        questionButton = (Button) findViewById(R.id.recovery_question);
        ImageView questionIcon = (ImageView) findViewById(R.id.ic_question);
        answerInput = (EditText) findViewById(R.id.answer);

        questionButton.setOnClickListener(view -> onQuestionClick(view));
        questionIcon.setOnClickListener(view -> onQuestionIconClick(view));

        viewModel = new ViewModelProvider(this).get(CodelockViewModel.class);

        Button saveButton = (Button) findViewById(R.id.btn_save);
        Button removeButton = (Button) findViewById(R.id.remove);

        prepareInput(codeInput);
        prepareInput(answerInput);
        applyFont(questionButton);

        codeInput.setOnEditorActionListener((view, i, keyEvent) -> onCodeEditorAction(view, i, keyEvent));
        codeInput.clearFocus();

        answerInput.setOnEditorActionListener((view, i, keyEvent) -> onAnswerEditorAction(view, i, keyEvent));
        answerInput.clearFocus();
        answerInput.setTextColor(getResources().getColor(android.R.color.black));

        saveButton.setOnClickListener(view -> onSaveClick(view));

        DialogInterface.OnClickListener deactivate = (dialog, which) -> deactivate(dialog, which);

        // The remove button is shown only when a lock already exists.
        if (prefs.hasCodelock()) {
            removeButton.setVisibility(View.VISIBLE);
        }

        removeButton.setOnClickListener(view -> onRemoveClick(deactivate, view));

        // Fields are filled from prefs only on a fresh start; after recreation the ViewModel still
        // holds the chosen question.
        if (null == savedInstanceState) {

            codeInput.setText(prefs.getCode());
            codeInput.setSelection(codeInput.length());

            String question = prefs.getQuestion();

            if (null != question) {
                questionButton.setText(question);
                viewModel.setQuestion(question);
            }

            String answer = prefs.getAnswer();

            if (null != answer) {
                answerInput.setText(answer);
            }
        }

        // Gives focus to a placeholder view so neither input starts focused.
        findViewById(R.id.dummy).requestFocus();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            handleExit();
        }

        return true;
    }


    /**
     * Lists the recovery questions from the same resource array that showQuestionPicker uses for
     * lookups.
     */
    static class QuestionAdapter extends BaseAdapter {

        private final String[] questions;
        private final Context context;

        QuestionAdapter(Context context) {
            this.context = context;
            questions = context.getResources().getStringArray(R.array.recovery_questions);
        }

        @Override
        public String getItem(int i) {
            return questions[i];
        }

        @Override
        public int getCount() {
            return questions.length;
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; the click handler uses the position instead.
            return 0;
        }

        @Override
        @SuppressLint("ViewHolder")
        public View getView(int i, View view, ViewGroup viewGroup) {

            String q = getItem(i);
            // Inflates a new row on every call instead of reusing the recycled view; the matching
            // lint warning is suppressed.
            view = View.inflate(context, R.layout.inc_question_list_item, null);
            ((TextView) view.findViewById(R.id.font)).setText(q);
            return view;
        }
    }
}
