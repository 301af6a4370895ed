/*
 * Reads a sheet's drawing parts out of the package archive and turns them into DrawableElement
 * entries for the sheet controller. For a DrawingML part, loadDrawingShapes parses the part's
 * relationships first and then the drawing. It then walks each top-level anchor, copying its cell
 * position and attaching the first content model found under it; a part referenced from a graphic
 * frame is parsed on the spot. loadVmlImages does the same for a VML part, placing images from
 * their CSS style through applyVmlStyle. The stream field holds the part being read so abort can
 * close it from outside.
 */
package com.quaviza.drawing;

import com.quaviza.common.AppException;
import com.quaviza.sheet.ooxml.model.AnchorMarker;
import com.quaviza.sheet.ooxml.model.DrawingModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class DrawingLoader {

	/**
	 * Only read and written by getShapes, setShapes and recycle; both load methods append to the
	 * list passed in instead.
	 */
	protected ArrayList shapes = null ;
	protected SheetController controller = null ;
	/**
	 * Part currently being parsed; it is set before each parse and reset to null after a normal
	 * close.
	 */
	private InputStream stream = null ;

	public DrawingLoader( SheetController controller )
	{
		this.controller = controller ;
	}

	// Angles are stored in 1/60000 of a degree
	public static double toDegrees(double angle) 
	{
		// For example 5400000 / 60000 gives 90.0 degrees.
		return angle / (60 * 1000.0);
	}

	/**
	 * Uses the fixed DrawingML ratio of 9525 EMU per pixel, which is 914400 EMU per inch at 96
	 * pixels per inch, so 19050 EMU gives 2.0 pixels.
	 */
	public static float emuToPixels( double emu )
	{
		return (float) ( emu / 9525.0d ) ;
	}

	/**
	 * Inverse of emuToPixels: 2 px gives 19050 EMU.
	 */
	public static float pixelsToEmu( float px )
	{
		return px * 9525.0f ;
	}

	/**
	 * Despite its name it returns pixels. The string must be a whole number of EMU, so "95250"
	 * gives 10.0, while null, a decimal such as "1.5" or other text is swallowed and gives 0.
	 */
	public static float parseEmu( String val )
	{
		float emuPerPixel = 9525.0f ;

		float result = 0 ;
		try {
			long emu = Long.parseLong( val );
			result = emu / emuPerPixel;
		} catch (Exception e) {
		}

		return result;
	}


	/**
	 * Does not set the field back to null; any failure while closing is only printed.
	 */
	public void abort()
	{
		try
		{
			if ( stream != null )
				stream.close() ;
		} catch ( IOException e ) {
			e.printStackTrace() ;
		} catch ( Throwable e){
			e.printStackTrace();
		}
	}

	public ArrayList getShapes() {
		return shapes;
	}
	public void setShapes(ArrayList shapes) {
		this.shapes = shapes;
	}

	/**
	 * Appends to the shapes argument, not the field. Relationships are parsed first so
	 * graphicFrame ids can be resolved through drawingModel.getTarget. A missing rels entry only
	 * leaves the model without relationships.
	 */
	public void loadDrawingShapes(ArrayList shapes, com.quaviza.xml.reader.XmlReader reader, String drawingPath )
	{
		// Without a reader or a non-empty path nothing is parsed and no shapes are added.
		if ( reader == null  || drawingPath == null || drawingPath.isEmpty() )
			return ;

		     // Both parsers built on the factory below share this model, because the factory is
		     // handed it before the drawing is parsed and reused for graphic-frame parts.
		     DrawingModel drawingModel = new DrawingModel() ;
			com.quaviza.sheet.parser.handler.ElementFactory factory = new com.quaviza.sheet.parser.handler.ElementFactory() ;

			try {
				// The rels path is derived from the normalised drawing path, while relationship
				// targets are resolved against the base path of the path as given.
				String relPath = com.quaviza.sheet.ooxml.PackagePaths.toRelsPath( com.quaviza.sheet.ooxml.PackagePaths.normalizePath( drawingPath ) ) ;
				InputStream rels = com.XLSXReader.ArchiveManager.getInstance().openEntry( relPath ) ;
				if ( rels != null )
				{
					com.quaviza.sheet.parser.RelationshipParser rparser = new com.quaviza.sheet.parser.RelationshipParser( new com.quaviza.sheet.parser.handler.ElementFactory() ) ;
					rparser.setPath( com.quaviza.sheet.ooxml.PackagePaths.getBasePath( drawingPath ) ) ;
					// Each parse is wrapped in a push and pop so the shared reader returns to its
					// previous handler; if parse throws, the pop and the rest of this try are
					// skipped.
					reader.pushHandler( rparser ) ;
					reader.parse( rels ) ;
					reader.popHandler( rparser ) ;
					rels.close() ;

					drawingModel.setRelationships( rparser.getResult() ) ;
				}

				// Kept in the field rather than a local so abort() can close it while the parse
				// below reads it.
				stream = com.XLSXReader.ArchiveManager.getInstance().openEntry( drawingPath ) ;

				factory.setDrawingModel( drawingModel ) ;
				com.quaviza.sheet.parser.DrawingParser parser = new com.quaviza.sheet.parser.DrawingParser( factory ) ;
				reader.pushHandler( parser ) ;
				reader.parse( stream ) ;

				reader.popHandler( parser ) ;
				// The root is cast to Drawing, so the drawing parser must produce that model type.
				com.quaviza.ooxml.ElementNode root = parser.getResult()  ;
				if ( root != null )
					drawingModel.setDrawing( (com.quaviza.sheet.ooxml.model.Drawing) root ) ;
				stream.close() ;
				stream = null ;
			}catch (IOException e) {
				e.printStackTrace() ;
			}catch ( Throwable e ){
				e.printStackTrace();
			}

		com.quaviza.sheet.ooxml.model.Drawing drawing = drawingModel.getDrawing() ;
		// Each top-level child is one anchor; a missing or empty drawing goes straight to the xls
		// step at the end.
		if ( drawing != null && drawing.children != null && ! drawing.children.isEmpty() )
		{
			try
			{
				Iterator it = drawing.children.iterator() ;
				while( it.hasNext() )
				{
					// Called once per anchor, before it is processed.
					com.XLSXReader.ThreadUtil.checkpoint() ;

					com.quaviza.ooxml.ElementNode shape = (com.quaviza.ooxml.ElementNode) it.next()  ;
					// The element is added before its anchor and content are read, so an anchor
					// matching none of the cases below stays in the list with the type its
					// constructor gives it.
					DrawableElement anchor = new DrawableElement( controller ) ;
					shapes.add( anchor ) ;
					if (shape.name.equalsIgnoreCase("twoCellAnchor"))
					{
						// Both markers are copied as row and column indexes plus offsets: from
						// gives top and left, to gives bottom and right.
						com.quaviza.sheet.ooxml.model.TwoCellAnchor twoCellAnchor = (com.quaviza.sheet.ooxml.model.TwoCellAnchor) shape ;
						AnchorMarker from = twoCellAnchor.getFrom() ;
						AnchorMarker to = twoCellAnchor.getTo() ;

						anchor.wrapType = AnchorType.TWO_CELL_ANCHOR ;
						anchor.topRefIndex = Integer.valueOf( from.getRow() ) ;
						anchor.topOffset = Float.valueOf( from.getRowOffset() ) ;
						anchor.bottomRefIndex = Integer.valueOf( to.getRow() ) ;
						anchor.bottomOffset = Float.valueOf( to.getRowOffset() ) ;
						anchor.leftRefIndex = Integer.valueOf( from.getColumn() ) ;
						anchor.leftOffset = Float.valueOf( from.getColumnOffset() ) ;
						anchor.rightRefIndex =Integer.valueOf( to.getColumn() ) ;
						anchor.rightOffset = Float.valueOf( to.getColumnOffset() ) ;
					}else if ( shape.name.equalsIgnoreCase( "oneCellAnchor" ))
					{
						com.quaviza.sheet.ooxml.model.OneCellAnchor oneCellAnchor = (com.quaviza.sheet.ooxml.model.OneCellAnchor) shape ;
						AnchorMarker from = oneCellAnchor.getFrom() ;
						com.quaviza.ooxml.ElementNode extent = oneCellAnchor.getExtent() ;

						// Only the from corner is a cell; the size is the extent's cx and cy kept
						// in EMU, and a missing or non-numeric value throws into the outer catch.
						anchor.wrapType = AnchorType.ONE_CELL_ANCHOR ;

						anchor.topRefIndex = Integer.valueOf( from.getRow() ) ;
						anchor.topOffset = Float.valueOf( from.getRowOffset() ) ;
						anchor.leftRefIndex = Integer.valueOf( from.getColumn() ) ;
						anchor.leftOffset = Float.valueOf( from.getColumnOffset() ) ;
						anchor.widthEmu = Float.valueOf( extent.getAttribute("cx")) ;
						anchor.heightEmu = Float.valueOf( extent.getAttribute("cy")) ;
					}else if ( shape.name.equalsIgnoreCase("absoluteAnchor") )
					{
						// An absolute anchor only gets its wrap type; no position is copied from
						// it.
						anchor.wrapType = AnchorType.ABSOLUTE ;
					}

					// Content is taken from the first child found in the order sp, grpSp, cxnSp,
					// pic, graphicFrame. Each match sets type and model and continues with the
					// next anchor, and the first four are cast straight to ShapeModel.
					com.quaviza.ooxml.ElementNode sp = shape.getChild( "sp" ) ;
					if ( sp != null )
					{
						anchor.type = ShapeType.SHAPE ;
						anchor.shapeModel = (com.quaviza.model.ShapeModel) sp ;
						continue ;
					}

					com.quaviza.ooxml.ElementNode grpSp = shape.getChild("grpSp") ;
					if ( grpSp != null )
					{
						sp = grpSp ;
						anchor.type = ShapeType.SHAPE ;
						anchor.shapeModel = (com.quaviza.model.ShapeModel) sp ;
						continue ;
					}

					com.quaviza.ooxml.ElementNode cxnSp = shape.getChild("cxnSp") ;
					if ( cxnSp != null )
					{
						sp = cxnSp ;
						anchor.type = ShapeType.SHAPE ;
						anchor.shapeModel = (com.quaviza.model.ShapeModel) sp ;
						continue ;
					}

					com.quaviza.ooxml.ElementNode pic = shape.getChild("pic") ;
					if ( pic != null )
					{
						sp = pic ;
						anchor.type = ShapeType.SHAPE ;
						anchor.shapeModel = (com.quaviza.model.ShapeModel) sp ;
						continue ;
					}

					com.quaviza.ooxml.ElementNode graphicFrame = shape.getChild("graphicFrame") ;
					if ( graphicFrame != null )
					{
						// A graphic frame points to a separate part: the graphicData id is
						// resolved through the drawing's relationships to an archive path, which
						// is parsed with a GraphicParser on the same reader and factory.
						com.quaviza.sheet.ooxml.model.GraphicData graphicData = ((com.quaviza.sheet.ooxml.model.GraphicFrame) graphicFrame).getGraphicData() ;
						if ( graphicData != null )
						{
							String refId = drawingModel.getTarget(graphicData.getAttribute("id") ) ;
							InputStream shapeStream = null ;
							try {
								shapeStream = com.XLSXReader.ArchiveManager.getInstance().openEntry( refId ) ;
								com.quaviza.graphic.parser.GraphicParser igparser = new com.quaviza.graphic.parser.GraphicParser( factory ) ;
								reader.pushHandler( igparser ) ;
								reader.parse(shapeStream  ) ;
								reader.popHandler( igparser ) ;
								shapeStream.close() ;

								anchor.type = ShapeType.SHAPE ;
								anchor.shapeModel = igparser.getResult() ;
							} catch (Exception e) {
								e.printStackTrace();
							}finally {
								if ( shapeStream != null )
								{
									shapeStream.close() ;
								}
							}
						}
					}
				}
			} catch (AppException e) {
				e.printStackTrace();
			}catch ( Exception e ){
				e.printStackTrace();
			}

		}

		// An xls sheet's charts are not in its drawing part: the xls parser keeps them by the
		// part's path.
		if ( controller != null && controller.getEngine() instanceof XlsParser )
			shapes.addAll( ((XlsParser) controller.getEngine()).getCharts( com.quaviza.sheet.ooxml.PackagePaths.normalizePath( drawingPath ) ) ) ;
	}

	// Applies only the first matching property found in the rule
	void applyVmlStyle( DrawableElement element , String rule )
	{
		if ( rule == null || element == null )
			return ;

		// Called once per declaration, so a rule is normally one name:value pair. Values are taken
		// as points with "pt" removed, so "margin-left:12pt" sets left to 12.0.
		String[] cssPropertyNames = new String[] {
				"margin-left:" ,
				"margin-top:" ,
				"height:" ,
				"width:" } ;

		for ( int i = 0 ; i < cssPropertyNames.length ; i ++ )
		{
			int p = rule.indexOf(  cssPropertyNames[ i ] ) ;
			if ( p >= 0 )
			{
				// The value runs to the end of the rule; another unit such as "px" makes
				// parseFloat fail, which is printed and leaves the element unchanged.
				String cssPropertyValue = rule.substring( p + cssPropertyNames[ i ].length() ).replaceAll( "pt" , "" );
				try
				{
					float value = Float.parseFloat( cssPropertyValue ) ;

					if ( i == 0){
						element.left = value ;
					}else if ( i == 1){
						element.top = value ;
					}else if ( i == 2)
					{
						// Height and width are relative: with top already 10 from an earlier
						// margin-top, "height:20pt" sets bottom to 30. If the size comes before
						// its margin, it is added to whatever top or left holds then.
						element.bottom = element.top + value ;
					}else if (  i == 3 )
						element.right = element.left + value ;

					break ;
				}catch (Exception e)
				{
					e.printStackTrace();
					break ;
				}
			}
		}
	}

	public void loadVmlImages( ArrayList shapes, com.quaviza.xml.reader.XmlReader reader, String drawingPath )
	{
		if ( reader == null  || drawingPath == null || drawingPath.isEmpty() )
			return ;

		String relPath = com.quaviza.sheet.ooxml.PackagePaths.toRelsPath( com.quaviza.sheet.ooxml.PackagePaths.normalizePath( drawingPath ) ) ;
		InputStream rels = com.XLSXReader.ArchiveManager.getInstance().openEntry( relPath ) ;
		com.quaviza.ooxml.ElementNode vmlDrawing = null ;
		com.quaviza.sheet.ooxml.model.Relationships rmodel = null ;
		// Without a rels part the method returns before parsing, since each image is found only
		// through a relationship id.
		if ( rels == null )
			return ;

		try {
			com.quaviza.sheet.parser.RelationshipParser rparser = new com.quaviza.sheet.parser.RelationshipParser( new com.quaviza.sheet.parser.handler.ElementFactory() ) ;
			rparser.setPath( com.quaviza.sheet.ooxml.PackagePaths.getBasePath( drawingPath ) ) ;
			reader.pushHandler( rparser ) ;
			reader.parse( rels ) ;
			reader.popHandler( rparser ) ;
			rels.close() ;

			rmodel = rparser.getResult() ;

			// Stored in the field so abort() can close it, as in loadDrawingShapes.
			stream = com.XLSXReader.ArchiveManager.getInstance().openEntry( drawingPath ) ;

			com.quaviza.sheet.parser.handler.VmlDrawingParser igparser = new com.quaviza.sheet.parser.handler.VmlDrawingParser( new com.quaviza.sheet.parser.handler.ElementFactory() ) ;

			reader.pushHandler( igparser ) ;
			reader.parse( stream ) ;
			reader.popHandler( igparser ) ;
			vmlDrawing = igparser.getResult() ;

			stream.close() ;
			stream = null ;

		}catch (IOException e) {
			e.printStackTrace() ;
		}catch ( Throwable e ){
			e.printStackTrace();
		}

		if ( vmlDrawing != null && vmlDrawing.children != null && ! vmlDrawing.children.isEmpty() )
		{
			DrawableElement element = null ;
			try
			{
				Iterator it = vmlDrawing.children.iterator() ;
				while( it.hasNext() )
				{
					com.XLSXReader.ThreadUtil.checkpoint() ;

					com.quaviza.ooxml.ElementNode shape = (com.quaviza.ooxml.ElementNode) it.next()  ;
					// A null child ends the whole walk, not just this entry.
					if ( shape == null )
						return ;

					// Only shapes holding an imagedata child become elements; other VML shapes are
					// skipped.
					com.quaviza.ooxml.ElementNode imageData = shape.getChild("imagedata") ;
					if ( imageData != null )
					{

						String style = shape.getAttribute("style") ;
						// Declarations are applied in document order, which is the order
						// applyVmlStyle depends on.
						// A shape without a style gets no position.
						String[] declarations = style != null ? style.split( ";" ) : new String[0] ;
						element = new DrawableElement( controller ) ;
						// VML images are placed by CSS margins in points, not by cells.
						element.wrapType = AnchorType.ABSOLUTE ;

						int i = 0 ;
						for ( i = 0 ; i < declarations.length ; i ++ )
						{
							applyVmlStyle( element , declarations[  i ]  );
						}

						// The style variable is reused for the relid attribute. An id with no
						// target leaves the element with its constructor type and no path, but it
						// is still added.
						style = imageData.getAttribute("relid") ;

						if ( style != null )
						{
							String target = rmodel.getTarget( style ) ;
							if ( target != null )
							{
								element.type = ShapeType.PIC ;
								element.path = target ;
							}
						}

						shapes.add(  element ) ;
					}
				}
			} catch (AppException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clears the field's list in place; a null field is left as it is.
	 */
	public void recycle()
	{
		if ( shapes != null )
			shapes.clear() ;
	}
}
