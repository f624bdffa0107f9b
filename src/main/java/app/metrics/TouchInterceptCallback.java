/*
 * Wraps a window's existing callback so a listener sees every touch event before the window
 * handles it. All other window callbacks pass straight to the wrapped callback. The listener never
 * changes the outcome: its errors are swallowed and every return value comes from the delegate, so
 * the window behaves exactly as it would without the wrapper.
 */
package app.metrics;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.util.function.Consumer;

public final class TouchInterceptCallback implements Window.Callback {
    /**
     * The callback that was in place before wrapping; every method ends in it, so it must be
     * non-null.
     */
    public final Window.Callback delegate;
    public final Consumer<MotionEvent> touchListener;

    public TouchInterceptCallback(Window.Callback delegate, Consumer<MotionEvent> touchListener) {
        this.delegate = delegate;
        this.touchListener = touchListener;
    }

    /**
     * The listener runs first and the delegate second, so the listener sees the event before any
     * view handles it.
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        try {
            // Any Throwable, including Errors, is dropped so that a failing listener cannot stop
            // touch delivery.
            this.touchListener.accept(event);
        } catch (Throwable ignored) {
        }
        // Only the delegate decides whether the touch was consumed.
        return this.delegate.dispatchTouchEvent(event);
    }

    /**
     * Key, trackball and generic motion events are forwarded without being reported to the
     * listener.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        return this.delegate.dispatchKeyEvent(event);
    }

    @Override
    public final boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return this.delegate.dispatchKeyShortcutEvent(event);
    }

    @Override
    public final boolean dispatchTrackballEvent(MotionEvent event) {
        return this.delegate.dispatchTrackballEvent(event);
    }

    @Override
    public final boolean dispatchGenericMotionEvent(MotionEvent event) {
        return this.delegate.dispatchGenericMotionEvent(event);
    }

    @Override
    public final boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return this.delegate.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public final View onCreatePanelView(int featureId) {
        return this.delegate.onCreatePanelView(featureId);
    }

    @Override
    public final boolean onCreatePanelMenu(int featureId, Menu menu) {
        return this.delegate.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public final boolean onPreparePanel(int featureId, View view, Menu menu) {
        return this.delegate.onPreparePanel(featureId, view, menu);
    }

    @Override
    public final boolean onMenuOpened(int featureId, Menu menu) {
        return this.delegate.onMenuOpened(featureId, menu);
    }

    @Override
    public final boolean onMenuItemSelected(int featureId, MenuItem item) {
        return this.delegate.onMenuItemSelected(featureId, item);
    }

    @Override
    public final void onWindowAttributesChanged(WindowManager.LayoutParams params) {
        this.delegate.onWindowAttributesChanged(params);
    }

    @Override
    public final void onContentChanged() {
        this.delegate.onContentChanged();
    }

    /**
     * Focus changes pass through here without being recorded.
     */
    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        this.delegate.onWindowFocusChanged(hasFocus);
    }

    @Override
    public final void onAttachedToWindow() {
        this.delegate.onAttachedToWindow();
    }

    @Override
    public final void onDetachedFromWindow() {
        this.delegate.onDetachedFromWindow();
    }

    @Override
    public final void onPanelClosed(int featureId, Menu menu) {
        this.delegate.onPanelClosed(featureId, menu);
    }

    /**
     * Each search and action-mode overload is a separate callback method, so each is forwarded on
     * its own.
     */
    @Override
    public final boolean onSearchRequested() {
        return this.delegate.onSearchRequested();
    }

    @Override
    public final boolean onSearchRequested(SearchEvent event) {
        return this.delegate.onSearchRequested(event);
    }

    @Override
    public final ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return this.delegate.onWindowStartingActionMode(callback, type);
    }

    @Override
    public final ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return this.delegate.onWindowStartingActionMode(callback);
    }

    @Override
    public final void onActionModeStarted(ActionMode mode) {
        this.delegate.onActionModeStarted(mode);
    }

    @Override
    public final void onActionModeFinished(ActionMode mode) {
        this.delegate.onActionModeFinished(mode);
    }
}
