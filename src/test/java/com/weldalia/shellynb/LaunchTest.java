/*
 * Starts the app from its launcher intent on Robolectric and checks that, with no account saved,
 * the launcher activity asks for the login screen. It then opens that screen and renders its
 * window into a PNG file. StandIn opens each activity, and StandIn.closeAll runs after every test.
 */
package com.weldalia.shellynb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.firebase.provider.FirebaseInitProvider;
import com.weldalia.shellynb.activities.LoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    @After
    public void closeApp() {
        StandIn.closeAll();
    }

    /** Starts the app as a launcher would, and writes the screen it shows to target/screens/start.png. */
    @Test
    public void launchWithoutSavedAccountOpensLogin() throws Exception {
        StandIn.start();
        // Robolectric does not start manifest content providers by itself, so FirebaseInitProvider
        // is set up before the first activity opens.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class comes from the manifest's launch intent, so the test follows
        // whichever activity the manifest marks as launcher. The cast holds because a launch
        // intent names an activity.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity main = StandIn.open(launcher, launch).get();

        // The launcher asks for login with startActivityForResult, so the login intent is read
        // from the for-result queue.
        Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        Activity login = StandIn.open(LoginActivity.class, next).get();
        View screen = login.getWindow().getDecorView();
        assertTrue(login.findViewById(R.id.btnLogin).isShown());

        // The bitmap takes the decor view's laid-out size. A zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screens/start.png");
        // mkdirs creates target/screens on the first run. Its result is ignored because the folder
        // may already exist.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
