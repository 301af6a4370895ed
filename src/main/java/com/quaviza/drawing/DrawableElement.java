/*
 * Holds one drawing object on a sheet: its kind, the anchor cells and EMU offsets it is placed by,
 * the pixel box those resolve to, and a cached bitmap. applyAnchors or applyFixedSize must run
 * first, because getWidth, getHeight, intersects, hasContent and both bitmap methods read the box
 * they fill in. loadBitmap decodes a picture from an archive entry path or from embedded xls
 * picture bytes, and renderBitmap draws the chart model into a new bitmap. drawTo paints a shape,
 * either from the xls shape or from a shape model turned into a ShapeView by a ShapeViewBuilder.
 * The bitmap belongs to this object and is recycled whenever it is replaced or recycleBitmap is
 * called.
 */
package com.quaviza.drawing;

import android.annotation.TargetApi;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;

import com.XLSXReader.ArchiveManager;
import com.quaviza.common.AppException;
import com.quaviza.model.chart.ChartModel;
import com.quaviza.chart.view.ChartRenderer;
import com.quaviza.graphics.BitmapTarget;
import com.quaviza.imaging.TiffDecoder;
import com.quaviza.metafile.render.MetafileDecoder;
import com.quaviza.model.ShapeModel;
import com.quaviza.sheet.ooxml.model.GraphicFrame;
import com.quaviza.model.shape.BasicShape;
import com.quaviza.model.shape.GroupShape;
import com.quaviza.model.shape.LineShape;
import com.quaviza.model.shape.PictureShape;
import com.quaviza.shapes.ChartShapeView;
import com.quaviza.shapes.ColorFill;
import com.quaviza.shapes.ShapeBounds;
import com.quaviza.shapes.ShapeView;
import com.quaviza.sheet.views.shapes.ShapeViewBuilder;

import org.apache.poi.hssf.usermodel.HSSFPicture;
import org.apache.poi.hssf.usermodel.HSSFShape;
import org.apache.poi.hssf.usermodel.HSSFSimpleShape;

import java.io.InputStream;

public class DrawableElement
{
  public ShapeType type = ShapeType.NONE;
  public AnchorType wrapType = AnchorType.NONE;
  /**
   * Chart drawn by renderBitmap; while it is null renderBitmap leaves the new bitmap blank.
   */
  ChartModel model = null;
  /**
   * Legacy xls shape; when set, hasContent is true whatever the box, and drawTo draws it in
   * preference to shapeModel.
   */
  HSSFShape shape = null;
  ShapeModel shapeModel = null;
  /**
   * Built on the first drawTo that succeeds and reused afterwards, so later size changes reach it
   * only through the scaling in drawTo.
   */
  ShapeView drawable = null;
  /**
   * Pixel box, all zero until the anchors are applied.
   */
  float top = 0.0F;
  float bottom = 0.0F;
  float left = 0.0F;
  float right = 0.0F;
  Bitmap bitmap = null;
  /**
   * Archive entry of the picture; its extension picks the decoder in loadBitmap.
   */
  String path;
  /**
   * Anchor cell indexes; a value of 0 or less means no cell, and the edge starts from 0. The
   * offsets beside them are in EMUs.
   */
  int topRefIndex = -1;
  float topOffset = 0.0F;
  int bottomRefIndex = -1;
  float bottomOffset = 0.0F;
  int leftRefIndex = -1;
  float leftOffset = 0.0F;
  int rightRefIndex = -1;
  float rightOffset = 0.0F;
  /**
   * Size used by applyFixedSize in place of the bottom and right anchors.
   */
  float widthEmu = 0.0F;
  float heightEmu = 0.0F;

  private SheetController host = null;

  public DrawableElement(SheetController sheetController) {
    this.host = sheetController;
  }

  public void recycleBitmap() {
    if (this.bitmap != null) {
      this.bitmap.recycle();
      this.bitmap = null;
    }
  }

  /**
   * Without an xls shape, the box must have positive width and height, so an element whose anchors
   * were never applied has no content.
   */
  public boolean hasContent() {
    return (this.shape != null) || ((this.right > this.left) && (this.bottom > this.top));
  }

  public float getWidth()
  {
    return this.right - this.left;
  }

  public float getHeight()
  {
    return this.bottom - this.top;
  }

  /**
   * Edges are inclusive: an element with bottom 100 still intersects a query whose minY is 100.
   */
  public boolean intersects(float minX, float minY, float maxX, float maxY) {
    return !(this.top > maxY) && !(this.bottom < minY) && !(this.left > maxX) && !(this.right < minX);
  }

