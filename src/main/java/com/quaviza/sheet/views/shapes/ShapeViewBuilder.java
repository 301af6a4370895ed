package com.quaviza.sheet.views.shapes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;

import com.XLSXReader.ArchiveManager;
import com.quaviza.chart.ChartContext;
import com.quaviza.chart.ChartSpace;
import com.quaviza.chart.view.ChartRenderer;
import com.quaviza.drawing.SheetController;
import com.quaviza.metafile.render.MetafileDecoder;
import com.quaviza.model.ShapeModel;
import com.quaviza.model.shape.BasicShape;
import com.quaviza.model.shape.GroupShape;
import com.quaviza.model.shape.LineShape;
import com.quaviza.model.shape.PictureShape;
import com.quaviza.ooxml.ElementNode;
import com.quaviza.shapes.ChartShapeView;
import com.quaviza.shapes.ColorFill;
import com.quaviza.shapes.ShapeView;
import com.quaviza.sheet.ooxml.model.GraphicFrame;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Turns the shape models of a drawing into views. A top-level view gets its own xfrm size (or the
 * given size) at 0,0, and DrawableElement scales it onto the anchor; children of a group are
 * placed by mapping the group's child space onto the group's box. Colours (RGB, theme with
 * their modifiers) resolve through a ChartContext on the builder's theme.
 */
public class ShapeViewBuilder {
	private static final float EMU_PER_PIXEL = 9525.0F;
	// Outline width of the style's line references idx 1, 2, 3 in the Office theme: 0.5, 1, 1.5 pt.
	private static final float STYLE_LINE_EMU = 6350.0F;

	private final SheetController host;
	private ChartContext colors = new ChartContext(null);

	public ShapeViewBuilder(SheetController host) {
		this.host = host;
	}

	/**
	 * Scheme colour name to ARGB; names it lacks take the Office theme's colours.
	 */
	public void setTheme(HashMap theme) {
		this.colors = new ChartContext(theme);
	}

	public ShapeView build(BasicShape shape, float width, float height, ShapeView container) {
		ShapeView view = new ShapeView();
		place(view, shape, width, height, container);
		view.geometry = shape.getGeometry();
		if (view.geometry.equals("roundRect"))
			view.adjust = shape.getAdjust(16667) / 100000.0F;
		else if (view.geometry.equals("triangle"))
			view.adjust = shape.getAdjust(50000) / 100000.0F;
		applyFillAndLine(view, shape.getShapeProperties(), shape.getStyle(), true);
		return view;
	}

	public ShapeView build(float width, float height, LineShape shape, ShapeView container) {
		ShapeView view = new ShapeView();
		place(view, shape, width, height, container);
		view.geometry = "line";
		applyFillAndLine(view, shape.getShapeProperties(), shape.getStyle(), false);
		return view;
	}

	public ShapeView build(GroupShape shape, float width, float height, ShapeView container) {
		ShapeView view = new ShapeView();
		place(view, shape, width, height, container);
		ElementNode xfrm = shape.getTransform();
		float[] childOffset = readPair(xfrm, "chOff", "x", "y");
		float[] childExtent = readPair(xfrm, "chExt", "cx", "cy");
		if (childOffset != null && childExtent != null && childExtent[0] > 0 && childExtent[1] > 0)
			view.childSpace = new RectF(childOffset[0], childOffset[1], childOffset[0] + childExtent[0], childOffset[1] + childExtent[1]);
		else
			view.childSpace = new RectF(0, 0, view.bounds.width, view.bounds.height);

		view.children = new ArrayList<ShapeView>();
		for (ShapeModel child : shape.getShapes()) {
			ShapeView childView = buildChild(child, view);
			if (childView != null)
				view.children.add(childView);
		}
		return view;
	}

