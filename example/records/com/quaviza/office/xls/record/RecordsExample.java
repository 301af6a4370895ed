package com.quaviza.office.xls.record;

import com.quaviza.office.io.RecordReader;
import com.quaviza.office.util.DocumentContext;

import java.io.ByteArrayOutputStream;

/**
 * Reads a few records from bytes made here and prints what they hold.
 */
public class RecordsExample {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    RecordsExample u8(int... values) {
        for (int v : values) {
            out.write(v);
        }
        return this;
    }

    RecordsExample u16(int... values) {
        for (int v : values) {
            u8(v & 0xFF, v >> 8 & 0xFF);
        }
        return this;
    }

    RecordsExample u32(long... values) {
        for (long v : values) {
            u16((int) (v & 0xFFFF), (int) (v >> 16 & 0xFFFF));
        }
        return this;
    }

    RecordsExample utf16z(String s) {
        for (char c : s.toCharArray()) {
            u16(c);
        }
        return u16(0);
    }

    RecordsExample guid(long data1, int data2, int data3, int... data4) {
        return u32(data1).u16(data2, data3).u8(data4);
    }

    RecordReader reader() {
        return new RecordReader(out.toByteArray());
    }

    static String consumed(RecordReader reader) {
        return "(" + reader.getPosition() + " of " + reader.getDataSize() + " bytes)";
    }

    public static void main(String[] args) {
        // Hyperlink: display name (option bit 4), then a target object (bit 0 without bit 8): the
        // URL moniker class id and its data.
        String url = "https://example.com/report";
        RecordReader reader = new RecordsExample().u32(2, 0x11)
                .u32(8).utf16z("Report!")
                .guid(0x79EAC9E0L, 0xBAF9, 0x11CE, 0x8C, 0x82, 0x00, 0xAA, 0x00, 0x4B, 0xA9, 0x0B)
                .u32(url.length() * 2 + 2).utf16z(url)
                .reader();
        HyperlinkRecord link = new HyperlinkRecord();
        link.read(reader);
        System.out.println("HyperlinkRecord: display name=\"" + link.address.getValue() + "\" moniker="
                + link.object.object.getClass().getSimpleName() + " url=" + link.getTargetAddress() + " "
                + consumed(reader));

        // Window: options word 0x1391 and 12 more bytes from BIFF8 (version 0x0600) on, one options
        // byte before.
        printWindow(1536, new RecordsExample().u32(0).u16(15, 2, 0x1391).u8(new int[12]).reader());
        printWindow(1280, new RecordsExample().u32(0).u16(21, 3).u8(0x8C).reader());
        DocumentContext.setCurrent(null);

        // String record: type 13, size 22, a GUID, a flag word and 4 trailing bytes.
        reader = new RecordsExample().u16(13, 22)
                .guid(0x12345678L, 0x9ABC, 0xDEF0, 0x01, 0x23, 0x45, 0x67, 0x89, 0xAB, 0xCD, 0xEF)
                .u16(1).u32(0).reader();
        StringRecord string = new StringRecord();
        string.read(reader);
        System.out.println("StringRecord: hasData=" + string.hasData + " text=" + string.text + " flag=" + string.flag
                + " " + consumed(reader));

        // A record of another type (0x0099, size 0): its 4 header bytes are rewound, nothing is set.
        reader = new RecordsExample().u16(0x99, 0).u32(0xFFFFFFFFL).reader();
        StringRecord other = new StringRecord();
        other.read(reader);
        System.out.println("StringRecord over type 0x0099: position=" + reader.getPosition() + " hasData="
                + other.hasData + " text=" + other.text + " flag=" + other.flag);
    }

    static void printWindow(int version, RecordReader reader) {
        DocumentContext.setCurrent(new DocumentContext(version));
        WindowRecord window = new WindowRecord();
        window.read(reader);
        System.out.println("WindowRecord (version " + version + "): xfIndex=" + window.xfIndex + " id=" + window.id
                + " locked=" + window.isLocked + " hidden=" + window.isHidden + " style=" + window.isStyle
                + " bold=" + window.isBold + " selected=" + window.isSelected + " custom=" + window.isCustom
                + " reserved=" + window.isReserved + " shrink=" + window.isShrink + " " + consumed(reader));
    }
}