  /**
   * Example: a 4000x3000 image for a 400x300 target. The width is larger, so the first guess is
   * floor(3000 / 300) = 10. 12,000,000 / 100 = 120,000 is within the budget of 240,000, so the
   * loop does not run, and 10 is returned because a side is at least 700. A 600x500 image for
   * 300x200 gets 2 first but returns 1.
   */
  private int calcSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
  {
    int height = options.outHeight;
    int width = options.outWidth;
    int sampleSize = 1;
    if ((height > reqHeight) || (width > reqWidth)) {
      if (width > height) {
        sampleSize = (int)Math.floor(height / (reqHeight * 1.0F));
      } else {
        sampleSize = (int)Math.floor(width / (reqWidth * 1.0F));
      }
      float pixels = width * height;
      float budget = reqWidth * reqHeight * 2;
      // Raises the sample size until the decoded pixel count fits in twice the requested area. It
      // gives up once the size passes 100.
      while (pixels / (sampleSize * sampleSize) > budget) {
        if (sampleSize > 100) break;
        sampleSize++;
      }
    }

    // Small images are decoded at full size.
    return (height >= 700) || (width >= 700) || (sampleSize >= 3) ? sampleSize : 1;
  }

  /**
   * An existing bitmap is kept only when its pixel size equals the box's unscaled width and
   * height. Otherwise it is recycled before decoding again, so a failed decode leaves bitmap null.
   */
  public void loadBitmap(float scale)
  {
    try {
      if (this.bitmap != null) {
        if ((this.bitmap.getWidth() == getWidth()) && (this.bitmap.getHeight() == getHeight()))
          return;
        this.bitmap.recycle();
        this.bitmap = null;
      }
      if (this.path != null) {
        InputStream stream = ArchiveManager.getInstance().openEntry(this.path);
        try
        {
          // A target of zero or less in either direction skips the bounds pass and decodes at full
          // size.
          int targetWidth = (int)(getWidth() * scale);
          int targetHeight = (int)(getHeight() * scale);
          AssetManager assetManager = null;
          if (this.host.getContext() != null)
            assetManager = this.host.getContext().getAssets();
          // The extension test matches only all-lowercase or all-uppercase forms.
          if ((this.path.endsWith("emf")) || (this.path.endsWith("EMF")))
            this.bitmap = new MetafileDecoder(assetManager, stream, MetafileDecoder.TYPE_EMF, targetWidth, targetHeight).getBitmap();
          else if ((this.path.endsWith("wmf")) || (this.path.endsWith("WMF")))
            this.bitmap = new MetafileDecoder(assetManager, stream, MetafileDecoder.TYPE_WMF, targetWidth, targetHeight).getBitmap();
          else if ((this.path.endsWith("tif")) || (this.path.endsWith("tiff")) || (this.path.endsWith("TIF")) || (this.path.endsWith("TIFF")))
            this.bitmap = TiffDecoder.decode(this.host.getContext().getApplicationContext(), this.path);
          else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            if ((targetWidth > 0) && (targetHeight > 0)) {
              // The image's size is read first; the stream is then opened again for the pixels.
              options.inJustDecodeBounds = true;
              BitmapFactory.decodeStream(stream, null, options);
              stream.close();
              stream = ArchiveManager.getInstance().openEntry(this.path);
              options.inJustDecodeBounds = false;
              // Derived from outWidth and outHeight, which the bounds-only pass filled in.
              options.inSampleSize = calcSampleSize(options, targetWidth, targetHeight);
            }
            this.bitmap = BitmapFactory.decodeStream(stream, null, options);
          }
          stream.close();
        }
        catch (Throwable e)
        {
          // Decoding errors are printed and not rethrown.
          e.printStackTrace();
        }
        finally {
          if (stream != null)
            stream.close();
        }
      }
      else if ((this.shape != null) && (this.type == ShapeType.PIC) && ((this.shape instanceof HSSFPicture))) {
        byte[] data = ((HSSFPicture)this.shape).getPictureData().getData();
        this.bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
      this.bitmap = null;
    }
  }

