/*
 * Holds a name together with its index and category, as given to the constructor.
 */
package com.quaviza.office.xls.record;

public class NameEntry {
    String name;
    int index;
    int category;

    NameEntry(int index, int category, String name) {
        this.name = name;
        this.index = index;
        this.category = category;
    }
}
