package com.allatia;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * A component that takes input. Each method returns true when it claims the event.
 */
public interface InputHandler {
    boolean handleTouch(MotionEvent event);
    boolean handleTouchUp(MotionEvent event);
    boolean handleKeyDown(int keyCode, KeyEvent event);
    boolean handleKeyUp(int keyCode, KeyEvent event);
}