  public void drawTo(BitmapTarget target, float width, float height)
  {
    // Only SHAPE elements draw here.
    if (this.type == ShapeType.SHAPE)
      if (this.shape != null)
        drawXlsShape(target, width, height);
      else if (this.shapeModel != null)
      {
        try
        {
          // The drawable is built only when the host engine is a SheetParser. Otherwise it stays
          // null unless built earlier, and nothing is drawn.
          if ((this.host.getEngine() instanceof SheetParser)) {
            ShapeViewBuilder builder = new ShapeViewBuilder(this.host);
            builder.setTheme(this.host.getEngine().getTheme());
            if (this.drawable == null)
            {
              if ((this.shapeModel instanceof BasicShape)) {
                // Lines use their own builder overload; other basic shapes use the general one.
                if ((this.shapeModel instanceof LineShape))
                  this.drawable = builder.build(width, height, (LineShape)this.shapeModel, null);
                else
                  this.drawable = builder.build((BasicShape)this.shapeModel, width, height, null);
              } else if ((this.shapeModel instanceof GroupShape)) {
                this.drawable = builder.build((GroupShape)this.shapeModel, width, height, null);
              } else if ((this.shapeModel instanceof PictureShape)) {
                this.drawable = builder.build((PictureShape)this.shapeModel, null);
              }
              else if ((this.shapeModel instanceof GraphicFrame))
                this.drawable = builder.build(null, (GraphicFrame)this.shapeModel, width, height, null);
            }
          }
        }
        catch (Exception e) {
          e.printStackTrace();
        }

        if (this.drawable == null)
          return;

        // Rotated shapes are shifted. With anchorMode 1, the draw bounds' left edge lands on
        // bounds.x and their bottom on the bottom of bounds. Otherwise the shift is bounds.x, or
        // at least the container's left, with no vertical shift.
        float dy;
        float dx;
        if (this.drawable.bounds.rotation != 0.0F)
        {
          if (this.drawable.anchorMode == 1.0F) {
            dy = 0.0F - (this.drawable.bounds.y + this.drawable.bounds.height - this.drawable.getDrawBounds().bottom);
            dx = 0.0F - (this.drawable.getDrawBounds().left - this.drawable.bounds.x);
          }
          else
          {
            dx = this.drawable.bounds.x;
            if (this.drawable.container != null) {
              dy = 0.0F;
              dx = Math.max(this.drawable.bounds.x, this.drawable.container.getLeft());
            } else {
              dy = 0.0F; }
          }
        } else { dx = 0.0F;
          dy = 0.0F; }
        // save and restore keep the scale and shift from leaking into later drawing on the same
        // target.
        target.save();

        RectF drawBounds = this.drawable.getDrawBounds();
        // Scales only for non-empty draw bounds that differ from the requested size. Draw bounds
        // of 200x100 drawn into 100x100 scale by 0.5 and 1. The scale comes before the translate,
        // so dx and dy are in draw-bounds units.
        if ((Float.compare(drawBounds.width(), 0.0F) > 0) && (Float.compare(drawBounds.height(), 0.0F) > 0) && ((Float.compare(width, drawBounds.width()) != 0) || (Float.compare(height, drawBounds.height()) != 0))) {
          target.scale(width / drawBounds.width(), height / drawBounds.height());
        }

        target.translate(dx, dy);
        if (this.drawable != null) {
          this.drawable.draw(target);
        }
        target.restore();
      }
  }

  @TargetApi(19)
  public void renderBitmap(float width, float height, float scale) {
    // Example: 100x50 at scale 2 needs a 200x100 bitmap. A cached bitmap of any other size is
    // rebuilt.
    float scaledWidth = width * scale;
    float scaledHeight = height * scale;
    if ((this.bitmap == null) || (Float.compare(this.bitmap.getWidth(), scaledWidth) != 0) || (Float.compare(this.bitmap.getHeight(), scaledHeight) != 0))
      try
      {
        if (this.bitmap != null) {
          this.bitmap.recycle();
          this.bitmap = null;
        }
        // If memory is short, the old bitmap is already recycled and bitmap stays null.
        if (hasMemoryFor((int)scaledWidth, (int)scaledHeight)) {
          this.bitmap = Bitmap.createBitmap((int)scaledWidth, (int)scaledHeight, Bitmap.Config.ARGB_8888);
          BitmapTarget target = new BitmapTarget(new RenderEngine());
          target.setBitmap(this.bitmap);
          if (this.model != null) {
            // The chart fills the whole bitmap from its origin.
            ShapeBounds bounds = new ShapeBounds();
            bounds.x = 0.0F;
            bounds.y = 0.0F;
            bounds.width = scaledWidth;
            bounds.height = scaledHeight;
            ChartShapeView chartView = new ChartShapeView();
            chartView.bounds = bounds;
            ChartRenderer renderer = new ChartRenderer(this.model);
            // -1 has every bit set, so the background is opaque white in the ARGB form that
            // bgrToArgb produces.
            renderer.background = new ColorFill(-1);
            chartView.setRenderer(renderer);
            chartView.draw(target);
          }
        }
      }
      catch (OutOfMemoryError e)
      {
        e.printStackTrace();
      }
      catch (Throwable e) {
        e.printStackTrace();
      }
  }

