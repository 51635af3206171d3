package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.quaralia.frame.R;
import com.quaralia.mobileoa.actys.MOALoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README, "Start"): mvn -B test -Dtest=StartApp
 * starts the stand-in servers on loopback, points the app's platform address at them, opens the
 * launcher (MOALoginActivity) under Robolectric and saves a screenshot of it to target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = Session.start();
        try {
            Session.point(server);
            MOALoginActivity login = Robolectric.buildActivity(MOALoginActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(login.isFinishing());
            assertEquals(View.VISIBLE, login.findViewById(R.id.moa_login_btn).getVisibility());

            View decor = login.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/launcher.png");
            png.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("stand-in platform: " + server.getPlatformUrl() + "; launcher screenshot: " + png);
        } finally {
            server.stop();
        }
    }
}
