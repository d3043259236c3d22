package com.peldavo.nplayer.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldavo.nplayer.DownloadService;
import com.peldavo.nplayer.PlayerService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of the README's start command, not a test: Robolectric plays the device. It
 * starts the app as a launcher would (the manifest's Application class, then its launcher
 * activity), writes a PNG of the window to the path in -Dpng and prints the texts on screen.
 * Run by: mvn -B -q test -Dtest=Launcher -Dpng=screen.png
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        // The device's decoder: a readable local file plays, anything else fails to open.
        ShadowMediaPlayer.setMediaInfoProvider(Launcher::mediaInfo);
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            System.out.println("The manifest names no launcher activity yet: nothing to start.");
            throw new IllegalStateException("no launcher activity");
        }
        bindServices();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        String png = System.getProperty("png", "screen.png");
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(png))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window of " + cls.getName() + " saved to " + png);
        printTexts(root);
    }

    /**
     * As on a device, each service that the app binds reaches its own binder (Robolectric alone
     * would connect a null binder, or one binder for every service).
     */
    public static void bindServices() {
        bindService(DownloadService.class);
        bindService(PlayerService.class);
    }

    /** Creates the service and hands its binder to the app's bindService for it; gives the service. */
    public static <T extends Service> T bindService(Class<T> cls) {
        Application app = RuntimeEnvironment.getApplication();
        T service = Robolectric.buildService(cls).create().get();
        Intent intent = new Intent(app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
        return service;
    }

    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String path;
        try { // the shadow keeps the path the player was given in a private field
            java.lang.reflect.Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            path = (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            return null;
        }
        File file = new File(path.startsWith("file://") ? path.substring(7) : path);
        return file.canRead() ? new ShadowMediaPlayer.MediaInfo(60_000, 0) : null;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0)
                System.out.println(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                printTexts(group.getChildAt(i));
        }
    }
}
