package com.AlvaDor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import example.ExampleHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's first job: open a workbook through ExcelReader and see its first sheet drawn; a file
 * that is no workbook gives an error callback instead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExcelReaderTest {

	@Test
	public void opensAndDrawsTheFirstSheet() {
		ExampleHost host = new ExampleHost();
		host.open("example/books/demo.xlsx", 800, 600);
		assertTrue(host.callbacks.toString(), host.callbacks.contains("1 2 null"));
		Bitmap shot = host.draw();
		// A1 holds a bold header on a solid yellow fill (255, 230, 100), just inside the headers.
		int pixel = shot.getPixel(170, 30);
		assertEquals(Color.rgb(255, 230, 100), pixel | 0xFF000000);
		host.reader.toFinish();
	}

	@Test
	public void reportsFilesThatAreNoWorkbook() {
		for (String book : new String[] { "example/books/empty.xlsx", "example/books/notabook.xlsx", "missing.xlsx" }) {
			ExampleHost host = new ExampleHost();
			host.open(book, 400, 300);
			assertTrue(book + " " + host.callbacks, host.callbacks.stream().anyMatch(line -> line.startsWith("19 ")));
			host.reader.toFinish();
		}
	}
}
