package com.XLSXReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The open workbook package: the parts of the zip file that openBook opened, and parts that a
 * parser puts in memory. openEntry hands a part out whole, so available() gives its full size.
 */
public class ArchiveManager {
	private static final ArchiveManager instance = new ArchiveManager();

	private ZipFile zip = null;
	private final HashMap parts = new HashMap();

	public static ArchiveManager getInstance() {
		return instance;
	}

	public synchronized void open(String path) throws IOException {
		release();
		zip = new ZipFile(path);
	}

	/**
	 * Adds or replaces a part held in memory; it is found before the zip file's own entry.
	 */
	public synchronized void putEntry(String path, byte[] data) {
		parts.put(strip(path), data);
	}

	/**
	 * The part's bytes, or null when the package has no such part or it cannot be read.
	 */
	public synchronized InputStream openEntry(String path) {
		if (path == null)
			return null;
		String name = strip(path);
		byte[] data = (byte[]) parts.get(name);
		if (data != null)
			return new ByteArrayInputStream(data);
		if (zip == null)
			return null;
		ZipEntry entry = zip.getEntry(name);
		if (entry == null)
			return null;
		try (InputStream in = zip.getInputStream(entry)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			return new ByteArrayInputStream(out.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The names of all parts, the zip file's and those in memory.
	 */
	public synchronized ArrayList getEntryNames() {
		ArrayList names = new ArrayList(parts.keySet());
		if (zip != null) {
			Enumeration entries = zip.entries();
			while (entries.hasMoreElements()) {
				String name = ((ZipEntry) entries.nextElement()).getName();
				if (!names.contains(name))
					names.add(name);
			}
		}
		return names;
	}

	public synchronized void release() {
		parts.clear();
		if (zip != null) {
			try {
				zip.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			zip = null;
		}
	}

	private static String strip(String path) {
		return path.startsWith("/") ? path.substring(1) : path;
	}
}
