package com.mivorio.dev842139.app1073798;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts each launcher screen under Robolectric (mvn test -Dtest=StartScreens), lets it settle and
 * prints its title and the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class StartScreens {

    @Test
    public void audio626618() {
        show(Audio626618.class);
    }

    @Test
    public void audio626612() {
        show(Audio626612.class);
    }

    @Test
    public void website802590() {
        show(Website802590.class);
    }

    private static void show(Class<? extends Activity> screen) {
        AndroidHost host = new AndroidHost().audioServices();
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        host.run();
        StringBuilder out = new StringBuilder("== " + screen.getSimpleName() + ": " + activity.getTitle() + "\n");
        texts(activity.getWindow().getDecorView(), out);
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            out.append(i == 0 ? "  menu: " : ", ").append(menu.getItem(i).getTitle());
        }
        System.out.println(out);
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            out.append("  [web page] ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
        } else if (view instanceof ImageButton) {
            out.append("  [").append(view.getContentDescription()).append("]\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
