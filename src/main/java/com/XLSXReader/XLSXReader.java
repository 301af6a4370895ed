/*
 * Opens a workbook file into a SheetController on a background thread, then on the main thread
 * puts a LocalSheetView for it into the host's root view and switches to the first visible sheet.
 * openBook reads the file's first bytes to pick a parser type, load parses off the main thread,
 * and onLoaded builds the view only if that controller is still the current one. doAction passes
 * the host's numbered actions to the controller or view, and the ReaderHost and SheetViewListener
 * methods turn callbacks into numbered events on the host's listener. The controller and sheetView
 * fields are shared by these paths and cleared by toFinish.
 */
package com.XLSXReader;

import android.app.Activity;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.quaviza.common.ErrorCode;
import com.quaviza.drawing.SheetController;
import com.quaviza.modify.CellUpdate;
import com.quaviza.sheet.view.LocalSheetView;
import com.tencent.mtt.external.reader.IReaderCallbackListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import dalvik.system.DexClassLoader;

/**
 * The reader behind com.AlvaDor.ExcelReader: opens a workbook into a SheetController, shows it
 * in a LocalSheetView inside the host's root view, carries out the host's actions and sends the
 * controller's events, errors and selections on to the host's listener.
 */
public class XLSXReader implements ReaderHost, SheetViewListener {
	private static final String TAG = "XLSXReader";
	/**
	 * Only gates the debug output of log; reportError writes to the error log whatever this flag
	 * says.
	 */
	public static boolean debugMode = false;

	/** Host actions (doAction codes). */
	public static final int ACTION_SHEET_LIST = 100;
	public static final int ACTION_SWITCH_SHEET = 101;
	public static final int ACTION_INPUT_METHOD = 102;
	public static final int ACTION_SCROLL_TO_SELECTION = 103;
	public static final int ACTION_SELECTION_PROMPT = 104;
	public static final int ACTION_SEARCH = 110;
	public static final int ACTION_EDIT_CELL = 120;
	public static final int ACTION_QUEUE_EDIT = 121;
	public static final int ACTION_SAVE = 122;
	public static final int ACTION_PAGE_INFO = 130;
	public static final int ACTION_PAGE_IMAGE = 131;
	public static final int ACTION_PASSWORD = 140;
	public static final int ACTION_STOP_LOADING = 141;

	/** Events sent to the host besides those the controller posts itself. */
	public static final int EVENT_OPENED = 1;
	public static final int EVENT_STATUS = 18;
	public static final int EVENT_ERROR = 19;
	public static final int EVENT_SELECTION = 200;
	public static final int EVENT_ACTION = 201;
	public static final int EVENT_MESSAGE = 202;
	public static final int EVENT_DIALOG = 203;
	public static final int EVENT_TAP = 204;
	public static final int EVENT_SCROLL_BEGIN = 205;
	public static final int EVENT_SCROLL_END = 206;
	public static final int EVENT_LOADING_PAUSED = 210;
	public static final int EVENT_PASSWORD_RESULT = 211;
	public static final int EVENT_SEARCH_RESULT = 212;
	public static final int EVENT_SAVED = 213;

	private Activity activity = null;
	private ViewGroup rootView = null;
	private IReaderCallbackListener listener = null;
	private SheetController controller = null;
	private LocalSheetView sheetView = null;
	/**
	 * Runs load; a new one is started by each openBook call.
	 */
	private Thread loader = null;
	/**
	 * Bound to the main looper in openBook, so everything load posts through it, onLoaded
	 * included, runs on the UI thread.
	 */
	private Handler uiHandler = null;
	private boolean nightMode = false;
	private boolean selectionPrompt = false;
	private boolean encrypted = false;
	/**
	 * Handed to the controller through getSettings; carries libPath and tempPath from setLibsPath,
	 * and path and password from openBook.
	 */
	private final Bundle settings = new Bundle();

