/*
 * Puts hand-written DrawingML and VML parts into the shared ArchiveManager and loads them with
 * DrawingLoader against a SheetController whose parser is replaced by a stub. Each resulting
 * DrawableElement is drawn into a white bitmap through a BitmapTarget. Pixel probes then check
 * pictures, an image target that is absent from the archive, the VML image position and sampled
 * decoding, preset geometry, theme colours, lines, groups and rotation. tearDown releases the
 * archive so that entries put by one test do not reach the next.
 */
package com.quaviza.drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.XLSXReader.ArchiveManager;
import com.XLSXReader.XLSXReader;
import com.quaviza.common.ErrorCode;
import com.quaviza.graphics.BitmapTarget;
import com.quaviza.xml.reader.XmlReader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingLoaderTest {
	private static final String DRAWING = "xl/drawings/drawing1.xml";
	/**
	 * The anchor runs from column 1, row 1 to column 3, row 4 with zero offsets. The oneCellAnchor
	 * below reuses only the from part of this string.
	 */
	private static final String MARKERS = "<xdr:from><xdr:col>1</xdr:col><xdr:colOff>0</xdr:colOff><xdr:row>1</xdr:row><xdr:rowOff>0</xdr:rowOff></xdr:from>"
			+ "<xdr:to><xdr:col>3</xdr:col><xdr:colOff>0</xdr:colOff><xdr:row>4</xdr:row><xdr:rowOff>0</xdr:rowOff></xdr:to>";
	/**
	 * GREEN is the colour the stub theme returns for accent1, so schemeClr accent1 fills should
	 * draw in it.
	 */
	private static final int RED = Color.RED, BLUE = Color.BLUE, WHITE = Color.WHITE, GREEN = 0xFF00AA00;

	private SheetController controller;
	private final XmlReader reader = new XmlReader(false, StandardCharsets.UTF_8);

	@Before
	public void setUp() {
		controller = new SheetController(new XLSXReader());
		// parse reports success without reading anything. getTheme holds only accent1, which is
		// the one scheme colour the shapes use.
		controller.mParser = new SheetParser(controller) {
			@Override
			public ErrorCode parse(LoadCallback callback) {
				return ErrorCode.SUCCESS;
			}

			@Override
			public HashMap getTheme() {
				HashMap theme = new HashMap();
				theme.put("accent1", GREEN);
				return theme;
			}
		};
	}

	@After
	public void tearDown() {
		ArchiveManager.getInstance().release();
	}

	private static void put(String path, String xml) {
		ArchiveManager.getInstance().putEntry(path, xml.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Wraps anchor markup in a wsDr root that binds the xdr, a and r namespaces the fragments use.
	 */
	private static String drawing(String anchors) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><xdr:wsDr xmlns:xdr=\"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing\""
				+ " xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\">"
				+ anchors + "</xdr:wsDr>";
	}

	/**
	 * Ids are numbered from 1 in argument order, so the first target is rId1 and the second is
	 * rId2. The Type attribute is only a placeholder value.
	 */
	private static String rels(String... targets) {
		StringBuilder xml = new StringBuilder("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");
		for (int i = 0; i < targets.length; i++)
			xml.append("<Relationship Id=\"rId").append(i + 1).append("\" Type=\"t\" Target=\"").append(targets[i]).append("\"/>");
		return xml.append("</Relationships>").toString();
	}

	private static String anchor(String content) {
		return "<xdr:twoCellAnchor>" + MARKERS + content + "<xdr:clientData/></xdr:twoCellAnchor>";
	}

	// An sp with the given xfrm extent in pixels, preset, fill and extra shape properties.
	private static String shape(String tag, int x, int y, int w, int h, String xfrmAttrs, String geometry, String properties) {
		// Pixel values are multiplied by 9525 EMU per pixel. For example, a 20 px width becomes cx
		// 190500 and an x of 100 px becomes 952500.
		return "<xdr:" + tag + "><xdr:spPr><a:xfrm" + xfrmAttrs + "><a:off x=\"" + x * 9525 + "\" y=\"" + y * 9525 + "\"/><a:ext cx=\"" + w * 9525 + "\" cy=\"" + h * 9525
				+ "\"/></a:xfrm><a:prstGeom prst=\"" + geometry + "\"><a:avLst/></a:prstGeom>" + properties + "</xdr:spPr></xdr:" + tag + ">";
	}

	private ArrayList load() {
		ArrayList list = new ArrayList();
		// Each anchored element in the drawing part is appended to the list in document order.
		new DrawingLoader(controller).loadDrawingShapes(list, reader, DRAWING);
		return list;
	}

	private static Bitmap draw(Object element, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(WHITE);
		BitmapTarget target = new BitmapTarget(new RenderEngine());
		target.setBitmap(bitmap);
		((DrawableElement) element).drawTo(target, width, height);
		return bitmap;
	}

	@Test
	public void picturesDrawWholeAndAMissingMediaPartDrawsNothing() throws Exception {
		Bitmap png = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		png.eraseColor(BLUE);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		png.compress(Bitmap.CompressFormat.PNG, 100, bytes);
		ArchiveManager.getInstance().putEntry("xl/media/image1.png", bytes.toByteArray());

		// The %d is filled with the relationship number. The extent 190500x95250 EMU is 20x10 px.
		String pic = "<xdr:pic><xdr:blipFill><a:blip r:embed=\"rId%d\"/></xdr:blipFill><xdr:spPr><a:xfrm><a:off x=\"0\" y=\"0\"/>"
				+ "<a:ext cx=\"190500\" cy=\"95250\"/></a:xfrm><a:prstGeom prst=\"rect\"/></xdr:spPr></xdr:pic>";
		// The second picture sits in a oneCellAnchor with only a from marker and an explicit
		// extent of 952500x476250 EMU (100x50 px). Its rId2 points at gone.png, which is never put
		// into the archive.
		put(DRAWING, drawing(anchor(String.format(pic, 1)) + "<xdr:oneCellAnchor>" + MARKERS.substring(0, MARKERS.indexOf("<xdr:to>"))
				+ "<xdr:ext cx=\"952500\" cy=\"476250\"/>" + String.format(pic, 2) + "<xdr:clientData/></xdr:oneCellAnchor>"));
		put("xl/drawings/_rels/drawing1.xml.rels", rels("../media/image1.png", "../media/gone.png"));
		// The VML shape is placed at margin-left 10pt with width 20pt, which is where the right
		// edge of 30 checked below comes from. Its imagedata refers to rId1 of the VML's own rels.
		put("xl/drawings/vmlDrawing1.vml", "<xml xmlns:v=\"urn:schemas-microsoft-com:vml\" xmlns:o=\"urn:schemas-microsoft-com:office:office\">"
				+ "<v:shapetype id=\"t75\"/><v:shape type=\"#t75\" style=\"position:absolute;margin-left:10pt;margin-top:5pt;width:20pt;height:10pt\">"
				+ "<v:imagedata o:relid=\"rId1\" o:title=\"\"/></v:shape></xml>");
		put("xl/drawings/_rels/vmlDrawing1.vml.rels", rels("../media/image1.png"));

		ArrayList list = load();
		new DrawingLoader(controller).loadVmlImages(list, reader, "xl/drawings/vmlDrawing1.vml");
		// There are two elements from the drawing part and one from the VML part.
		assertEquals(3, list.size());

		DrawableElement twoCell = (DrawableElement) list.get(0);
		assertEquals(AnchorType.TWO_CELL_ANCHOR, twoCell.wrapType);
		// The right reference index comes from the to marker's column 3.
		assertEquals(3, twoCell.rightRefIndex);
		// The 40x20 target matches the 2:1 extent. Blue at both opposite corners shows the whole
		// image is stretched across it.
		Bitmap shown = draw(twoCell, 40, 20);
		assertEquals(BLUE, shown.getPixel(0, 0));
		assertEquals(BLUE, shown.getPixel(39, 19));

		DrawableElement missing = (DrawableElement) list.get(1);
		assertEquals(952500f, missing.widthEmu, 0f);
		// The element keeps its width from the extent, but with no image data it leaves the white
		// background untouched.
		assertEquals(WHITE, draw(missing, 40, 20).getPixel(20, 10));

		DrawableElement vml = (DrawableElement) list.get(2);
		assertEquals(ShapeType.PIC, vml.type);
		assertEquals("xl/media/image1.png", vml.path);
		assertEquals(30f, vml.right, 0f);
		vml.loadBitmap(1f);
		assertNotNull(vml.bitmap);
		assertEquals(BLUE, vml.bitmap.getPixel(1, 1));

		// A large picture is decoded at a sample size that fits its small bounds.
		Bitmap large = Bitmap.createBitmap(1400, 1400, Bitmap.Config.ARGB_8888);
		large.eraseColor(BLUE);
		bytes.reset();
		large.compress(Bitmap.CompressFormat.PNG, 100, bytes);
		ArchiveManager.getInstance().putEntry("xl/media/image1.png", bytes.toByteArray());
		vml.loadBitmap(1f);
		assertEquals(BLUE, vml.bitmap.getPixel(1, 1));
		assertTrue(vml.bitmap.getWidth() <= 1400 / 3);
	}

	@Test
	public void shapesDrawTheirGeometryColoursRotationAndGroups() throws Exception {
		String red = "<a:solidFill><a:srgbClr val=\"FF0000\"/></a:solidFill><a:ln><a:noFill/></a:ln>";
		String themed = "<a:solidFill><a:schemeClr val=\"accent1\"/></a:solidFill><a:ln><a:noFill/></a:ln>";
		// The group's extent of 381000x190500 EMU (40x20 px) maps a child extent of 1905000x952500
		// EMU (200x100 px), scaling children by 1/5. The two 100x100 child rectangles therefore
		// become the left and right halves of a 40x20 area, red on the left and green on the
		// right.
		String group = "<xdr:grpSp><xdr:grpSpPr><a:xfrm><a:off x=\"0\" y=\"0\"/><a:ext cx=\"381000\" cy=\"190500\"/><a:chOff x=\"0\" y=\"0\"/>"
				+ "<a:chExt cx=\"1905000\" cy=\"952500\"/></a:xfrm></xdr:grpSpPr>" + shape("sp", 0, 0, 100, 100, "", "rect", red)
				+ shape("sp", 100, 0, 100, 100, "", "rect", themed) + "</xdr:grpSp>";
		put(DRAWING, drawing(anchor(shape("sp", 0, 0, 20, 20, "", "rect", red)) + anchor(shape("sp", 0, 0, 20, 20, "", "ellipse", themed))
				+ anchor(shape("cxnSp", 0, 0, 20, 20, "", "line", "<a:ln w=\"28575\"><a:solidFill><a:srgbClr val=\"0000FF\"/></a:solidFill></a:ln>"))
				+ anchor(group) + anchor(shape("sp", 0, 0, 40, 10, " rot=\"5400000\"", "rect", red))));
		put("xl/drawings/_rels/drawing1.xml.rels", rels());

		ArrayList list = load();
		assertEquals(5, list.size());
		Bitmap rect = draw(list.get(0), 20, 20);
		assertEquals(RED, rect.getPixel(1, 1));
		Bitmap ellipse = draw(list.get(1), 20, 20);
		assertEquals(GREEN, ellipse.getPixel(10, 10));
		// The ellipse fills the centre, but the corner pixel (1,1) lies outside the curve and
		// stays white.
		assertEquals(WHITE, ellipse.getPixel(1, 1));
		Bitmap line = draw(list.get(2), 20, 20);
		assertEquals(BLUE, line.getPixel(10, 10));
		// (10,10) lies on the line's diagonal through the centre of its box, while (17,3) lies far
		// from it and stays white.
		assertEquals(WHITE, line.getPixel(17, 3));
		Bitmap groupShapes = draw(list.get(3), 40, 20);
		// x = 5 falls in the red left half of the scaled group, and x = 35 falls in the green
		// right half.
		assertEquals(RED, groupShapes.getPixel(5, 10));
		assertEquals(GREEN, groupShapes.getPixel(35, 10));
		// Turned a quarter, the 40x10 rectangle fills its 10x40 anchor.
		Bitmap turned = draw(list.get(4), 10, 40);
		// Red near two opposite corners shows the rotated rectangle covers the whole 10x40 target.
		assertEquals(RED, turned.getPixel(1, 2));
		assertEquals(RED, turned.getPixel(8, 37));
	}
}
