/*
 * sendCode sets loading to true on the calling thread. A new thread then posts the email, code,
 * language and country to the coderecovery URL built from base_url. Each result is posted back to
 * the main thread, and loading is set back to false last in every case, so observers see sent or
 * error before loading ends.
 */
package q1;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.bratevan.diary.R;
import com.bratevan.diary.net.Server;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

import util.AppUtils;

/**
 * Sends the lock code to the recovery email (the server's api52/coderecovery), in the background:
 * sentResult is true when the server answered "success", false for another answer; a failed call
 * (no reply) arrives through error().
 */
public class LegacyRecoverViewModel extends ViewModel {

    private final MutableLiveData<Boolean> sent = new MutableLiveData<>();
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>(false);
    private final MutableLiveData<Exception> error = new MutableLiveData<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public LiveData<Boolean> sentResult() {
        return sent;
    }

    public LiveData<Boolean> loading() {
        return loading;
    }

    public LiveData<Exception> error() {
        return error;
    }

    public void sendCode(String email, String code) {
        // setValue needs the main thread, so sendCode must be called from it.
        loading.setValue(true);
        // Server.url may swap the base for the "diary.server" property; the path brings its own
        // leading slash.
        String url = Server.url(AppUtils.getContext().getString(R.string.base_url)) + "/api52/coderecovery";
        new Thread(() -> {
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("email", URLEncoder.encode(email, "UTF-8"));
                params.put("code", URLEncoder.encode(code, "UTF-8"));
                params.put("lang", Locale.getDefault().getLanguage());
                params.put("country", Locale.getDefault().getCountry());
                String reply = AppUtils.post(url, params);
                // The "success" check ignores case; a null reply also gives false.
                main.post(() -> sent.setValue("success".equalsIgnoreCase(reply)));
            } catch (IOException e) {
                main.post(() -> error.setValue(e));
            } finally {
                main.post(() -> loading.setValue(false));
            }
        }).start();
    }
}
