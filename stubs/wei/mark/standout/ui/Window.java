/*
 * Stand-in for the StandOut floating-window library (wei.mark.standout), which is not served.
 * Only the members the app calls.
 */
package wei.mark.standout.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;

/**
 * The root view of a floating window. Its one child is the body frame the service fills in
 * createAndAttachView. Per the window's flags, dragging moves it and a pinch resizes it.
 */
public class Window extends FrameLayout {
    private final StandOutWindow service;
    private final int id;
    private final int flags;
    private final int touchSlop;
    private final Editor editor = new Editor();

    /** Where the current gesture started: pointer, window position and size. */
    private boolean gestureStarted;
    private float startRawX;
    private float startRawY;
    private int startX;
    private int startY;
    private int startWidth;
    private int startHeight;
    private float startSpacing;

    public Window(StandOutWindow service, int id) {
        super(service);
        this.service = service;
        this.id = id;
        this.flags = service.getFlags(id);
        this.touchSlop = ViewConfiguration.get(service).getScaledTouchSlop();
        FrameLayout body = new FrameLayout(service);
        addView(body, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        service.createAndAttachView(id, body);
    }

    /** The window's layout as given to the WindowManager; null before it is shown. */
    @Override
    public StandOutWindow.StandOutLayoutParams getLayoutParams() {
        return (StandOutWindow.StandOutLayoutParams) super.getLayoutParams();
    }

    /** Changes the window's position and size; commit applies them. */
    public Editor edit() {
        return editor;
    }

    public class Editor {
        public Editor setPosition(int x, int y) {
            StandOutWindow.StandOutLayoutParams params = getLayoutParams();
            params.x = x;
            params.y = y;
            return this;
        }

        /** Sets the size, kept within the minimum and maximum of the window's layout. */
        public Editor setSize(int width, int height) {
            StandOutWindow.StandOutLayoutParams params = getLayoutParams();
            params.width = Math.max(params.minWidth, Math.min(width, params.maxWidth));
            params.height = Math.max(params.minHeight, Math.min(height, params.maxHeight));
            return this;
        }

        /** Applies the layout to the shown window. */
        public void commit() {
            if (getParent() != null) {
                ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                        .updateViewLayout(Window.this, getLayoutParams());
            }
        }
    }

    private boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    private void startGesture(MotionEvent event) {
        StandOutWindow.StandOutLayoutParams params = getLayoutParams();
        startRawX = event.getRawX();
        startRawY = event.getRawY();
        startX = params.x;
        startY = params.y;
        startWidth = getWidth();
        startHeight = getHeight();
        startSpacing = event.getPointerCount() >= 2 ? spacing(event) : 0;
        gestureStarted = true;
    }

    private static float spacing(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    /** Takes a gesture from the body's views once it drags past the touch slop or pinches. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (getLayoutParams() == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(event);
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                return hasFlag(StandOutFlags.FLAG_WINDOW_PINCH_RESIZE_ENABLE);
            case MotionEvent.ACTION_MOVE:
                return hasFlag(StandOutFlags.FLAG_BODY_MOVE_ENABLE) && event.getPointerCount() == 1
                        && (Math.abs(event.getRawX() - startRawX) > touchSlop || Math.abs(event.getRawY() - startRawY) > touchSlop);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getLayoutParams() == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // the pinch starts from the size the window has now
                startGesture(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (hasFlag(StandOutFlags.FLAG_WINDOW_PINCH_RESIZE_ENABLE)) {
                    service.onResize(id, this, this, event);
                }
                // the pointers left start a new gesture at their next move
                gestureStarted = false;
                break;
            case MotionEvent.ACTION_MOVE:
                boolean pinching = event.getPointerCount() >= 2;
                if (!gestureStarted || pinching != (startSpacing > 0)) {
                    // after a finger lifted or joined, the gesture starts again from here
                    startGesture(event);
                } else if (pinching) {
                    if (hasFlag(StandOutFlags.FLAG_WINDOW_PINCH_RESIZE_ENABLE)) {
                        float scale = spacing(event) / startSpacing;
                        edit().setSize(Math.round(startWidth * scale), Math.round(startHeight * scale)).commit();
                        service.onResize(id, this, this, event);
                    }
                } else if (hasFlag(StandOutFlags.FLAG_BODY_MOVE_ENABLE)) {
                    edit().setPosition(startX + Math.round(event.getRawX() - startRawX),
                            startY + Math.round(event.getRawY() - startRawY)).commit();
                    service.onMove(id, this, this, event);
                }
                break;
            default:
                break;
        }
        return true;
    }
}
