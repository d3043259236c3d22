/*
 * Stand-in for the StandOut floating-window library (wei.mark.standout), which is not served.
 * A service whose windows are real views added to the WindowManager as overlay windows on show
 * and removed on close. Only the members the app calls.
 */
package wei.mark.standout;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A service showing floating windows, each under an id. The static calls reach the service by
 * intents; while a window is shown the service runs in the foreground with a notification made
 * from getAppName, getAppIcon and getPersistentNotificationMessage, and it stops itself when its
 * last window closes.
 */
public abstract class StandOutWindow extends Service {
    private static final String ACTION_SHOW = "wei.mark.standout.SHOW";
    private static final String ACTION_SEND_DATA = "wei.mark.standout.SEND_DATA";
    private static final String ACTION_CLOSE_ALL = "wei.mark.standout.CLOSE_ALL";
    private static final String EXTRA_ID = "id";
    private static final String EXTRA_REQUEST_CODE = "requestCode";
    private static final String EXTRA_DATA = "data";
    private static final String EXTRA_FROM_CLASS = "fromCls";
    private static final String EXTRA_FROM_ID = "fromId";

    /** The windows now shown, by service class and id. */
    private static final Map<Class<? extends StandOutWindow>, Map<Integer, Window>> shownWindows = new HashMap<>();

    private WindowManager windowManager;

    /**
     * The intent that shows window id of cls. Its data names the window when that window is
     * already shown, and is null otherwise.
     */
    public static Intent getShowIntent(Context context, Class<? extends StandOutWindow> cls, int id) {
        Intent intent = new Intent(context, cls).setAction(ACTION_SHOW).putExtra(EXTRA_ID, id);
        if (windowsOf(cls).containsKey(id)) {
            intent.setData(Uri.parse("standout://" + cls.getName() + "/" + id));
        }
        return intent;
    }

    public static void show(Context context, Class<? extends StandOutWindow> cls, int id) {
        context.startService(getShowIntent(context, cls, id));
    }

    /** Hands data to window toId of toCls: its service gets onReceiveData. */
    public static void sendData(Context context, Class<? extends StandOutWindow> toCls, int toId, int requestCode,
                                Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) {
        Intent intent = new Intent(context, toCls).setAction(ACTION_SEND_DATA)
                .putExtra(EXTRA_ID, toId)
                .putExtra(EXTRA_REQUEST_CODE, requestCode)
                .putExtra(EXTRA_DATA, data)
                .putExtra(EXTRA_FROM_CLASS, fromCls)
                .putExtra(EXTRA_FROM_ID, fromId);
        context.startService(intent);
    }

    /** Closes every window of cls; with none shown there is nothing to do. */
    public static void closeAll(Context context, Class<? extends StandOutWindow> cls) {
        if (!windowsOf(cls).isEmpty()) {
            context.startService(new Intent(context, cls).setAction(ACTION_CLOSE_ALL));
        }
    }

    private static synchronized Map<Integer, Window> windowsOf(Class<? extends StandOutWindow> cls) {
        Map<Integer, Window> windows = shownWindows.get(cls);
        if (windows == null) {
            windows = new LinkedHashMap<>();
            shownWindows.put(cls, windows);
        }
        return windows;
    }

    public abstract String getAppName();

    public abstract int getAppIcon();

    /** Fills frame, the body of window id, with the window's views. */
    public abstract void createAndAttachView(int id, FrameLayout frame);

    /** Size, position and limits of window id. */
    public abstract StandOutLayoutParams getParams(int id, Window window);

    /** StandOutFlags of window id. */
    public int getFlags(int id) {
        return 0;
    }

    /** Text of the notification shown while window id is open. */
    public String getPersistentNotificationMessage(int id) {
        return null;
    }

    public void onReceiveData(int id, int requestCode, Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) {
    }

    /** Called before window id is removed; returning true keeps it open. */
    public boolean onClose(int id, Window window) {
        return false;
    }

    /** Called while window id is dragged, after its position changed. */
    public void onMove(int id, Window window, View view, MotionEvent event) {
    }

    /** Called while window id is pinched, after its size changed, and when a finger lifts. */
    public void onResize(int id, Window window, View view, MotionEvent event) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    @SuppressWarnings("unchecked")
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            int id = intent.getIntExtra(EXTRA_ID, 0);
            if (ACTION_SHOW.equals(intent.getAction())) {
                show(id);
            } else if (ACTION_SEND_DATA.equals(intent.getAction())) {
                onReceiveData(id, intent.getIntExtra(EXTRA_REQUEST_CODE, 0), intent.getBundleExtra(EXTRA_DATA),
                        (Class<? extends StandOutWindow>) intent.getSerializableExtra(EXTRA_FROM_CLASS),
                        intent.getIntExtra(EXTRA_FROM_ID, 0));
            } else if (ACTION_CLOSE_ALL.equals(intent.getAction())) {
                closeAll();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        closeAll();
        super.onDestroy();
    }

    /** The shown window id, or null. */
    public final Window getWindow(int id) {
        return windowsOf(getClass()).get(id);
    }

    /** Shows window id, making its views if it is not shown yet. */
    public final Window show(int id) {
        Window window = getWindow(id);
        if (window != null) {
            return window;
        }
        window = new Window(this, id);
        windowManager.addView(window, getParams(id, window));
        windowsOf(getClass()).put(id, window);
        startForeground(notificationId(), buildNotification(id));
        return window;
    }

    /** Closes window id unless onClose keeps it; the service stops with its last window. */
    public final void close(int id) {
        Window window = getWindow(id);
        if (window == null || onClose(id, window)) {
            return;
        }
        windowManager.removeView(window);
        windowsOf(getClass()).remove(id);
        if (windowsOf(getClass()).isEmpty()) {
            stopForeground(true);
            stopSelf();
        }
    }

    public final void closeAll() {
        for (int id : new ArrayList<>(windowsOf(getClass()).keySet())) {
            close(id);
        }
    }

    private int notificationId() {
        return getClass().getName().hashCode() | 1;
    }

    private Notification buildNotification(int id) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getClass().getName();
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(channelId, getAppName(), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, channelId);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(getAppIcon())
                .setContentTitle(getAppName())
                .setContentText(getPersistentNotificationMessage(id))
                .setOngoing(true)
                .build();
    }

    /**
     * Layout of a floating window: an overlay window placed by its top-left corner (x, y), with
     * limits for pinch resizing.
     */
    public class StandOutLayoutParams extends WindowManager.LayoutParams {
        public int minWidth;
        public int minHeight;
        public int maxWidth = Integer.MAX_VALUE;
        public int maxHeight = Integer.MAX_VALUE;

        /** A window centred on the screen. */
        public StandOutLayoutParams(int id, int w, int h) {
            this(id, w, h, Integer.MIN_VALUE, Integer.MIN_VALUE);
        }

        /** xpos or ypos of Integer.MIN_VALUE centres the window on that axis. */
        public StandOutLayoutParams(int id, int w, int h, int xpos, int ypos) {
            super(w, h, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | ((StandOutWindow.this.getFlags(id) & StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE) != 0
                            ? WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE : 0),
                    PixelFormat.TRANSLUCENT);
            gravity = Gravity.TOP | Gravity.LEFT;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            x = xpos == Integer.MIN_VALUE ? (metrics.widthPixels - Math.max(w, 0)) / 2 : xpos;
            y = ypos == Integer.MIN_VALUE ? (metrics.heightPixels - Math.max(h, 0)) / 2 : ypos;
        }
    }
}
