package base;

import com.bratevan.diary.R;

/** A full-screen warning message, in the warning layout. */
public abstract class WarningActivity extends MessageActivity {

    @Override
    protected int getLayout() {
        return R.layout.activity_warning;
    }
}
