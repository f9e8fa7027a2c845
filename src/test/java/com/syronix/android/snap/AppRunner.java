package com.syronix.android.snap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.syronix.android.snap.activity.MainActivityWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * Starts the app from its launcher activity the way the host does and follows it to the home
 * screen, writing a PNG of each screen to target/screens/ and printing each activity's name.
 * Not a test (surefire skips it by name); run it with
 * mvn -B -q test -Dtest=AppRunner [-Dchannel=snap_googleplay]
 * A channel ending in googleplay or tencent shows the first-launch enter button, which is pressed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class AppRunner {

    private int screen;

    @Test
    public void run() throws Exception {
        String channel = System.getProperty("channel");
        if (channel != null && !channel.isEmpty()) {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                    .applicationInfo.metaData.putString("UMENG_CHANNEL", channel);
        }
        Activity activity = Robolectric.buildActivity(MainActivityWrapper.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        capture(activity);
        View enter = activity.findViewById(R.id.enter_main);
        if (enter.getVisibility() == View.VISIBLE && enter.hasOnClickListeners()) {
            System.out.println("pressing " + ((android.widget.TextView) enter).getText());
            enter.performClick();
        }
        // Past the splash's 1500 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null) {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, next).setup().get();
            // Real time as well, for the material server's answers (home's face-swap tabs).
            for (int i = 0; i < 30; i++) {
                Thread.sleep(30);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
            capture(activity);
            // Home's further pages of tiles, one PNG each.
            android.support.v4.view.ViewPager pager = activity.findViewById(R.id.module_pager);
            for (int page = 1; pager != null && page < pager.getAdapter().getCount(); page++) {
                pager.setCurrentItem(page, false);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                capture(activity);
            }
            next = shadowOf(activity).getNextStartedActivity();
        }
    }

    private void capture(Activity activity) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, (++screen) + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + screen + ": " + activity.getClass().getName() + " -> " + file);
    }
}
