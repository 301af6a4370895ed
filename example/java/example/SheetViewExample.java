package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.AlvaDor.SheetRenderer;
import com.AlvaDor.SheetView;
import com.XLSXReader.ArchiveManager;
import com.XLSXReader.XLSXReader;
import com.quaviza.common.ErrorCode;
import com.quaviza.drawing.SheetController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * example/sheetview/run: opens a workbook through a SheetController (XLSXReader as its host), shows
 * sheet 1 in a SheetView at the given size and scale, and performs the given steps: --shot FILE.png,
 * scroll DX DY (a finger drag that moves the view by DX, DY) and zoom FACTOR (a two-finger pinch).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SheetViewExample {
	private FrameLayout root;
	private SheetView view;
	private int width = 800;
	private int height = 600;

	@Test
	public void run() throws Exception {
		List<String> args = Arrays.asList(System.getProperty("example.args", "").trim().split("\\s+"));
		float scale = 1.5f;
		int i = 1;
		for (; i + 1 < args.size() && args.get(i).matches("--size|--scale"); i += 2) {
			if (args.get(i).equals("--scale"))
				scale = Float.parseFloat(args.get(i + 1));
			else {
				width = Integer.parseInt(args.get(i + 1).split("x")[0]);
				height = Integer.parseInt(args.get(i + 1).split("x")[1]);
			}
		}
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		XLSXReader host = new XLSXReader();
		host.setActivity(activity);
		ArchiveManager.getInstance().open(path(args.get(0)));
		SheetController controller = new SheetController(host);
		ErrorCode err = controller.initParser(2) ? controller.loadSheets() : ErrorCode.GENERAL_ERROR;
		if (err != ErrorCode.SUCCESS)
			throw new IllegalStateException("cannot open " + args.get(0) + ": " + err);
		// The root stays out of the activity's window, whose layout would resize it.
		root = new FrameLayout(activity);
		view = new SheetView(activity, new SheetRenderer(controller), scale);
		root.addView(view);
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		settle();
		while (i < args.size()) {
			String step = args.get(i++);
			if (step.equals("--shot")) {
				String file = path(args.get(i++));
				try (FileOutputStream out = new FileOutputStream(file)) {
					draw().compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				System.out.println("shot " + file);
				continue;
			} else if (step.equals("scroll")) {
				float dx = Float.parseFloat(args.get(i++));
				float dy = Float.parseFloat(args.get(i++));
				long t = 0;
				touch(t, MotionEvent.ACTION_DOWN, 1, width / 2f, height / 2f, 0);
				for (int k = 1; k <= 10; k++)
					touch(t += 300, MotionEvent.ACTION_MOVE, 1, width / 2f - dx * k / 10, height / 2f - dy * k / 10, 0);
				touch(t + 300, MotionEvent.ACTION_UP, 1, width / 2f - dx, height / 2f - dy, 0);
			} else if (step.equals("zoom")) {
				float factor = Float.parseFloat(args.get(i++));
				long t = 0;
				touch(t, MotionEvent.ACTION_DOWN, 1, width / 2f - 100, height / 2f, 0);
				touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2,
						width / 2f - 100, height / 2f, 100);
				for (int k = 1; k <= 10; k++) {
					float d = 100 * (1 + (factor - 1) * k / 10);
					touch(t += 20, MotionEvent.ACTION_MOVE, 2, width / 2f - d, height / 2f, d);
				}
				touch(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2,
						width / 2f - 100 * factor, height / 2f, 100 * factor);
				touch(t, MotionEvent.ACTION_UP, 1, width / 2f - 100 * factor, height / 2f, 0);
			} else {
				throw new IllegalArgumentException("unknown step " + step);
			}
			settle();
		}
		view.toFinish();
		controller.close();
	}

	private static String path(String name) {
		return new File(name).isAbsolute() ? name : new File(System.getProperty("example.cwd", "."), name).getAbsolutePath();
	}

	/**
	 * One event of up to two fingers: the first at (x, y), the second at (x + 2 * d, y).
	 */
	private void touch(long time, int action, int count, float x, float y, float d) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int p = 0; p < count; p++) {
			props[p] = new MotionEvent.PointerProperties();
			props[p].id = p;
			props[p].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[p] = new MotionEvent.PointerCoords();
			coords[p].x = x + 2 * d * p;
			coords[p].y = y;
			coords[p].pressure = 1;
			coords[p].size = 1;
		}
		MotionEvent event = MotionEvent.obtain(0, time, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		root.dispatchTouchEvent(event);
		event.recycle();
	}

	private Bitmap draw() {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Draws until the frame has stayed the same for three seconds: the sheet has been parsed and
	 * its tiles have finished rendering.
	 */
	private void settle() throws InterruptedException {
		Bitmap last = null;
		long since = System.currentTimeMillis();
		for (long end = since + 30000; System.currentTimeMillis() < Math.min(end, since + 3000);) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
			Bitmap now = draw();
			if (last == null || !now.sameAs(last))
				since = System.currentTimeMillis();
			last = now;
		}
	}
}
