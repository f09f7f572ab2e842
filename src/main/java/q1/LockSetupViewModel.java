package q1;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import base.Prefs;
import util.AppUtils;

/** The lock setup's state: the question chosen, and saving or clearing the lock. */
public class LockSetupViewModel extends ViewModel {

    private final MutableLiveData<String> question = new MutableLiveData<>();
    private final Prefs prefs = new Prefs(AppUtils.getContext());

    public LiveData<String> getSelectedQuestion() {
        return question;
    }

    public void setQuestion(String q) {
        question.setValue(q);
    }

    public void save(String code, String question, String answer) {
        prefs.setCodelock(code, question, answer);
    }

    public void clear() {
        prefs.removeCodelock();
    }
}
