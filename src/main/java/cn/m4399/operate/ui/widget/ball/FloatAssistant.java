/*
 * Puts a touchable ball in a sub window over an activity and drives a state machine from the
 * user's gestures on it. attach first clears any earlier ball. After the decor view has a window
 * token, it builds the layout params, enters IdleState, adds the frame and arms that state's
 * timeout. onTouch turns raw touches into Touch, LongPress, Drag, Drop and Click events for
 * onEvent. onEvent asks the current state for the next one and, on a change, lets the old state
 * hand the view over, closes the menu unless the ball is idle, and arms again. dock and place
 * store the ball's position and keep it on the screen.
 */
package cn.m4399.operate.ui.widget.ball;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig.PopWinPosition;
import cn.m4399.operate.model.AssistItem;
import cn.m4399.operate.model.GameInfo;
import cn.m4399.operate.model.IndexItem;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.operate.ui.widget.IndexAdapter;
import cn.m4399.operate.ui.widget.ball.event.AssistEvent;
import cn.m4399.operate.ui.widget.ball.event.EventReceiver;
import cn.m4399.operate.ui.widget.ball.state.AssistState;
import cn.m4399.operate.ui.widget.ball.state.IdleState;

import java.util.ArrayList;
import java.util.List;

/**
 * The floating assistant ball held by SdkContext: a window over the game's activity that turns
 * the user's touches into events (touch, click, long press, drag, drop), moves through its states
 * on them and on the states' timeouts, docks to a side when dropped, and opens its menu (the bubble
 * beside the ball) on a click.
 */
public class FloatAssistant implements EventReceiver, View.OnTouchListener {

    /**
     * Main looper handler made anew by each attach; arm gives it to the states, and destroy and
     * every state change clear all of its callbacks.
     */
    private Handler handler;
    private Activity activity;
    private WindowManager windowManager;
    /**
     * Holds the saved ball position, the screen size and the menu's geometry and background, all
     * read by dock, place and showMenu.
     */
    private AssistPosition position;
    private AssistView view;
    /** The ball's window: the ball inside, so that it can slide half out of it. */
    private FrameLayout frame;
    /**
     * Null until attach's posted task runs, but touches can only reach the view once the frame is
     * added, which happens after params is set.
     */
    private WindowManager.LayoutParams params;
    /**
     * Non-null exactly while the menu window is added; onEvent reads it to drop Timeouts and to
     * choose between opening and closing the menu.
     */
    private GridView menu;
    private BallSettings settings;
    /**
     * Null before attach's posted task runs and after destroy; onEvent ignores every event while
     * it is null.
     */
    AssistState state;

