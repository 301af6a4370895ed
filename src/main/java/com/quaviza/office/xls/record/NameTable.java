package com.quaviza.office.xls.record;

import java.util.HashMap;
import java.util.Map;

/**
 * The names known for the current document, keyed by their full 16-bit index. The document
 * reader adds them; lookups of an unknown index give null and category -1.
 */
public class NameTable {
    private static final NameTable INSTANCE = new NameTable();

    private final Map<Integer, NameEntry> entries = new HashMap<>();

    public static NameTable getInstance() {
        return INSTANCE;
    }

    public synchronized void add(int index, int category, String name) {
        this.entries.put(index, new NameEntry(index, category, name));
    }

    public synchronized String getName(int index) {
        NameEntry entry = this.entries.get(index);
        return entry == null ? null : entry.name;
    }

    public synchronized int getCategory(int index) {
        NameEntry entry = this.entries.get(index);
        return entry == null ? -1 : entry.category;
    }
}
