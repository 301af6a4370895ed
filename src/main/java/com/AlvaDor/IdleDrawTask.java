/*
 * Runs onIdleDraw, setting drawPending first, only when the view has no active touch and
 * scrollState is 0.
 */
package com.AlvaDor;

class IdleDrawTask
  implements Runnable {
  final  SheetView view;

  IdleDrawTask( SheetView view)
  {
    this.view = view;
  }

  public void run() {
    if ((!this.view.touchActive) && (this.view.scrollState == 0)) {
      this.view.drawPending = true;
      this.view.onIdleDraw();
    }
  }
}
