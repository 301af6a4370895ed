package com.quaviza.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import example.ExampleHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The host counts, measures and draws export pages: the count comes after the first frame, page
 * sizes for a range or for all pages, and a page image with the page's cells on white.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportPagesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void countsMeasuresAndDrawsPages() throws Exception {
		ExampleHost host = new ExampleHost();
		host.open("example/books/demo.xlsx", 800, 600);
		assertTrue(host.callbacks.contains("303 {} {finish=true totalpage=2}"));
		Bundle all = new Bundle();
		host.reader.doAction(130, new Bundle(), all);
		assertEquals(2, all.getIntArray("page_width_arr").length);
		Bundle range = new Bundle();
		range.putInt("startpage", 1);
		range.putInt("endpage", 1);
		Bundle one = new Bundle();
		host.reader.doAction(130, range, one);
		assertEquals(1, one.getIntArray("page_height_arr").length);
		Bitmap[] page = new Bitmap[1];
		host.reader.setListener((code, arg1, arg2) -> page[0] = code == 302 ? (Bitmap) arg2 : page[0]);
		host.perform(Arrays.asList("action", "131", "page=0", "width=400", "height=300"));
		assertEquals(400, page[0].getWidth());
		assertEquals(Color.WHITE, page[0].getPixel(390, 290));
		// The page sits 32 px inside the image: the header row's yellow fill starts there.
		assertEquals(Color.WHITE, page[0].getPixel(150, 28));
		assertEquals(Color.WHITE, page[0].getPixel(28, 36));
		assertEquals(Color.rgb(255, 230, 100), page[0].getPixel(120, 36));
		host.reader.toFinish();
	}

	@Test
	public void pageImageBeforeMeasuringFails() {
		ExampleHost host = new ExampleHost();
		host.open("example/books/demo.xlsx", 800, 600);
		// The second sheet has not been drawn yet, so its pages are not measured.
		host.reader.doAction(101, 1, null);
		Bundle page = new Bundle();
		page.putInt("width", 400);
		page.putInt("height", 300);
		host.reader.doAction(131, page, null);
		assertTrue(host.callbacks.toString(), host.callbacks.contains("302 {idx=0_0 ret=false} null"));
		host.reader.toFinish();
	}

	@Test
	public void pagesReachTheLastRowOfATallSheet() throws Exception {
		// 60 rows of 18 px in one column; at 810 px wide a page band is 589 px tall.
		StringBuilder text = new StringBuilder();
		for (int row = 1; row <= 60; row++)
			text.append("r").append(row).append('\n');
		File file = tmp.newFile("tall.txt");
		Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		ExampleHost host = new ExampleHost();
		host.open(file.getAbsolutePath(), 810, 500);
		Bundle all = new Bundle();
		host.reader.doAction(130, new Bundle(), all);
		assertTrue(host.callbacks.toString(), Arrays.stream(all.getIntArray("page_height_arr")).sum() >= 60 * 18);
		host.reader.toFinish();
	}
}
