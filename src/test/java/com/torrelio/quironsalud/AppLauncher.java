/*
 * Boots MainActivity under Robolectric with native graphics and prints the URL its WebView last
 * loaded and the names of the JavaScript interfaces added to it. It then renders the window to
 * target/screenshot.png and prints that file's absolute path.
 */
package com.torrelio.quironsalud;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app under Robolectric as Android would (create, start, resume) and reports what it loaded.
 * Not a test: the default test run leaves it out; README: mvn -B -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
  @Test
  public void launch() throws Exception {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    MainActivity activity = controller.create().start().resume().visible().get();
    WebView webView = MainActivityTest.webView(activity);
    // The interfaces sit in a private field of Robolectric's WebView shadow, which is read by
    // name.
    Map<String, Object> interfaces = ReflectionHelpers.getField(shadowOf(webView), "javascriptInterfaces");
    System.out.println("Loaded URL: " + shadowOf(webView).getLastLoadedUrl());
    System.out.println("JavaScript interfaces: " + interfaces.keySet());

    View window = activity.getWindow().getDecorView();
    // The decor view is measured and laid out at 1080 × 1920 before drawing, because a view that
    // was never laid out has no size and draws nothing.
    window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
    window.layout(0, 0, 1080, 1920);
    Bitmap screenshot = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
    // GraphicsMode NATIVE makes the canvas really rasterise; for PNG output the quality value of
    // 100 is ignored.
    window.draw(new Canvas(screenshot));
    // The relative path resolves against the directory the test run starts in.
    File png = new File("target/screenshot.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: " + png.getAbsolutePath());
  }
}
