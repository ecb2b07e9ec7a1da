package solraria.fsxremote;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import fsxserver.FsxServer;

/**
 * Starts the app: Robolectric is its host. Wi-Fi up at the wifi.address setting, the PC-side
 * stand-in serving, Frap100 running for run.seconds, then a PNG of the screen in target/.
 * Not part of the test run; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Frap100Run {

    @Test
    public void run() throws Exception {
        Host.connectWifi();
        FsxServer pc = Host.startPc();
        ActivityController<Frap100> controller = Robolectric.buildActivity(Frap100.class).setup();
        Host.waitFor(() -> false, Long.getLong("run.seconds", 60) * 1000);

        Bitmap bitmap = Host.drawScreen(controller.get());
        File png = new File("target/frap100.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
        controller.pause().stop().destroy();
        pc.stop();
    }
}
