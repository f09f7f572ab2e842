package base;

import com.bratevan.diary.R;

/** A full-screen status message, in the status layout. */
public abstract class StatusActivity extends MessageActivity {

    @Override
    protected int getLayout() {
        return R.layout.activity_status;
    }
}
