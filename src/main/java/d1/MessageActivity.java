package d1;

/** base.MessageActivity under the names of its d1 callers. */
public abstract class MessageActivity extends base.MessageActivity {

    protected void setTitleResource(int titleRes) {
        setToolbarTitle(titleRes);
    }

    protected void setIconResource(int drawableRes) {
        setIcon(drawableRes);
    }

    protected void setMessageTitleResource(int textRes) {
        setHeadline(textRes);
    }
}
