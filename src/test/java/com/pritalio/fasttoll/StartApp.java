/*
 * Takes the launcher from the package manager, builds it with setup(), and walks its decor view
 * tree, printing each visible button.
 */
package com.pritalio.fasttoll;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host, Robolectric (`mvn -B -q test -Dtest=StartApp`): launches the
 * manifest's launcher activity and prints each button of the start screen with its state.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name comes from the manifest's launch intent, so a change of launcher needs no
        // edit here.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println(launcher.getSimpleName() + " shows:");
        print(activity.getWindow().getDecorView());
    }

    static void print(View view) {
        // A button counts only when it is VISIBLE itself. Children of a hidden group are still
        // visited.
        if (view instanceof Button && view.getVisibility() == View.VISIBLE) {
            Button button = (Button) view;
            System.out.println("  [" + button.getText() + "] " + (button.isEnabled() ? "enabled" : "disabled"));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
