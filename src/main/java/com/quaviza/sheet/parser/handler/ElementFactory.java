/*
 * Builds the node for each XML element the parsers meet, by its local name. createElement tries
 * the drawing names first, then the chart names, and falls back to a plain ElementNode; it then
 * sets the name and gives the node empty attribute and child lists where the class left them null.
 * A chart name is matched in any part, since one factory serves all the handlers. For example, a
 * "title" or "spPr" in a drawing part also becomes its chart node class. setDrawingModel must come
 * before a drawing's "pic" elements are read, because each picture takes the model current at its
 * creation.
 */
package com.quaviza.sheet.parser.handler;

import com.quaviza.model.shape.BasicShape;
import com.quaviza.model.shape.GroupShape;
import com.quaviza.model.shape.LineShape;
import com.quaviza.model.shape.PictureShape;
import com.quaviza.ooxml.ElementNode;
import com.quaviza.sheet.ooxml.model.AnchorMarker;
import com.quaviza.sheet.ooxml.model.Drawing;
import com.quaviza.sheet.ooxml.model.DrawingModel;
import com.quaviza.sheet.ooxml.model.GraphicData;
import com.quaviza.sheet.ooxml.model.GraphicFrame;
import com.quaviza.sheet.ooxml.model.OneCellAnchor;
import com.quaviza.sheet.ooxml.model.Relationships;
import com.quaviza.sheet.ooxml.model.TwoCellAnchor;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The one element builder of the XML handlers: gives the node class for an element's local name
 * (a plain ElementNode for names without one), with empty attribute and child lists.
 */
public class ElementFactory {
	/**
	 * Stays null until setDrawingModel is called, so pictures built before that hold no model.
	 */
	private DrawingModel drawingModel = null;

	/**
	 * The drawing being read; pictures resolve their blip's r:embed through its relationships.
	 */
	public void setDrawingModel(DrawingModel drawingModel) {
		// Only pictures created after this call see the new model; earlier ones keep the one they
		// were given.
		this.drawingModel = drawingModel;
	}

	public ElementNode createElement(String name) {
		// Both switches return null for names they lack, which is what moves the lookup on to the
		// next step.
		ElementNode node = createDrawingElement(name);
		if (node == null)
			node = createChartElement(name);
		if (node == null)
			node = new ElementNode();
		// Set here, after construction, so each node class needs no name of its own.
		node.name = name;
		// Filled only when null, so a map a case already made, such as a chart group's chartType
		// map, is kept.
		if (node.children == null)
			node.children = new ArrayList();
		if (node.attributes == null)
			node.attributes = new HashMap();
		return node;
	}

	// Relationships, DrawingML sheet drawings and their shapes.
	protected ElementNode createDrawingElement(String name) {
		switch (name) {
			case "Relationships":
				return new Relationships();
			case "wsDr":
				return new Drawing();
			case "twoCellAnchor":
				return new TwoCellAnchor();
			case "oneCellAnchor":
				return new OneCellAnchor();
			case "from":
			case "to":
				return new AnchorMarker();
			case "sp":
				return new BasicShape();
			case "cxnSp":
				return new LineShape();
			case "grpSp":
				return new GroupShape();
			case "pic": {
				PictureShape picture = new PictureShape();
				// Captured now, at creation, rather than looked up when the picture is later read.
				picture.drawingModel = drawingModel;
				return picture;
			}
			case "graphicFrame":
				return new GraphicFrame();
			case "graphicData":
				return new GraphicData();
			default:
				return null;
		}
	}

	// ---- Chart part elements (read by GraphicParser) --------------------------------------
	// One case per chart element name, returning its node class (ChartSpace, PlotArea, ...);
	// a case may also set the node's type. Names without a case become plain ElementNodes.
	protected ElementNode createChartElement(String name) {
		ElementNode node;
		// Reached only for names the drawing switch has no case for.
		switch (name) {
			case "chartSpace":
				return new com.quaviza.chart.ChartSpace();
			case "plotArea":
				return new com.quaviza.chart.PlotArea();
			case "barChart": case "bar3DChart": case "lineChart": case "line3DChart":
			case "pieChart": case "pie3DChart": case "ofPieChart": case "doughnutChart":
			case "areaChart": case "area3DChart": case "scatterChart": case "bubbleChart":
			case "radarChart": case "stockChart": case "surfaceChart": case "surface3DChart":
				// The group's own name is its chart type.
				node = new com.quaviza.chart.RelationTable();
				node.type = com.quaviza.ooxml.NodeType.CHART_GROUP.intValue();
				// A fresh map, so createElement finds it non-null and keeps it; "pie3DChart" gives
				// chartType "pie3DChart".
				node.attributes = new HashMap();
				node.attributes.put("chartType", name);
				return node;
			case "ser":
				node = new com.quaviza.chart.ChartSeries();
				node.type = com.quaviza.ooxml.NodeType.SERIES.intValue();
				return node;
			case "catAx": case "dateAx":
				node = new com.quaviza.chart.CategoryAxis();
				node.type = com.quaviza.ooxml.NodeType.CATEGORY_AXIS.intValue();
				return node;
			case "valAx":
				node = new com.quaviza.chart.ValueAxis();
				node.type = com.quaviza.ooxml.NodeType.VALUE_AXIS.intValue();
				return node;
			case "axId":
				node = new ElementNode();
				node.type = com.quaviza.ooxml.NodeType.AXIS_ID.intValue();
				return node;
			case "layout":
				node = new ElementNode();
				node.type = com.quaviza.ooxml.NodeType.LAYOUT.intValue();
				return node;
			case "manualLayout":
				return new com.quaviza.chart.ManualLayoutNode();
			case "legend":
				return new com.quaviza.chart.Legend();
			case "title":
				return new com.quaviza.chart.ChartTitle();
			case "dLbls":
				return new com.quaviza.chart.DataLabels();
			// Cached and literal values, numeric or text, all share one node class.
			case "numCache": case "strCache": case "numLit": case "strLit":
				return new com.quaviza.chart.NumCache();
			case "pt":
				return new com.quaviza.chart.StrValue();
			// The x and y value lists of scatter and bubble series share the class of cat and val.
			case "cat": case "val": case "xVal": case "yVal":
				return new com.quaviza.chart.SeriesNode();
			case "v":
				return new com.quaviza.chart.ValueNode();
			case "rich":
				return new com.quaviza.chart.RichText();
			case "p":
				return new com.quaviza.chart.Paragraph();
			case "r":
				return new com.quaviza.chart.TextRun();
			case "marker":
				return new com.quaviza.chart.Marker();
			case "scaling":
				return new com.quaviza.chart.Scaling();
			case "spPr":
				return new com.quaviza.pptx.loader.ShapePropertiesNode();
			default:
				return null;
		}
	}
}
