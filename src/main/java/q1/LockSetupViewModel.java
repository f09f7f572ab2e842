package q1;

import androidx.lifecycle.LiveData;

import model.CodelockViewModel;

/** The lock setup's state: model.CodelockViewModel under the names LockSetupActivity calls. */
public class LockSetupViewModel extends CodelockViewModel {

    public LiveData<String> getSelectedQuestion() {
        return getQuestion();
    }

    public void clear() {
        remove();
    }
}
