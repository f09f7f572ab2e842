/*
 * Keeps the chosen question as LiveData for the setup screen, and writes or clears the code,
 * question and answer in the shared Prefs store.
 */
package model;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import base.Prefs;
import util.AppUtils;

/** The code lock setup's state: the question chosen, and saving or removing the lock. */
public class CodelockViewModel extends ViewModel {

    private final MutableLiveData<String> question = new MutableLiveData<>();
    private final Prefs prefs = new Prefs(AppUtils.getContext());

    public LiveData<String> getQuestion() {
        return question;
    }

    public void setQuestion(String q) {
        // setValue must run on the main thread.
        question.setValue(q);
    }

    public void save(String code, String question, String answer) {
        prefs.setCodelock(code, question, answer);
    }

    public void remove() {
        prefs.removeCodelock();
    }
}
