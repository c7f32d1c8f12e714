/*
 * Starts the account server once for the class, then checks that the launcher intent resolves to
 * LoginActivity. It launches that activity, draws its window into a PNG, and checks that a request
 * reaches the server.
 */
package com.velvono.xert;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.velvono.xert.web_api_interface.XertAuthHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.server.AccountServer;

// The start command (README): the app from its launcher with the stand-in server up; the screen it
// shows is saved as target/start.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AccountServer.start();
    }

    @AfterClass
    public static void stopServer() {
        AccountServer.stop();
    }

    @Test
    public void appComesUpOnItsLauncherWithTheServerReachable() throws Exception {
        // Logging out first means the launcher path starts signed out, whatever earlier tests
        // stored.
        XertAuthHelper.logout();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        assertEquals(LoginActivity.class.getName(), launcher.activityInfo.name);

        Activity shown = Robolectric.buildActivity(LoginActivity.class, main).setup().get();
        // LoginTest.waitFor polls until the activity's state field reaches 1, and only then is the
        // screen captured.
        LoginTest.waitFor(() -> ((LoginActivity) shown).state == 1);
        View screen = shown.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; the class's NATIVE graphics mode is
        // what lets draw put real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start screen saved to " + png.getAbsolutePath());

        // An unsigned request to the signature endpoint is refused with 401, which shows the
        // server answers at getServer's address; an unreachable server throws instead.
        HttpURLConnection server = (HttpURLConnection) new URL(new XertAuthHelper().getServer() + "oauth/signature").openConnection();
        assertEquals(401, server.getResponseCode());
    }
}
