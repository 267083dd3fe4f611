/*
 * Starts MainActivity through Robolectric's full lifecycle and runs the work queued on the main
 * looper. It then reads the opening screen's list through its cursor and draws the window's decor
 * view into a bitmap saved as PNG. The native graphics mode is what lets that drawing hold real
 * pixels.
 */
package com.synotra.dictionary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, run by `mvn -q test -Dtest=Launch`: does the host's part of starting MainActivity,
 * prints the rows the opening screen lists and writes target/screen.png. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the posted work first, so the list holds its loaded rows before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            Cursor row = (Cursor) list.getItemAtPosition(i);
            // Each item is the adaptor's cursor moved to that row, and column 1 holds the English
            // word.
            System.out.println(row.getString(1) + " | " + row.getString(7) + " | " + row.getString(2));
        }

        View decor = activity.getWindow().getDecorView();
        // The decor view has been laid out by setup(), so its width and height size the bitmap to
        // the whole window.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
