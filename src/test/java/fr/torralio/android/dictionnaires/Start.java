package fr.torralio.android.dictionnaires;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import replacement.ReplacementServer;

/**
 * The start command (see README): the app as Android runs it, under Robolectric. Starts the replacement
 * server, puts two dictionaries on the device's storage, sends the launcher intent (with the optional
 * extras -Dkeyword=... and -DdicID=...), prints what the screen shows and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        final ReplacementServer server = ReplacementServer.start();
        try {
            Device.installDictionaries("en-fr", "fr-en");
            final Intent intent = Device.launcherIntent();
            final String keyword = System.getProperty("keyword", "");
            final String dicId = System.getProperty("dicID", "");
            if (!keyword.isEmpty()) intent.putExtra("keyword", keyword);
            if (!dicId.isEmpty()) intent.putExtra("dicID", Integer.parseInt(dicId));
            final Activity activity = Device.launch(intent).get();
            final View root = activity.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            System.out.println("=== " + activity.getClass().getName() + " ===");
            System.out.print(Device.screen(root));
            final Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/screenshot.png");
        } finally {
            server.stop();
        }
    }
}
