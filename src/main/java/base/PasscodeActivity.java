package base;

import android.widget.Toast;

/** A screen that shows a code: base.BaseActivity with its messages. */
public abstract class PasscodeActivity extends BaseActivity {

    /** Shows the text until it is read (a long toast). */
    protected void showMessage(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
}
