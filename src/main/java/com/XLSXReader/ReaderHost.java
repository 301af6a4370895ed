package com.XLSXReader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.quaviza.common.ErrorCode;

/**
 * The host side of SheetController and its services: view size, settings, and the events,
 * errors and selections they send on to the host app.
 */
public interface ReaderHost {
	Activity getActivity();

	int getWidth();

	int getHeight();

	Bundle getSettings();

	boolean isEditable();

	boolean isEncrypted();

	boolean isSelectionPromptEnabled();

	void log(String msg);

	void refresh();

	void reportError(ErrorCode err, String msg, Throwable e);

	void reportStatus(ErrorCode err, String msg);

	void postEvent(int event, Object arg1, Object arg2);

	void sendAction(Bundle bundle);

	void sendMessage(Bundle bundle);

	void showDialog(String msg);

	void updateSelection(String text, int row, int column, boolean active, String label);

	void onSingleTap(int x, int y);

	void onScrollBegin(float scale);

	void onScrollEnd(float scale);

	void onLoadingPaused();

	void onPasswordResult(boolean success);
}