	/**
	 * A view showing the picture's media part (PNG, JPEG ...; EMF and WMF through the metafile
	 * stand-in), drawing nothing when the part is missing.
	 */
	public ShapeView build(PictureShape shape, ShapeView container) {
		ShapeView view = new ShapeView();
		float[] extent = readPair(shape.getTransform(), "ext", "cx", "cy");
		String path = shape.getImagePath();
		// A missing or unreadable part leaves the view without a bitmap.
		view.bitmap = decodePicture(path, extent);
		float width = view.bitmap != null ? view.bitmap.getWidth() : 0;
		float height = view.bitmap != null ? view.bitmap.getHeight() : 0;
		place(view, shape, width, height, container);
		applyFillAndLine(view, shape.getShapeProperties(), shape.getChild("style"), false);
		if (view.line != null)
			view.geometry = "rect";
		return view;
	}

	/**
	 * A chart view of the frame's chart part (its chartSpace child, as GraphicParser gives it) at
	 * the given size; null for a frame without a chart. A null context is made from the theme.
	 */
	public ShapeView build(ChartContext context, GraphicFrame frame, float width, float height, ShapeView container) {
		ElementNode chart = frame.getChild("chartSpace");
		if (!(chart instanceof ChartSpace))
			return null;
		ChartShapeView view = new ChartShapeView();
		view.bounds.width = width;
		view.bounds.height = height;
		view.container = container;
		view.setRenderer(new ChartRenderer(((ChartSpace) chart).toChart(context != null ? context : colors)));
		return view;
	}

	private ShapeView buildChild(ShapeModel child, ShapeView group) {
		if (child instanceof LineShape)
			return build(0, 0, (LineShape) child, group);
		if (child instanceof BasicShape)
			return build((BasicShape) child, 0, 0, group);
		if (child instanceof GroupShape)
			return build((GroupShape) child, 0, 0, group);
		if (child instanceof PictureShape)
			return build((PictureShape) child, group);
		if (child instanceof GraphicFrame) {
			ShapeView view = new ShapeView();
			place(view, child, 0, 0, group);
			return build(null, (GraphicFrame) child, view.bounds.width, view.bounds.height, group);
		}
		return null;
	}

	/**
	 * Sets bounds, rotation and flips from the model's xfrm. Without a container the box is at
	 * 0,0 with the xfrm size, or width and height when the xfrm has none; inside a group the xfrm
	 * is mapped from the group's child space onto the group's box.
	 */
	private void place(ShapeView view, ShapeModel model, float width, float height, ShapeView container) {
		ElementNode xfrm = model.getTransform();
		float[] offset = readPair(xfrm, "off", "x", "y");
		float[] extent = readPair(xfrm, "ext", "cx", "cy");
		float x = offset != null ? offset[0] : 0;
		float y = offset != null ? offset[1] : 0;
		float w = extent != null && extent[0] > 0 ? extent[0] : width;
		float h = extent != null && extent[1] > 0 ? extent[1] : height;

		if (container == null || container.childSpace == null) {
			view.bounds.x = 0;
			view.bounds.y = 0;
			view.bounds.width = w;
			view.bounds.height = h;
		} else {
			RectF space = container.childSpace;
			float scaleX = space.width() > 0 ? container.bounds.width / space.width() : 1;
			float scaleY = space.height() > 0 ? container.bounds.height / space.height() : 1;
			view.bounds.x = container.bounds.x + (x - space.left) * scaleX;
			view.bounds.y = container.bounds.y + (y - space.top) * scaleY;
			view.bounds.width = w * scaleX;
			view.bounds.height = h * scaleY;
		}
		view.container = container;

		if (xfrm != null) {
			view.bounds.rotation = parseFloat(xfrm.getAttribute("rot"), 0) / 60000.0F;
			view.flipH = isTrue(xfrm.getAttribute("flipH"));
			view.flipV = isTrue(xfrm.getAttribute("flipV"));
		}
		// The anchor of a shape turned nearer a quarter than upright holds its box with width and
		// height swapped.
		float turn = ((view.bounds.rotation % 360) + 360) % 360;
		if (container == null && ((turn >= 45 && turn < 135) || (turn >= 225 && turn < 315)))
			view.anchorMode = 1.0F;
	}