	public String getVersion() {
		return "6.5.1";
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setRootView(View view) {
		rootView = (ViewGroup) view;
	}

	/**
	 * The sheet view goes into the root view; the host's main view is not drawn into.
	 */
	public void setMainView(View view) {
	}

	public void setListener(IReaderCallbackListener listener) {
		this.listener = listener;
	}

	public void setLibsPath(String libPath, String tempPath) {
		settings.putString("libPath", libPath);
		settings.putString("tempPath", tempPath);
	}

	/**
	 * The reader loads no plug-ins of its own; the host's loader is not needed.
	 */
	public void addPlugin(DexClassLoader loader, String root) {
	}

	/**
	 * 2 for a zip package, 1 for an OLE2 (.xls) file, -1 for anything else.
	 */
	static int detectType(byte[] head, int length) {
		// Needs at least 4 bytes read for the first test and 8 for the second, so a file shorter
		// than 4 bytes always gives -1.
		if (length >= 4 && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4)
			return 2;
		if (length >= 8 && (head[0] & 0xFF) == 0xD0 && (head[1] & 0xFF) == 0xCF && (head[2] & 0xFF) == 0x11
				&& (head[3] & 0xFF) == 0xE0)
			return 1;
		return -1;
	}

	public void openBook(String fileName, String password) {
		// Created before any early return, so reportError and onLoaded can use a UI handler even
		// when the open fails.
		uiHandler = new Handler(Looper.getMainLooper());
		File file = new File(fileName == null ? "" : fileName);
		byte[] head = new byte[8];
		int length;
		try (InputStream in = new FileInputStream(file)) {
			// read returns -1 at end of file; clamping to 0 sends an empty file to the
			// EMPTY_DOCUMENT branch below rather than into detectType.
			length = Math.max(in.read(head), 0);
		} catch (IOException e) {
			reportError(ErrorCode.IO_ERROR, "openBook: cannot read " + fileName, e);
			return;
		}
		if (length == 0) {
			reportError(ErrorCode.EMPTY_DOCUMENT, "openBook: empty file " + fileName, null);
			return;
		}
		// A type of -1 is not rejected here; load passes it to initParser, whose result decides
		// between parsing and GENERAL_ERROR.
		final int type = detectType(head, length);
		settings.putString("path", file.getAbsolutePath());
		settings.putString("password", password);
		controller = new SheetController(this);
		// The controller is captured in a local so that onLoaded can tell whether toFinish or a
		// later openBook has replaced it while this load ran.
		final SheetController ctrl = controller;
		loader = new Thread(() -> load(ctrl, type, file), "XLSXReader-load");
		loader.start();
	}

	private void load(SheetController ctrl, int type, File file) {
		ErrorCode err;
		try {
			// A zip package has its archive opened before the parser is set up; OLE2 and unknown
			// types skip this.
			if (type == 2)
				ArchiveManager.getInstance().open(file.getAbsolutePath());
			err = ctrl.initParser(type) ? ctrl.loadSheets() : ErrorCode.GENERAL_ERROR;
		} catch (Throwable e) {
			reportError(ErrorCode.GENERAL_ERROR, "openBook: " + file.getName(), e);
			ctrl.close();
			return;
		}
		final ErrorCode result = err;
		uiHandler.post(() -> onLoaded(ctrl, result));
	}

	private void onLoaded(SheetController ctrl, ErrorCode err) {
		// A stale load, one whose controller toFinish cleared or a later openBook replaced, is
		// dropped without building a view or posting an event.
		if (ctrl != controller)
			return;
		if (err != ErrorCode.SUCCESS) {
			postEvent(EVENT_ERROR, "openBook failed", err);
			return;
		}
		sheetView = new LocalSheetView(activity, controller, 1.0f);
		// The view becomes the controller's listener before the first switchSheet, so it receives
		// the events of that first switch.
		controller.setListener(sheetView);
		// Applies a night mode that was set before the view existed.
		applyNightMode();
		if (rootView != null)
			rootView.addView(sheetView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		int first = 0;
		// Skips hidden sheets but never goes past the last one: with three sheets and 0 and 1
		// hidden, first becomes 2; with all hidden it stops at index 2, and with no sheets the
		// loop does not run and first stays 0.
		while (first < controller.getSheetCount() - 1 && controller.isSheetHidden(first))
			first++;
		controller.switchSheet(first);
		// arg1 of EVENT_OPENED is the sheet count.
		postEvent(EVENT_OPENED, controller.getSheetCount(), null);
	}

	public void toFinish() {
		if (controller != null)
			controller.close();
		// Clearing the field makes a load still in flight fail the check in onLoaded.
		controller = null;
		if (sheetView != null) {
			if (rootView != null)
				rootView.removeView(sheetView);
			sheetView.toFinish();
			sheetView = null;
		}
	}

	public void setNightMode(boolean isNight) {
		nightMode = isNight;
		applyNightMode();
	}

	/**
	 * Night mode inverts the sheet's colours through a colour filter on the view's layer.
	 */
	private void applyNightMode() {
		if (sheetView == null)
			return;
		if (!nightMode) {
			sheetView.setLayerType(View.LAYER_TYPE_NONE, null);
			return;
		}
		// Each colour channel c becomes 255 - c while alpha is kept, so white cells draw black;
		// the 255 offsets are in the same 0 to 255 scale as the channels.
		ColorMatrix invert = new ColorMatrix(new float[] { -1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0,
				1, 0 });
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(invert));
		// A colour filter on a layer paint needs an offscreen layer; a software layer is used so
		// the filter covers everything the view draws.
		sheetView.setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
	}

	public boolean isDocumentTop() {
		// Reports true while no view exists, before opening finishes or after toFinish.
		return sheetView == null || sheetView.getScrollY() <= 0;
	}

	/**
	 * Carries out one host action; arg1 is its input, arg2 a Bundle that receives its output
	 * where it has one.
	 */
	public void doAction(int actionType, Object arg1, Object arg2) {
		// Every action is ignored until openBook has created a controller and after toFinish.
		if (controller == null)
			return;
		// Actions that read a Bundle get null here when arg1 is anything else; EDIT_CELL,
		// QUEUE_EDIT and PAGE_IMAGE need a Bundle with their keys.
		Bundle in = arg1 instanceof Bundle ? (Bundle) arg1 : null;
		Bundle out = arg2 instanceof Bundle ? (Bundle) arg2 : null;
		switch (actionType) {
		case ACTION_SHEET_LIST:
			String[] names = new String[controller.getSheetCount()];
			for (int i = 0; i < names.length; i++)
				names[i] = controller.getSheetName(i);
			if (out != null) {
				out.putInt("count", names.length);
				out.putStringArray("names", names);
			}
			break;
		case ACTION_SWITCH_SHEET:
			// arg1 must be an Integer sheet index for this action.
			controller.switchSheet((Integer) arg1);
			break;
		case ACTION_INPUT_METHOD:
			if (sheetView != null)
				sheetView.onInputMethodEvent(in);
			break;
		case ACTION_SCROLL_TO_SELECTION:
			controller.scrollToSelection();
			break;
		case ACTION_SELECTION_PROMPT:
			// arg1 must be a Boolean; the flag is read back by the controller through
			// isSelectionPromptEnabled.
			selectionPrompt = (Boolean) arg1;
			break;
		case ACTION_SEARCH:
			// The search result reaches the host as EVENT_SEARCH_RESULT with the found cells and
			// the selected match as its two arguments.
			controller.search((String) arg1, (keyword, cells, selected) -> postEvent(EVENT_SEARCH_RESULT, cells, selected));
			break;
		case ACTION_EDIT_CELL:
			controller.queueCellEdit(in.getInt("row"), in.getInt("column"), in.getString("text"));
			break;
		case ACTION_QUEUE_EDIT:
			CellUpdate update = new CellUpdate();
			update.row = in.getInt("row");
			update.column = in.getInt("column");
			update.text = in.getString("text");
			controller.queueEdit(update);
			break;
		case ACTION_SAVE:
			// The input Bundle goes to finishParsing, and its return value is sent to the host as
			// the first argument of EVENT_SAVED.
			postEvent(EVENT_SAVED, controller.finishParsing(in), null);
			break;
		case ACTION_PAGE_INFO:
			// An empty Bundle stands in when the host passed no input, so collectPageInfo always
			// receives one; the output Bundle may still be null.
			controller.collectPageInfo(in != null ? in : new Bundle(), out);
			break;
		case ACTION_PAGE_IMAGE:
			controller.renderPage(in.getInt("page"), in.getInt("width"), in.getInt("height"));
			break;
		case ACTION_PASSWORD:
			controller.submitPassword((String) arg1);
			break;
		case ACTION_STOP_LOADING:
			controller.stopLoading();
			break;
		default:
			log("unknown action " + actionType);
		}
	}

	// ReaderHost

	public Activity getActivity() {
		return activity;
	}

	public int getWidth() {
		// Before layout the root view reports 0, so a 1080 by 1920 size is assumed until it has
		// real dimensions.
		return rootView != null && rootView.getWidth() > 0 ? rootView.getWidth() : 1080;
	}

	public int getHeight() {
		return rootView != null && rootView.getHeight() > 0 ? rootView.getHeight() : 1920;
	}

	public Bundle getSettings() {
		return settings;
	}

	public boolean isEditable() {
		return true;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public boolean isSelectionPromptEnabled() {
		return selectionPrompt;
	}

	public void log(String msg) {
		if (debugMode)
			Log.d(TAG, msg);
	}

	public void refresh() {
		if (sheetView != null)
			sheetView.postInvalidate();
	}

	public void reportError(ErrorCode err, String msg, Throwable e) {
		// Always written to the error log, then sent to the host as EVENT_ERROR with the message
		// and the error code.
		Log.e(TAG, msg, e);
		postEvent(EVENT_ERROR, msg, err);
	}

	public void reportStatus(ErrorCode err, String msg) {
		postEvent(EVENT_STATUS, msg, err);
	}

	public void postEvent(int event, Object arg1, Object arg2) {
		// Events are dropped while no listener is set; the listener is called on whatever thread
		// posts the event.
		if (listener != null)
			listener.onCallBackAction(event, arg1, arg2);
	}

	public void sendAction(Bundle bundle) {
		postEvent(EVENT_ACTION, bundle, null);
	}

	public void sendMessage(Bundle bundle) {
		postEvent(EVENT_MESSAGE, bundle, null);
	}

	public void showDialog(String msg) {
		postEvent(EVENT_DIALOG, msg, null);
	}

	public void updateSelection(String text, int row, int column, boolean active, String label) {
		Bundle bundle = new Bundle();
		bundle.putString("text", text);
		bundle.putInt("row", row);
		bundle.putInt("column", column);
		bundle.putBoolean("active", active);
		bundle.putString("label", label);
		postEvent(EVENT_SELECTION, bundle, null);
	}

	public void onSingleTap(int x, int y) {
		postEvent(EVENT_TAP, x, y);
	}

	public void onScrollBegin(float scale) {
		postEvent(EVENT_SCROLL_BEGIN, scale, null);
	}

	public void onScrollEnd(float scale) {
		postEvent(EVENT_SCROLL_END, scale, null);
	}

	public void onLoadingPaused() {
		// Once set, isEncrypted stays true for the rest of this reader's life; nothing clears it.
		encrypted = true;
		postEvent(EVENT_LOADING_PAUSED, null, null);
	}

	public void onPasswordResult(boolean success) {
		postEvent(EVENT_PASSWORD_RESULT, success, null);
	}

	// SheetViewListener

	public void onEvent(Bundle bundle) {
		// View events reach the host as EVENT_MESSAGE.
		sendMessage(bundle);
	}

	public void onScroll(float scale) {
		// A scroll only redraws the view; the host hears of scrolling through onScrollBegin and
		// onScrollEnd.
		refresh();
	}

	public void onScaleBegin(float scale) {
		onScrollBegin(scale);
	}

	public void onScaleEnd(float scale) {
		onScrollEnd(scale);
	}
}
