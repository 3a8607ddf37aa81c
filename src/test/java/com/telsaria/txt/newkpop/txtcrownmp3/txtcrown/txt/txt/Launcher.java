/*
 * Manual Robolectric run that starts one activity by class name, prints the texts it shows and
 * saves a PNG of its window. The screen system property picks the activity, Audio499135 by
 * default.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs a launcher screen of the manifest under Robolectric, prints its visible texts and
 * writes target/SCREEN.png. Not part of the plain test run:
 * mvn -q test -Dtest=Launcher [-Dscreen=Audio499136]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        String screen = System.getProperty("screen", "Audio499135");
        SystemHost host = new SystemHost();
        // The name is resolved in this test's package and must name an Activity subclass, or
        // asSubclass throws ClassCastException.
        Activity activity = Robolectric.buildActivity(
                Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class))
                .setup().get();
        host.pump();
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // Native graphics mode makes draw produce real pixels. The bitmap takes the decor view's
        // laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", screen + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with all its children. The rest are printed
        // depth first, including TextView subclasses such as buttons, with empty texts left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
