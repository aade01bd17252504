package com.ixmevex.kiker;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixmevex.kiker.common.Constants;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import backend.BackendServer;

/**
 * Starts the app in Robolectric's sandbox outside the test suite (`mvn -q test-compile exec:java`), with the
 * backend stand-in running on this machine: starts the launcher activity (GuideActivity), prints the visible
 * texts of its view tree (and of a dialog it shows) and writes target/screen.png.
 * The property `logout` is passed to GuideActivity as the extra data_key (a logout code: 3, 5, 9, 12),
 * e.g. `mvn -q test-compile exec:java -Dlogout=3`.
 * Robolectric needs a JUnit runner to build its sandbox, so main() runs the nested class through JUnitCore.
 */
public class Launch {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false"); // as surefire's argLine
        BackendServer server = BackendServer.start(0);
        System.setProperty("kiker.port", String.valueOf(server.getPort()));
        Result result = new JUnitCore().run(Screen.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1); // Robolectric leaves non-daemon threads
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Screen {
        @Test
        public void show() throws Exception {
            Constants.SERVER_HOST = "127.0.0.1";
            Constants.SERVER_PORT = Integer.parseInt(System.getProperty("kiker.port"));
            Intent intent = new Intent().putExtra(Constants.DATA_KEY, Integer.parseInt(System.getProperty("logout", "-1")));
            GuideActivity activity = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            print(root, "");
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("dialog:");
                print(dialog.getWindow().getDecorView(), "  ");
            }
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot " + root.getWidth() + "x" + root.getHeight() + " -> " + png);
        }

        private static void print(View v, String indent) {
            if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return; // skip hidden and off-screen views
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
