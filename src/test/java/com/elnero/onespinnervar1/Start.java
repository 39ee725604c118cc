/*
 * Robolectric draws the launcher screen with native graphics on a 411x800 dp display and writes
 * the picture to target/main-screen.png.
 */
package com.elnero.onespinnervar1;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

// The README's start command: opens the launcher activity in Robolectric and saves the main screen.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp")
public class Start extends AppTest {
    @Test
    public void mainScreen() throws Exception {
        // AppTest.start also runs started services and idles the looper, so the capture includes
        // the screen's first posted updates.
        View root = super.start().getWindow().getDecorView();
        // The bitmap matches the laid-out decor view, and ARGB_8888 keeps full colour and alpha.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality argument.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen saved to " + file.getAbsolutePath());
    }
}
