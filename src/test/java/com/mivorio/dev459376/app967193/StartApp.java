/*
 * Picks an activity, starts it in Robolectric, lets pending work run, then prints the texts it
 * shows and draws its window into a PNG. The class name comes from the `activity` system property,
 * or else from the first launcher activity that the package manager resolves. After setup, twenty
 * rounds alternate `host.deliver()` with idling the main looper. Work that one side posts can then
 * be handled by the other in a later round. `printTexts` walks the finished view tree depth-first
 * before the decor is measured, laid out and drawn.
 */
package com.mivorio.dev459376.app967193;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts the app as its host does: the manifest's launcher activity, or the one named by
 * -Dactivity=…; prints the texts on its screen and writes target/screenshot-&lt;activity&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity");
        if (name == null || name.isEmpty()) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // `get(0)` throws if no launcher activity resolves, and only the first match is used.
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
            name = info.activityInfo.name;
        } else if (!name.contains(".")) {
            // A bare name such as `Website732030` gets the app's package prefixed, while a name
            // containing a dot is used unchanged.
            name = RuntimeEnvironment.getApplication().getPackageName() + "." + name;
        }
        ServiceHost host = new ServiceHost().serveBinds();
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().visible().get();
        // Twenty rounds with a 10 ms sleep each take at least 200 ms of wall time.
        for (int i = 0; i < 20; i++) {
            host.deliver();
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + name + ": " + activity.getTitle());
        printTexts(decor);
        // The decor is measured and laid out at exactly the bitmap's 720×1280 size, so it fills
        // the whole picture when drawn.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Only the simple class name is kept, so `com.x.Website732030` gives
        // `target/screenshot-Website732030.png`. The path is relative to the working directory,
        // and `FileOutputStream` throws if `target` is missing.
        String file = "target/screenshot-" + name.substring(name.lastIndexOf('.') + 1) + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file);
    }

    /**
     * A view that is not `VISIBLE` hides its whole subtree. A `TextView` with empty text prints
     * nothing, and a `WebView` prints its current URL, which may be null. Group children are
     * visited in index order.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof WebView) {
            System.out.println("[page " + ((WebView) view).getUrl() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
