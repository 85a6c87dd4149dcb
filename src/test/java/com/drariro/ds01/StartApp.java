/*
 * Starts a local Backend, launches the app under Robolectric with native graphics, and prints the
 * backend URL and the first activity's name. printTexts then walks the first screen's view tree
 * depth first, printing each shown TextView's text, or its hint in brackets when the text is
 * empty. The decor view is drawn into a bitmap and saved as a PNG. The finally block finishes the
 * app and stops the backend even when launching or saving throws.
 */
package com.drariro.ds01;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a person would (README: "Start the app"): the backend of stubs/server on
 * this machine, then the launcher's activity; prints the texts of the first screen and saves a
 * picture of it as target/first-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Recurses into every child of a ViewGroup, in order. A shown, empty TextView prints its hint
     * in brackets, which reads [null] when it has no hint either.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            System.out.println("  " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    public void start() throws Exception {
        Backend backend = new Backend();
        AppRun app = new AppRun();
        try {
            Activity first = app.launch();
            View screen = first.getWindow().getDecorView();
            System.out.println("backend: " + backend.url);
            System.out.println("first screen: " + first.getClass().getSimpleName());
            printTexts(screen);
            // The bitmap takes the decor view's size after launch; a width or height of zero would
            // make createBitmap throw.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            // A relative path resolved against the working directory; if target does not exist,
            // FileOutputStream throws.
            File file = new File("target/first-screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture: " + file.getAbsolutePath());
        } finally {
            app.finish();
            backend.stop();
        }
    }
}