	/**
	 * Fill from spPr's noFill, solidFill, gradFill or pattFill, else from the style's fillRef;
	 * outline from spPr's ln, else from the style's lnRef. An idx of 0 in a reference means none.
	 */
	private void applyFillAndLine(ShapeView view, ElementNode properties, ElementNode style, boolean filled) {
		Integer fill = null;
		boolean fillGiven = false;
		Integer line = null;
		boolean lineGiven = false;
		float lineEmu = -1;

		if (properties != null) {
			for (Object item : properties.children) {
				ElementNode child = (ElementNode) item;
				if (child.name.equals("noFill") || child.name.equals("blipFill")) {
					fillGiven = true;
				} else if (child.name.equals("solidFill") || child.name.equals("gradFill") || child.name.equals("pattFill")) {
					fillGiven = true;
					fill = resolve(child);
				}
			}
			ElementNode ln = properties.getChild("ln");
			if (ln != null) {
				lineEmu = parseFloat(ln.getAttribute("w"), -1);
				if (ln.getChild("noFill") != null) {
					lineGiven = true;
				} else {
					ElementNode lineFill = ln.getChild("solidFill");
					if (lineFill == null)
						lineFill = ln.getChild("gradFill");
					if (lineFill != null) {
						lineGiven = true;
						line = resolve(lineFill);
					}
				}
			}
		}
		if (style != null) {
			ElementNode fillRef = style.getChild("fillRef");
			if (!fillGiven && fillRef != null && parseFloat(fillRef.getAttribute("idx"), 0) > 0)
				fill = resolve(fillRef);
			ElementNode lnRef = style.getChild("lnRef");
			float index = lnRef != null ? parseFloat(lnRef.getAttribute("idx"), 0) : 0;
			if (!lineGiven && index > 0)
				line = resolve(lnRef);
			if (lineEmu < 0 && index > 0)
				lineEmu = STYLE_LINE_EMU * index;
		}

		view.fill = filled && fill != null ? new ColorFill(fill) : null;
		view.line = line != null ? new ColorFill(line) : null;
		view.lineWidth = (lineEmu > 0 ? lineEmu : EMU_PER_PIXEL) / EMU_PER_PIXEL;
	}

	private Integer resolve(ElementNode node) {
		String color = colors.resolveColor(node, null, null, null);
		try {
			return color != null ? Integer.valueOf(Color.parseColor(color)) : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	// Decodes large pictures at a power-of-two reduction that keeps at least twice the shape's size.
	private Bitmap decodePicture(String path, float[] extent) {
		if (path == null)
			return null;
		String lower = path.toLowerCase();
		int width = extent != null ? Math.round(extent[0]) : 0;
		int height = extent != null ? Math.round(extent[1]) : 0;
		InputStream stream = null;
		try {
			if (lower.endsWith(".emf") || lower.endsWith(".wmf")) {
				stream = ArchiveManager.getInstance().openEntry(path);
				if (stream == null)
					return null;
				int type = lower.endsWith(".emf") ? MetafileDecoder.TYPE_EMF : MetafileDecoder.TYPE_WMF;
				return new MetafileDecoder(host != null ? host.getContext().getAssets() : null, stream, type, width, height).getBitmap();
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			if (width > 0 && height > 0) {
				stream = ArchiveManager.getInstance().openEntry(path);
				if (stream == null)
					return null;
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(stream, null, options);
				stream.close();
				int sample = 1;
				while (options.outWidth / (sample * 2) >= width * 2 && options.outHeight / (sample * 2) >= height * 2)
					sample *= 2;
				options.inSampleSize = sample;
				options.inJustDecodeBounds = false;
			}
			stream = ArchiveManager.getInstance().openEntry(path);
			return stream != null ? BitmapFactory.decodeStream(stream, null, options) : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (stream != null)
					stream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// Two EMU attributes of a child of xfrm, in pixels; null when the child is absent.
	private static float[] readPair(ElementNode xfrm, String childName, String first, String second) {
		ElementNode child = xfrm != null ? xfrm.getChild(childName) : null;
		if (child == null)
			return null;
		return new float[] { parseFloat(child.getAttribute(first), 0) / EMU_PER_PIXEL, parseFloat(child.getAttribute(second), 0) / EMU_PER_PIXEL };
	}

	private static float parseFloat(String value, float fallback) {
		if (value == null)
			return fallback;
		try {
			return Float.parseFloat(value.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static boolean isTrue(String value) {
		return "1".equals(value) || "true".equalsIgnoreCase(value);
	}
}
