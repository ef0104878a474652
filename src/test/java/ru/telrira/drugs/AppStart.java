package ru.telrira.drugs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.Layout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.telrira.drugs.view.OnBoardingView;
import ru.telrira.drugs.view.TextLayoutView;
import ru.telrira.drugs.view.WhatsNewView;

/**
 * Runs the app here the way the device does: Robolectric creates App (as the manifest names it,
 * with the stand-ins from stubs/) and launches MainActivity; each screen up to the search tab is
 * drawn to target/start*.png (the search tab: target/start.png) and its visible texts are printed.
 * Not a test (no checks, and its name keeps it out of the test run):
 *
 *     mvn -B -ntp test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Let the data worker answer (search list, history, recent, bookmarks) and the UI settle.
        long end = System.currentTimeMillis() + 20000;
        while (!App.instance.get().pushManager.ready && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // A first start opens with the onboarding and What's New pages over the search tab; each is
        // drawn and printed, then its button is tapped as a person would, down to the search tab.
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup mainLayout = (ViewGroup) content.getChildAt(0);
        View top = mainLayout.getChildAt(mainLayout.getChildCount() - 1);
        while (top instanceof OnBoardingView || top instanceof WhatsNewView) {
            show(activity, top, "target/start-" + top.getClass().getSimpleName() + ".png");
            top.findViewById(R.id.button).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            top = mainLayout.getChildAt(mainLayout.getChildCount() - 1);
        }
        show(activity, mainLayout, "target/start.png");
    }

    /** Draws the window to file and prints the texts of shown, the page on top. */
    private static void show(Activity activity, View shown, String file) {
        View root = activity.getWindow().getDecorView();
        File png = new File(file);
        try {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            png.getAbsoluteFile().getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("No screenshot: " + e);
        }
        System.out.println("On screen:");
        print(shown);
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        CharSequence text = null;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            text = TextUtils.isEmpty(tv.getText()) ? tv.getHint() : tv.getText();
        } else if (view instanceof TextLayoutView) {
            Layout layout = ((TextLayoutView) view).getLayout();
            text = layout == null ? null : layout.getText();
        }
        if (!TextUtils.isEmpty(text)) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
