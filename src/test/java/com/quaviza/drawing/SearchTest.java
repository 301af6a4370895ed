package com.quaviza.drawing;

import static org.junit.Assert.assertEquals;

import example.ExampleHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/**
 * The host searches a sheet: the visible matches come back in sheet order (one beyond the first
 * 100 rows, none from the hidden column F), a repeated empty search moves to the next match and
 * an absent word finds nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {

	@Test
	public void findsVisibleMatchesInOrder() throws Exception {
		ExampleHost host = new ExampleHost();
		host.open("example/books/search.xlsx", 800, 600);
		host.perform(Arrays.asList("action", "110", "arg=needle", "action", "110", "arg=", "action", "110", "arg=absent"));
		String[] found = host.callbacks.stream().filter(line -> line.startsWith("212 ")).toArray(String[]::new);
		assertEquals(Arrays.asList("212 [B3 D6 A41 C151] 0", "212 [B3 D6 A41 C151] 1", "212 [] -1"), Arrays.asList(found));
		host.reader.toFinish();
	}
}
