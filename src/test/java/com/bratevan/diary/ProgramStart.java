/*
 * Starts the app's launcher activity under Robolectric against a local StubServer and follows the
 * chain of screens it opens, up to ten hops. Before taking each next started intent, it lets the
 * current screen's delayed work run. It then prints the last screen's class and every visible,
 * non-empty text in its view tree, and stops the server whatever happens.
 */
package com.bratevan.diary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * The README's start command: starts the launcher activity under Robolectric with stubs/server,
 * follows the screens it opens while their delays pass, and prints the screen that is up and its
 * visible texts. (Not a test: its name keeps it out of "mvn test".)
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramStart {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(0);
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // Resolves the launcher intent within the app's own package and takes the first match.
            // For an alias, its targetActivity is used instead of the alias's name, so the real
            // class is built.
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
            ActivityInfo activityInfo = info.activityInfo;
            String name = activityInfo.targetActivity != null ? activityInfo.targetActivity : activityInfo.name;
            Activity screen = start(Class.forName(name).asSubclass(Activity.class), launcher);
            // Each screen's delays pass; a screen it opens becomes the one that is up.
            for (int round = 0; round < 10; round++) {
                Intent next = null;
                // Each pass advances the main looper's clock by 50 ms and sleeps 10 ms for
                // background threads. After 200 passes, about 10 seconds of screen time, the
                // screen counts as opening nothing.
                for (int i = 0; i < 200 && next == null; i++) {
                    ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                    Thread.sleep(10);
                    next = shadowOf(screen).getNextStartedActivity();
                }
                if (next == null) {
                    break;
                }
                // Each screen is built with the very intent that started it, so its extras carry
                // over.
                screen = start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            }
            System.out.println("Screen: " + screen.getClass().getName());
            print(screen.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    private static Activity start(Class<? extends Activity> activity, Intent intent) {
        System.out.println("Started: " + activity.getName());
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    private static void print(View view) {
        // A hidden or gone view skips its whole subtree, so only texts the user could see are
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
