/*
 * Drives a workbook reader the way a host app would, inside a Robolectric test with native
 * graphics. run reads the start arguments, open builds the Activity, root view and reader and
 * waits for the first page, and perform turns each verb into synthetic touch events, reader calls
 * or saved PNGs. The root, width and height fields are shared by layout, draw and the touch
 * helpers, so open or show must run before perform. Every action except a shot is followed by
 * settle, which lets the main looper and background rendering reach a steady frame.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.AlvaDor.ExcelReader;
import com.quaviza.format.cell.ColumnNames;
import com.quaviza.xlsx.model.CellRef;
import com.tencent.mtt.external.reader.IReaderCallbackListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Plays the host app for the README's start command (example/run): creates an Activity and a
 * root FrameLayout, loads com.AlvaDor.ExcelReader, opens a workbook, lays the root out at the
 * given size and then performs the host actions given on the command line, saving PNG shots.
 * Arguments come in the system property example.args; relative paths are taken from example.cwd.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHost {
	/**
	 * Null until open or show sets it; layout, draw and every touch helper use it.
	 */
	public FrameLayout root;
	public ExcelReader reader;
	/** Every callback the host received, as "CODE ARG1 ARG2". */
	public final List<String> callbacks = new java.util.concurrent.CopyOnWriteArrayList<>();
	/**
	 * Pixel size of the root and of every drawn frame; --size replaces these defaults.
	 */
	private int width = 1080;
	private int height = 1920;
	/**
	 * Written from the reader's listener and polled by the wait loop in open, hence volatile.
	 */
	private volatile boolean opened;
	/**
	 * The most recent Bitmap received as a callback's second argument; --page-shot saves it.
	 */
	private volatile Bitmap lastImage;

	@Test
	public void run() throws Exception {
		// For example "book.xlsx --size 800x600 --shot a.png" opens book.xlsx at 800 by 600, and
		// the actions start at index 3. The size option is only recognised in second place and
		// only when a value follows it.
		List<String> args = Arrays.asList(System.getProperty("example.args", "").trim().split("\\s+"));
		int i = 1;
		if (args.size() > 2 && args.get(1).equals("--size")) {
			// "800x600" splits into 800 and 600; a value with no x fails on size[1].
			String[] size = args.get(2).split("x");
			width = Integer.parseInt(size[0]);
			height = Integer.parseInt(size[1]);
			i = 3;
		}
		open(path(args.get(0)), width, height);
		perform(args.subList(i, args.size()));
		reader.toFinish();
	}

	/**
	 * Creates the Activity, root view and reader, opens the workbook and waits until it shows.
	 */
	public void open(String file, int width, int height) {
		this.width = width;
		this.height = height;
		// Set before the Activity is built, so its configuration already has the requested size.
		RuntimeEnvironment.setQualifiers("w" + width + "dp-h" + height + "dp");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		root = new FrameLayout(activity);
		activity.setContentView(root);
		reader = new ExcelReader();
		reader.setActivity(activity);
		reader.setRootView(root);
		reader.setListener(new IReaderCallbackListener() {
			public void onCallBackAction(int actionType, Object arg1, Object arg2) {
				String line = actionType + " " + show(arg1) + " " + show(arg2);
				callbacks.add(line);
				if (arg2 instanceof Bitmap)
					lastImage = (Bitmap) arg2;
				System.out.println("callback " + line);
				// Any one of these three codes ends the wait for the book to open.
				if (actionType == 1 || actionType == 19 || actionType == 210)
					opened = true;
			}
		});
		// The root is measured and laid out before openBook, so it already has the host size when
		// the book opens.
		layout();
		reader.openBook(file, null);
		// Advances the looper 50 ms at a time for up to 30 s of wall time; a timeout is not
		// reported and setup simply carries on.
		for (long end = System.currentTimeMillis() + 30000; !opened && System.currentTimeMillis() < end;)
			idle(50);
		this.width = width;
		this.height = height;
		// The page count (303) follows the first frame with a rendered tile.
		for (long end = System.currentTimeMillis() + 30000; callbacks.stream().anyMatch(line -> line.startsWith("1 "))
				&& callbacks.stream().noneMatch(line -> line.startsWith("303 ")) && System.currentTimeMillis() < end;) {
			// Runs only once a code-1 callback has arrived. Each pass draws a frame, so tiles get
			// requested until the page count comes.
			idle(100);
			layout();
			draw();
		}
		show(root, width, height);
	}

	/**
	 * Lays the given root out at the given size and draws it until its tiles have rendered.
	 */
	protected void show(FrameLayout root, int width, int height) {
		this.root = root;
		this.width = width;
		this.height = height;
		layout();
		settle();
	}

	/**
	 * Performs host actions as example/run takes them on its command line.
	 */
	public void perform(List<String> args) throws Exception {
		int i = 0;
		while (i < args.size()) {
			// Numeric verbs take their values right away: drag and fling take 4, pinch 3, tap,
			// doubletap and longpress 2. For example "drag 100 500 100 100" reads four floats,
			// while --shot, night and action read their own arguments below.
			String verb = args.get(i++);
			float[] n = new float[4];
			int count = verb.equals("drag") || verb.equals("fling") ? 4 : verb.equals("pinch") ? 3
					: verb.equals("tap") || verb.equals("doubletap") || verb.equals("longpress") ? 2 : 0;
			for (int k = 0; k < count; k++)
				n[k] = Float.parseFloat(args.get(i++));
			switch (verb) {
			case "--shot":
				save(draw(), path(args.get(i++)));
				// continue skips settle, so a shot captures the current frame without further
				// waiting.
				continue;
			case "--page-shot":
				save(lastImage, path(args.get(i++)));
				continue;
			case "tap":
				tap(n[0], n[1]);
				idle(400);
				break;
			case "doubletap":
				tap(n[0], n[1]);
				tap(n[0], n[1]);
				idle(400);
				break;
			case "longpress":
				long down = SystemClock.uptimeMillis();
				touch(down, MotionEvent.ACTION_DOWN, n[0], n[1]);
				idle(800);
				touch(down, MotionEvent.ACTION_UP, n[0], n[1]);
				break;
			case "drag":
			case "fling":
				// Ten steps at 4 ms make a fast fling; at 300 ms they make a slow drag of about
				// three seconds of looper time.
				swipe(n, verb.equals("fling") ? 4 : 300);
				break;
			case "pinch":
				pinch(n[0], n[1], n[2]);
				break;
			case "night":
				reader.setNightMode(args.get(i++).equals("on"));
				break;
			case "action":
				int code = Integer.parseInt(args.get(i++));
				Object arg1 = null;
				Bundle out = new Bundle();
				// "arg=12" becomes Integer 12, "arg=true" becomes Boolean true, and anything else
				// stays a String.
				if (i < args.size() && args.get(i).startsWith("arg=")) {
					String value = args.get(i++).substring(4);
					arg1 = value.matches("-?\\d+") ? Integer.valueOf(value)
							: value.equals("true") || value.equals("false") ? Boolean.valueOf(value) : value;
				} else if (i < args.size() && args.get(i).contains("=")) {
					Bundle in = new Bundle();
					while (i < args.size() && args.get(i).contains("=")) {
						String[] kv = args.get(i++).split("=", 2);
						if (kv[1].matches("-?\\d+") && !kv[0].equals("text"))
							in.putInt(kv[0], Integer.parseInt(kv[1]));
						else
							in.putString(kv[0], kv[0].equals("path") ? path(kv[1]) : kv[1]);
					}
					arg1 = in;
				}
				// The reader fills out, which is printed with its keys sorted.
				reader.doAction(code, arg1, out);
				System.out.println("action " + code + " -> " + show(out));
				break;
			default:
				throw new IllegalArgumentException("unknown host action " + verb);
			}
			settle();
		}
	}

	private static String show(Object o) {
		if (o instanceof Bundle) {
			Bundle b = (Bundle) o;
			StringBuilder s = new StringBuilder("{");
			// Keys are sorted through a TreeSet so the printed line is the same from run to run.
			for (String key : new java.util.TreeSet<>(b.keySet())) {
				Object v = b.get(key);
				s.append(key).append('=').append(v instanceof int[] ? Arrays.toString((int[]) v)
						: v instanceof String[] ? Arrays.toString((String[]) v) : String.valueOf(v)).append(' ');
			}
			return s.toString().trim() + "}";
		}
		if (o instanceof List) {
			StringBuilder s = new StringBuilder("[");
			for (Object item : (List) o)
				s.append(s.length() > 1 ? " " : "").append(item instanceof CellRef
						? ColumnNames.toLetters(((CellRef) item).column) + ((CellRef) item).row : show(item));
			return s + "]";
		}
		return o instanceof Bitmap ? "bitmap " + ((Bitmap) o).getWidth() + "x" + ((Bitmap) o).getHeight() : String.valueOf(o);
	}

	protected static String path(String name) {
		File file = new File(name);
		// Relative names resolve against example.cwd, or against "." when that property is unset.
		return file.isAbsolute() ? name : new File(System.getProperty("example.cwd", "."), name).getAbsolutePath();
	}

	private void layout() {
		// EXACTLY specs force the root to exactly width by height, whatever its children ask for.
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
	}

	public static void idle(long millis) {
		// idleFor moves the main looper's clock forward and runs the tasks that fall due. The real
		// sleep, capped at 200 ms, gives other threads wall time to work.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		try {
			Thread.sleep(Math.min(millis, 200));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public Bitmap draw() {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Draws until the frame has stayed the same for a second, so the parse and the background
	 * tile rendering have finished.
	 */
	private void settle() {
		Bitmap last = null;
		int same = 0;
		// Needs six equal frames in a row: frames A,B,B,B,B,B give same 0,0,1,2,3,4, and one more
		// B reaches 5. Each frame is at least 200 ms apart; the loop gives up after 30 s.
		for (long end = System.currentTimeMillis() + 30000; same < 5 && System.currentTimeMillis() < end;) {
			idle(200);
			layout();
			Bitmap now = draw();
			same = last != null && now.sameAs(last) ? same + 1 : 0;
			last = now;
		}
	}

	private static void save(Bitmap image, String file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("shot " + file);
	}

	private void touch(long downTime, int action, float x, float y) {
		// Down, move and up events share one downTime, so they form a single gesture.
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		root.dispatchTouchEvent(event);
		event.recycle();
	}

	private void tap(float x, float y) {
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, x, y);
		idle(40);
		touch(down, MotionEvent.ACTION_UP, x, y);
		idle(60);
	}

	private void swipe(float[] n, long stepMillis) {
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, n[0], n[1]);
		for (int step = 1; step <= 10; step++) {
			idle(stepMillis);
			// Moves are linear: from (0,0) to (100,200), step 5 is at (50,100) and step 10 is at
			// the end point.
			touch(down, MotionEvent.ACTION_MOVE, n[0] + (n[2] - n[0]) * step / 10, n[1] + (n[3] - n[1]) * step / 10);
		}
		touch(down, MotionEvent.ACTION_UP, n[2], n[3]);
	}

	/**
	 * Two fingers around (cx, cy) move apart (factor above 1) or together.
	 */
	private void pinch(float cx, float cy, float factor) {
		long down = SystemClock.uptimeMillis();
		// Half the distance between the fingers at the start; each finger sits at cx ± d on the
		// same row.
		float start = 100;
		for (int step = 0; step <= 10; step++) {
			// d grows linearly from 100 to 100 × factor; with factor 2, step 5 gives 150.
			float d = start * (1 + (factor - 1) * step / 10f);
			// At step 0 the first finger goes down alone, then pointer index 1 joins, encoded in
			// the bits above the pointer index shift.
			int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
					: MotionEvent.ACTION_MOVE;
			if (step == 0)
				pointers(down, MotionEvent.ACTION_DOWN, cx - d, cy, cx - d, cy, 1);
			pointers(down, action, cx - d, cy, cx + d, cy, 2);
			idle(20);
		}
		float d = start * factor;
		// Lifts pointer index 1 first, then ends the gesture with a one-pointer ACTION_UP.
		pointers(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - d, cy, cx + d, cy, 2);
		pointers(down, MotionEvent.ACTION_UP, cx - d, cy, cx - d, cy, 1);
	}

	private void pointers(long down, int action, float x0, float y0, float x1, float y1, int count) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int p = 0; p < count; p++) {
			props[p] = new MotionEvent.PointerProperties();
			props[p].id = p;
			props[p].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[p] = new MotionEvent.PointerCoords();
			coords[p].x = p == 0 ? x0 : x1;
			coords[p].y = p == 0 ? y0 : y1;
			coords[p].pressure = 1;
			coords[p].size = 1;
		}
		// The arguments after coords are metaState 0, buttonState 0, x and y precision 1, deviceId
		// 0, edgeFlags 0, source 0 and flags 0.
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		root.dispatchTouchEvent(event);
		event.recycle();
	}
}