  // An xls simple shape over width x height: oval, line, anything else as its box, with its own
  // fill and line colours (stored as 0xBBGGRR).
  private void drawXlsShape(BitmapTarget target, float width, float height) {
    ShapeView view = new ShapeView();
    view.bounds.width = width;
    view.bounds.height = height;
    view.bounds.rotation = this.shape.getRotationDegree();
    view.flipH = this.shape.isFlipHorizontal();
    view.flipV = this.shape.isFlipVertical();
    // Shapes that are not simple shapes get -1 and are drawn as a rectangle.
    int kind = (this.shape instanceof HSSFSimpleShape) ? ((HSSFSimpleShape)this.shape).getShapeType() : -1;
    view.geometry = kind == HSSFSimpleShape.OBJECT_TYPE_OVAL ? "ellipse" : (kind == HSSFSimpleShape.OBJECT_TYPE_LINE ? "line" : "rect");
    if (!this.shape.isNoFill())
      view.fill = new ColorFill(bgrToArgb(this.shape.getFillColor()));
    if (this.shape.getLineStyle() != HSSFShape.LINESTYLE_NONE) {
      view.line = new ColorFill(bgrToArgb(this.shape.getLineStyleColor()));
      // EMUs to pixels: 19050 gives a line width of 2.
      view.lineWidth = this.shape.getLineWidth() / 9525.0F;
    }
    view.draw(target);
  }

  /**
   * Swaps the red and blue bytes and forces opaque alpha. Example: 0x0000FF becomes 0xFFFF0000.
   */
  private static int bgrToArgb(int bgr) {
    return 0xFF000000 | (bgr & 0xFF) << 16 | (bgr & 0xFF00) | (bgr >> 16 & 0xFF);
  }

  /**
   * Every edge comes from its own anchor cell plus offset, so the box follows row and column
   * sizes.
   */
  public void applyAnchors(SheetFilter sheet) throws AppException
  {
    this.top = resolveVertical(sheet, this.topRefIndex, this.topOffset);
    this.bottom = resolveVertical(sheet, this.bottomRefIndex, this.bottomOffset);
    this.left = resolveHorizontal(sheet, this.leftRefIndex, this.leftOffset);
    this.right = resolveHorizontal(sheet, this.rightRefIndex, this.rightOffset);
  }

  // Sizes are in EMUs, 9525 per pixel.
  public void applyFixedSize(SheetFilter sheet) throws AppException {
    this.top = resolveVertical(sheet, this.topRefIndex, this.topOffset);
    this.left = resolveHorizontal(sheet, this.leftRefIndex, this.leftOffset);
    // Example: a widthEmu of 952500 makes the box 100 pixels wide.
    this.right = (this.left + this.widthEmu / 9525.0F);
    this.bottom = (this.top + this.heightEmu / 9525.0F);
  }

  /**
   * With an index above 0, the base is the top of the row cached at index + 1; a missing row
   * leaves it at 0. Offsets of 0 or less are ignored, and positive ones are rounded to whole
   * pixels. Example: row top 200 and offset 190500 give 220.
   */
  private float resolveVertical(SheetFilter sheet, int rowIndex, float offsetEmu) throws AppException {
    RowCache row = null;
    float position = 0.0F;
    if (rowIndex > 0) {
      row = sheet.getRowCache(rowIndex + 1);
      if (row != null)
        position = row.top;
    }
    if (Float.compare(offsetEmu, 0.0F) > 0)
      position += Math.round(offsetEmu / 9525.0F);
    // Positions inside a hidden row snap to the row's top.
    if ((row != null) && (row.hidden) && (Float.compare(position, row.top) >= 0) && (Float.compare(position, row.top + row.height) <= 0))
      position = row.top;
    return position;
  }

  /**
   * Works like resolveVertical from the column's left edge, except that hidden columns get no
   * snapping.
   */
  private float resolveHorizontal(SheetFilter sheet, int columnIndex, float offsetEmu) {
    RangeEntry column = null;
    float position = 0.0F;
    if (columnIndex > 0) {
      column = sheet.getColumnEntry(columnIndex + 1);
      if (column != null)
        position = column.left;
    }
    if (Float.compare(offsetEmu, 0.0F) > 0)
      position += Math.round(offsetEmu / 9525.0F);
    return position;
  }

  // Allows the bitmap to take at most two thirds of the remaining heap.
  private boolean hasMemoryFor(int width, int height) {
    boolean enough = false;
    Runtime runtime = Runtime.getRuntime();
    // The product is computed in int before widening. A result that overflows to a negative value
    // fails the check below and counts as not enough memory.
    long required = width * height * 4;
    if (required >= 0L) {
      long used = runtime.totalMemory() - runtime.freeMemory();
      // Example: a 256 MB maximum with 100 MB used leaves 156 MB, two thirds of which is 104 MB.
      long available = (runtime.maxMemory() - used) / 3L * 2L;
      enough = required <= available;
    }
    return enough;
  }
}