    /**
     * Raw screen point of ACTION_DOWN; each move's offset from it is added to startX and startY,
     * the window origin at that moment.
     */
    private float downX, downY;
    private int startX, startY;
    /**
     * Per gesture flags reset on ACTION_DOWN: once one is set the other cannot be, so a gesture is
     * a drag, a long press or a click.
     */
    private boolean dragging, longPressed;
    /**
     * Posted on the view at ACTION_DOWN after the long press timeout; setting the flag first stops
     * a later move from starting a drag and stops ACTION_UP from counting as a click.
     */
    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            longPressed = true;
            onEvent(AssistEvent.LongPress);
        }
    };

    /** Shows the ball over the activity, unless the game's config turns the assistant off. */
    public void attach(Activity activity) {
        // Removes any earlier ball, menu and pending callbacks, so attach can be called again, for
        // example for another activity.
        destroy();
        GameInfo game = SdkContext.getInstance().getGameConfig();
        // A missing game config still shows the ball; only a config that turns the assistant off
        // stops it.
        if (game != null && !game.isAssistantEnabled()) {
            return;
        }
        this.activity = activity;
        handler = new Handler(Looper.getMainLooper());
        windowManager = activity.getWindowManager();
        // Static and shared by every state: the ordinal of the configured logo style picks the
        // entry of AssistState.logoNames.
        AssistState.logoIndex = OperateCenter.getInstance().getConfig().getPopLogoStyle().ordinal();
        // Keyed by the account's uid at attach time; onEvent sets the prefix again on each idle
        // click, because the account may have changed since.
        settings = new BallSettings(SdkContext.getInstance().getAccount().getUid());
        position = new AssistPosition(activity);
        view = new AssistView(activity, position);
        view.setOnTouchListener(this);
        frame = new FrameLayout(activity);
        frame.addView(view);
        final View decor = activity.getWindow().getDecorView();
        // The ball's window is a sub panel of the activity's, so it needs the decor's token.
        decor.post(new Runnable() {
            @Override
            public void run() {
                // destroy may have run before this task (view is null then), or the frame may
                // already be added; either way nothing is shown.
                if (view == null || frame.getParent() != null) {
                    return;
                }
                params = position.createLayoutParams(decor.getWindowToken());
                // Clamps before addView, so the window opens fully on the screen.
                place();
                state = new IdleState();
                view.setIcon(state.getIcon());
                state.render(view);
                windowManager.addView(frame, params);
                arm();
            }
        });
    }

    public void destroy() {
        if (handler != null) {
            // Drops everything posted on this handler, including a timeout a state posted through
            // arm.
            handler.removeCallbacksAndMessages(null);
        }
        hideMenu();
        if (frame != null && frame.getParent() != null) {
            windowManager.removeViewImmediate(frame);
        }
        // With these null, later events, screenshot calls and a still pending attach task do
        // nothing.
        view = null;
        frame = null;
        state = null;
    }

    /** The ball keeps out of the capture. */
    public void onScreenshotStart() {
        hideMenu();
        if (view != null) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    public void onScreenshotEnd() {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onEvent(AssistEvent event) {
        // While the menu is open, Timeouts are dropped so the ball keeps its state under the menu.
        if (state == null || (event == AssistEvent.Timeout && menu != null)) {
            return;
        }
        final AssistState next = state.transition(event);
        // The state stays the same: only a Click on the idle ball acts, by toggling the menu.
        // Closing it calls arm again, because a timeout that fired while the menu was open was
        // dropped.
        if (next == state) {
            if (event == AssistEvent.Click && state instanceof IdleState) {
                settings.setUserPrefix(SdkContext.getInstance().getAccount().getUid());
                settings.setClickBall();
                if (menu == null) {
                    showMenu();
                } else {
                    hideMenu();
                    arm();
                }
            }
            return;
        }
        AssistState previous = state;
        state = next;
        // Cancels the old state's pending timeout before the new state arms its own.
        handler.removeCallbacksAndMessages(null);
        // The old state hands the view to the new one; when that is done, the menu geometry is
        // recomputed for the new state.
        previous.onAssistChanged(view, next, new AssistState.ChangeCallback() {
            @Override
            public void onChanged() {
                position.adjustPop(next);
            }
        });
        if (!(next instanceof IdleState)) {
            hideMenu();
        }
        arm();
    }

    /** Starts the current state's timeout, if it has one. */
    private void arm() {
        if (state instanceof AssistBehavior) {
            ((AssistBehavior) state).setEventReceiver(this, handler);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = e.getRawX();
                downY = e.getRawY();
                startX = params.x;
                startY = params.y;
                dragging = false;
                longPressed = false;
                // Touch is sent before the long press is scheduled, so the state reacts to the
                // press at once.
                onEvent(AssistEvent.Touch);
                view.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = e.getRawX() - downX;
                float dy = e.getRawY() - downY;
                int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
                // Squared distance against squared slop, with no square root: with a slop of 8 px,
                // a move of (6, 6) gives 72 > 64 and starts a drag.
                if (!dragging && !longPressed && dx * dx + dy * dy > slop * slop) {
                    dragging = true;
                    view.removeCallbacks(longPress);
                    hideMenu();
                }
                if (dragging) {
                    // Example: window x 100 at ACTION_DOWN, finger down at raw x 300 and now at
                    // 340, so x becomes 140.
                    params.x = startX + (int) dx;
                    params.y = startY + (int) dy;
                    windowManager.updateViewLayout(frame, params);
                    onEvent(AssistEvent.Drag);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Any pending long press is cancelled once the finger lifts or the gesture is
                // cancelled.
                view.removeCallbacks(longPress);
                if (dragging) {
                    // Docks by the finger's raw point, not the window origin, then sends Drop.
                    dock((int) e.getRawX(), (int) e.getRawY());
                    onEvent(AssistEvent.Drop);
                } else if (!longPressed && e.getAction() == MotionEvent.ACTION_UP) {
                    onEvent(AssistEvent.Click);
                }
                break;
            default:
                break;
        }
        // Consumes every event, so the view goes on getting the gesture's moves and its ACTION_UP.
        return true;
    }

    /** Moves the dropped ball to the side nearest the point it was dropped at, and keeps it there. */
    private void dock(int x, int y) {
        // The chosen side pins one axis, left or top to 0 and right or bottom to the screen size,
        // and the other axis keeps the window's coordinate. On a 1080 px wide screen with a 120 px
        // ball, a right side saves x as 1080, and place then clamps the window to 960.
        PopWinPosition side = position.resolvePosition(x, y);
        position.setPosX(side == PopWinPosition.POS_LEFT ? 0
                : side == PopWinPosition.POS_RIGHT ? position.getScreenWidth() : params.x);
        position.setPosY(side == PopWinPosition.POS_TOP ? 0
                : side == PopWinPosition.POS_BOTTOM ? position.getScreenHeight() : params.y);
        position.savePosition();
        // Records in the account's settings that the ball was dragged.
        settings.setDragBall();
        place();
        windowManager.updateViewLayout(frame, params);
    }

    /** The ball's window at its position, kept on the screen. */
    private void place() {
        int size = view.getSize();
        // Keeps each coordinate within 0 and the screen size minus the ball size; if the ball is
        // bigger than the screen, the max makes it 0.
        params.x = Math.max(0, Math.min(position.getPosX(), position.getScreenWidth() - size));
        params.y = Math.max(0, Math.min(position.getPosY(), position.getScreenHeight() - size));
    }

    /** The bubble beside the ball with the config's menu items; a tap opens the item's page. */
    private void showMenu() {
        GameInfo game = SdkContext.getInstance().getGameConfig();
        // A missing config or list gives an empty list, so the menu opens with no items.
        final List<AssistItem> items = game == null || game.getAssistList() == null
                ? new ArrayList<AssistItem>() : game.getAssistList();
        // Lays out the bubble for the ball's current place and gives the background to use, then
        // adjustPop fits it to the state.
        int background = position.updatePopLayout(view);
        position.adjustPop(state);
        menu = new GridView(activity);
        // One row with a column per item; at least one column, so an empty list still gets a valid
        // count.
        menu.setNumColumns(Math.max(1, items.size()));
        menu.setBackgroundResource(background);
        menu.setAdapter(new IndexAdapter(activity, new ArrayList<IndexItem>(items)));
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
                // Closes the menu and restarts the timeout before the item's page opens.
                hideMenu();
                arm();
                items.get(index).open(activity);
            }
        });
        // The menu window takes the same token as the ball's params.
        WindowManager.LayoutParams lp = position.createLayoutParams(params.token);
        lp.x = position.getPopX();
        lp.y = position.getPopY();
        lp.width = position.getPopWidth();
        lp.height = position.getPopHeight();
        windowManager.addView(menu, lp);
    }

    private void hideMenu() {
        if (menu != null) {
            // Removed at once, not queued, so the menu is gone before anything else runs.
            windowManager.removeViewImmediate(menu);
            menu = null;
        }
    }

    /** The menu's list while it is open, else null. */
    public GridView getMenu() {
        return menu;
    }

    AssistView getView() {
        return view;
    }

    @Override
    public String toString() {
        // Reports not shown before attach's posted task has run and after destroy.
        return view == null || state == null ? "FloatAssistant{not shown}"
                : "FloatAssistant{state=" + state.getClass().getSimpleName() + ", icon=" + view.getIcon()
                + ", side=" + position.getSide() + ", x=" + params.x + ", y=" + params.y
                + ", menu=" + (menu == null ? "closed" : menu.getCount() + " items") + "}";
    }
}
