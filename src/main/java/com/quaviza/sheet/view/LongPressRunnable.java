/*
 * A long-press timer task that, when the press is neither cancelled nor in a nonzero press state,
 * marks the long press as fired and calls the view's press-timeout hook.
 */
package com.quaviza.sheet.view;

class LongPressRunnable implements Runnable {
    final LocalSheetView view;

    LongPressRunnable(LocalSheetView view) {
        this.view = view;
    }

    @Override
    public void run() {
        if (!view.pressCancelled && view.pressState == 0) {
            view.longPressFired = true;
            view.onPressTimeout();
        }
    }
}
