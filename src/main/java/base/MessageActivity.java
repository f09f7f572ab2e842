package base;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratevan.diary.R;

/**
 * A full-screen message: title, icon, headline, a line under it (an address), the message, its
 * details, an action button (it closes the screen unless given a listener) and a footer. Texts
 * left unset, or set to null, stay hidden.
 */
public abstract class MessageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());
        setActionListener(view -> finish());
    }

    /** The layout of this kind of screen. */
    protected int getLayout() {
        return R.layout.activity_message;
    }

    private void setText(int viewId, CharSequence text) {
        TextView view = findViewById(viewId);
        view.setText(text);
        view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    protected void setIcon(int drawableRes) {
        ((ImageView) findViewById(R.id.icon)).setImageResource(drawableRes);
    }

    protected void setHeadline(int textRes) {
        setText(R.id.headline, getString(textRes));
    }

    /** The line under the headline, such as the account's address. */
    protected void setSubtitle(String text) {
        setText(R.id.subtitle, text);
    }

    protected void setMessage(String text) {
        setText(R.id.message, text);
    }

    protected void setMessage(int textRes) {
        setMessage(getString(textRes));
    }

    /** The text under the message. */
    protected void setDetails(String text) {
        setText(R.id.details, text);
    }

    protected void setDetails(int textRes) {
        setDetails(getString(textRes));
    }

    protected void setFooterText(int textRes) {
        setText(R.id.footer, getString(textRes));
    }

    protected void setActionLabel(int textRes) {
        setText(R.id.action, getString(textRes));
    }

    protected void setActionListener(View.OnClickListener listener) {
        ((Button) findViewById(R.id.action)).setOnClickListener(listener);
    }
}
