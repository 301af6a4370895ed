package example;

import android.app.Activity;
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

import java.util.Arrays;
import java.util.List;

/**
 * example/sheetview/run: opens a workbook through a SheetController (XLSXReader as its host), shows
 * sheet 1 in a SheetView at the given size and scale, and performs the given steps as
 * example/run takes them (--shot FILE.png, drag X1 Y1 X2 Y2, pinch CX CY FACTOR ...).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SheetViewExample extends ExampleHost {

	@Test
	@Override
	public void run() throws Exception {
		List<String> args = Arrays.asList(System.getProperty("example.args", "").trim().split("\\s+"));
		float scale = 1.5f;
		int width = 800;
		int height = 600;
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
		FrameLayout root = new FrameLayout(activity);
		SheetView view = new SheetView(activity, new SheetRenderer(controller), scale);
		root.addView(view);
		show(root, width, height);
		perform(args.subList(i, args.size()));
		view.toFinish();
		controller.close();
	}
}
