/*
 * Feeds hand-built little-endian byte buffers to the xls record classes through RecordReader, then
 * checks the decoded fields and how far each read advanced. The Bytes builder appends u8, u16, u32
 * and UTF-16 values in call order, and reader() wraps what has been written so far. A final
 * position equal to getDataSize shows a record consumed exactly its bytes. A position of 0 shows a
 * block whose header did not match was rewound. DocumentContext holds a shared current value that
 * some readers consult, so it is cleared after each test.
 */
package com.quaviza.office.xls.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.quaviza.office.io.RecordReader;
import com.quaviza.office.util.DocumentContext;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class RecordReadersTest {
    /** Little-endian bytes made for a test. */
    static final class Bytes {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Bytes u8(int... values) {
            // ByteArrayOutputStream.write keeps only the low 8 bits of each value.
            for (int v : values) out.write(v);
            return this;
        }

        Bytes u16(int... values) {
            // The low byte is written first, so 0x1391 becomes 0x91, 0x13.
            for (int v : values) u8(v & 0xFF, v >> 8 & 0xFF);
            return this;
        }

        Bytes u32(long... values) {
            // Writes the low 16 bits and then the high 16 bits, so 0x80000001 becomes 01 00 00 80.
            for (long v : values) u16((int) (v & 0xFFFF), (int) (v >> 16 & 0xFFFF));
            return this;
        }

        Bytes utf16(String s) {
            // Each char becomes one 16-bit unit with no terminator; callers append u16(0) where a
            // terminator is wanted.
            for (char c : s.toCharArray()) u16(c);
            return this;
        }

        /** The URL moniker class id, then its data with the 24 optional trailing bytes. */
        Bytes urlMoniker(String url) {
            u32(0x79EAC9E0L).u16(0xBAF9, 0x11CE).u8(0x8C, 0x82, 0, 0xAA, 0, 0x4B, 0xA9, 0x0B);
            return u32(url.length() * 2 + 2 + 24).utf16(url).u16(0).u8(new int[24]);
        }

        RecordReader reader() {
            return new RecordReader(out.toByteArray());
        }
    }

    @After
    public void clearContext() {
        DocumentContext.setCurrent(null);
    }

    @Test
    public void hyperlinkReadsItsOptionalPartsInStreamOrder() {
        Bytes b = new Bytes().u32(2, 0x79) // target object, tooltip, address, guid, moniker values
                .u32(5).utf16("Home").u16(0).urlMoniker("http://x.org/").u32(4).utf16("tip").u16(0)
                .u32(0x12345678L).u16(0xABCD, 0x0102).u8(1, 2, 3, 4, 5, 6, 7, 8).u32(7, 0xFFFFFFFFL);
        RecordReader reader = b.reader();
        HyperlinkRecord link = new HyperlinkRecord();
        link.read(reader);
        // Equal positions mean every optional part named by the flags was read, and nothing beyond
        // it.
        assertEquals(reader.getDataSize(), reader.getPosition());
        assertEquals("Home", link.address.getValue());
        assertEquals("http://x.org/", link.getTargetAddress());
        assertEquals("tip", link.tooltip.getValue());
        // The GUID is expected back in braces: the first three fields are read little-endian and
        // the last eight bytes are kept in order.
        assertEquals("{12345678-ABCD-0102-0102-030405060708}", link.text);
        // 0xFFFFFFFF must come back as a positive long, so this value is read unsigned.
        assertEquals(0xFFFFFFFFL, link.moniker.secondValue);
        assertNull(link.location);

        HyperlinkRecord stringTarget = new HyperlinkRecord();
        // With this option word the target is a length-prefixed string, where length 2 covers "a"
        // and its terminator.
        stringTarget.read(new Bytes().u32(2, 0x101).u32(2).utf16("a").u16(0).reader());
        assertEquals("a", stringTarget.getTargetAddress());

        // An unknown class id creates no object and consumes only the GUID.
        HyperlinkRecord other = new HyperlinkRecord();
        // Eight header bytes plus the sixteen class-id bytes put the reader at 24, leaving the
        // final 9 unread.
        reader = new Bytes().u32(2, 0x1).u32(1, 0, 0, 0, 9).reader();
        other.read(reader);
        assertNull(other.object.object);
        assertNull(other.getTargetAddress());
        assertEquals(24, reader.getPosition());
    }

    @Test
    public void windowRecordOptionsWidthFollowsTheDocumentVersion() {
        // The buffer is 4 + 3 × 2 + 12 = 22 bytes.
        Bytes wide = new Bytes().u32(0).u16(15, 2, 0x1391).u8(new int[12]);
        // No context and a context of 1536 must both read this wide layout.
        for (DocumentContext context : Arrays.asList(null, new DocumentContext(1536))) {
            DocumentContext.setCurrent(context);
            WindowRecord window = new WindowRecord();
            RecordReader reader = wide.reader();
            window.read(reader);
            assertEquals(22, reader.getPosition());
            assertTrue(window.isLocked && window.isBold && window.isSelected && window.isCustom);
            assertTrue(window.isReserved && window.isShrink && !window.isHidden && !window.isStyle);
        }
        // Under 1280 the options field is a single byte, so the read stops at 4 + 2 × 2 + 1 = 9
        // and the flags come from 0x8C alone.
        DocumentContext.setCurrent(new DocumentContext(1280));
        WindowRecord window = new WindowRecord();
        RecordReader reader = new Bytes().u32(0).u16(15, 2).u8(0x8C).reader();
        window.read(reader);
        assertEquals(9, reader.getPosition());
        assertEquals(15, window.xfIndex);
        assertTrue(window.isHidden && window.isStyle && window.isSelected && !window.isLocked);
    }

    @Test
    public void blocksOfAnotherTypeAreRewoundAndLeftUnset() {
        // Type 99 matches none of these records. Each one checks the header, resets the reader to
        // 0 and leaves its data unset. One reader is shared across the calls to show that none of
        // them moved it.
        RecordReader reader = new Bytes().u16(99, 99, 0, 0, 0, 0).reader();
        StringRecord string = new StringRecord();
        SectionRecord section = new SectionRecord();
        ExtendedRecordList list = new ExtendedRecordList();
        ChartRecord chart = new ChartRecord();
        StyleRecord style = new StyleRecord();
        TypedPropertyRecord typed = new TypedPropertyRecord();
        string.read(reader);
        section.read(reader);
        list.readWithVersion(reader, 20);
        chart.readWithFlags(reader, new FeatureFlags());
        style.read(reader);
        typed.read(reader);
        assertEquals(0, reader.getPosition());
        assertFalse(string.hasData || section.hasData || list.hasData || chart.hasData);
        assertFalse(style.hasData || typed.hasData);
        assertNull(string.text);
        // A fixed block wants both its type and its size, as FeatureFlags does.
        BaseRecord[] blocks = {new StringRecord(), new SectionRecord(), new SmallFlagRecord(), new SheetContext(),
                new RowColRecord(), new PageSetupRecord(), new PageSetupRecord()};
        // The first six pairs use the sizes these blocks accept in the fixed-layout test but a
        // wrong type. The last pair uses page setup's type 12 with size 3. A match on only one of
        // the two fields is still rejected.
        int[][] headers = {{99, 22}, {99, 8}, {99, 6}, {99, 6}, {99, 12}, {99, 20}, {12, 3}};
        for (int i = 0; i < blocks.length; i++) {
            // 24 zero bytes after the header cover any of these bodies, so a rewind is the only
            // reason the position stays 0.
            reader = new Bytes().u16(headers[i]).u8(new int[24]).reader();
            blocks[i].read(reader);
            assertEquals(0, reader.getPosition());
        }
        FeatureFlags flags = new FeatureFlags();
        // Type 8 suits FeatureFlags but size 3 does not, so it rewinds too.
        reader = new Bytes().u16(8, 3, 0xFFFF).reader();
        flags.read(reader);
        assertEquals(0, reader.getPosition());
        assertFalse(flags.hasData || flags.hasDataBlock);
    }

    @Test
    public void fixedLayoutsConsumeExactlyTheirBytes() {
        // Every record begins with a u16 type and a u16 size. The whole run goes through one
        // reader, so any record that read too many or too few bytes would shift all the records
        // after it.
        RecordReader reader = new Bytes().u16(13, 22).u32(0x79EAC9E0L).u16(0xBAF9, 0x11CE).u8(0x8C, 0x82, 0, 0xAA, 0, 0x4B, 0xA9, 0x0B).u16(1).u32(0)
                .u16(16, 8, 3, 1, 2, 4) // section
                .u16(11, 6, 5, 0) // small flag
                .u16(15, 6, 9, 0, 1) // sheet context
                .u16(10, 12, 2, 8, 0, 1) // row/col
                .u16(12, 20).u32(0).u16(1, 2, 3, 4, 0xFFFF, 1, 0xFFFE, 0x8) // page setup
                .u16(6, 0).u16(1, 2, 3, 4) // reference
                .u16(7, 2, 0xAAAA).u8(new int[8]) // indexed record
                .u32(0).u32(1).u16(0, 0, 42) // optional record, absent then present
                .u8(10, 20, 30, 99).u8(10, 20, 30, 0x08) // colour without alpha, triplet
                .u32(0x80000001L).u16(0x8003) // flag bits, font index
                .reader();
        StringRecord string = new StringRecord();
        string.read(reader);
        // The sixteen class-id bytes are formatted the same way as the GUID in the hyperlink test.
        assertEquals("{79EAC9E0-BAF9-11CE-8C82-00AA004BA90B}", string.text);
        assertTrue(string.flag);
        SectionRecord section = new SectionRecord();
        section.read(reader);
        assertEquals(4, section.id);
        SmallFlagRecord small = new SmallFlagRecord();
        small.read(reader);
        assertTrue(small.hasData && !small.flagged && small.level == 5);
        SheetContext sheet = new SheetContext();
        sheet.read(reader);
        assertTrue(sheet.hidden && sheet.lastRow == 9);
        RowColRecord rows = new RowColRecord();
        rows.read(reader);
        assertTrue(rows.hidden && rows.lastRow == 8);
        PageSetupRecord page = new PageSetupRecord();
        page.read(reader);
        // 0xFFFF and 0xFFFE are read as signed 16-bit values, giving -1 and -2.
        assertEquals(-1, page.margin5);
        assertEquals(-2, page.value);
        assertTrue(page.hidden && page.flagged && !page.flagBit0);
        ReferenceRecord ref = new ReferenceRecord();
        ref.read(reader);
        assertEquals(4, ref.reference.lastColumn);
        IndexedRecord indexed = new IndexedRecord();
        indexed.read(reader);
        assertEquals(2, indexed.body.size);
        OptionalRecord absent = new OptionalRecord();
        // A leading u32 of 0 marks the record absent and nothing more is read. A leading 1 is
        // followed by three u16 values, the third being 42.
        absent.read(reader);
        OptionalRecord present = new OptionalRecord();
        present.read(reader);
        assertEquals(42, present.index);
        ColorValue colour = new BlackColorValue();
        colour.read(reader);
        // Only the first three bytes form the colour. The fourth byte, 99, is read but not used as
        // alpha, so the ARGB string starts with 00.
        assertEquals("#0A141E", colour.rgbString);
        assertEquals("#000A141E", colour.argbString);
        ColorTriplet triplet = new ColorTriplet();
        triplet.read(reader);
        // Byte 0x08 after the three components sets the flag.
        assertTrue(triplet.flagged);
        FlagBits bits = new FlagBits();
        bits.read(reader);
        // 0x80000001 has only its top and bottom bits set.
        assertTrue(bits.bit31 && bits.bit0 && !bits.bit1 && !bits.bit30);
        FontIndexRecord font = new FontIndexRecord();
        font.read(reader);
        assertTrue(font.isFlagged());
        // NameTable is a shared singleton, and getName looks the name up by the same 0x8003 value
        // the record read.
        NameTable.getInstance().add(0x8003, 2, "Arial");
        assertEquals("Arial", font.getName());
        // Together, the records above used exactly the bytes that were written.
        assertEquals(reader.getDataSize(), reader.getPosition());
    }

    @Test
    public void propertiesHonourTheirDeclaredSizeAndExtraData() {
        // Contents: size 2 with the extra-data bit, 4 skipped bytes, 2 content bytes; then a
        // 2 x 1 table of a number and a string, then 2 unused bytes the declared size covers.
        Bytes b = new Bytes().u16(30).u16(0x8002).u32(0).u8(1, 2).u8(1).u16(0).u8(1).u32(0, 0x3FF80000L)
                .u8(2).u16(2).u8(0).u8('a', 'b').u16(0).u16(0xEEEE);
        PropertyRecord props = new PropertyRecord(true);
        RecordReader reader = b.reader();
        props.read(reader);
        // The closing 0xEEEE bytes lie inside the declared size of 30, so they are skipped rather
        // than left unread.
        assertEquals(reader.getDataSize(), reader.getPosition());
        assertTrue(props.present && props.extraDataRead);
        // Cell 0 is the little-endian double 0x3FF8000000000000, which is 1.5; cell 1 is the
        // two-character string.
        assertEquals(Arrays.asList(1.5, "ab"), Arrays.asList(((CellValue) props.extraData.table.cells.get(0)).value,
                ((CellValue) props.extraData.table.cells.get(1)).value));

        // A table stops where the data ends; booleans and errors keep 7 unused bytes.
        TableRecord table = new TableRecord();
        // The first cell has byte 4 and value 1, the second has byte 0x10 and value 42, and each
        // is followed by 7 padding bytes. The data runs out after the second cell, which ends the
        // table.
        table.read(new Bytes().u8(0).u16(9).u8(4, 1).u8(new int[7]).u8(0x10, 42).u8(new int[7]).reader());
        assertEquals(2, table.cells.size());
        assertEquals("#N/A", ((CellValue) table.cells.get(1)).value);
        // A value of 3 in the cell-kind position is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new TableRecord().read(new Bytes().u8(0).u16(0).u8(3).reader()));

        // Flags select extraB and the data block; empty properties read no extraA.
        reader = new Bytes().u16(8, 2, 0x30).u16(9, 0, 1, 0).u32(77).u16(2, 0xBEEF).reader();
        FeatureFlags flags = new FeatureFlags();
        // FeatureFlags reads type 8, size 2 and flags 0x30, and ChartRecord then uses them to
        // choose its optional parts.
        flags.read(reader);
        ChartRecord chart = new ChartRecord();
        chart.readWithFlags(reader, flags);
        assertEquals(reader.getDataSize(), reader.getPosition());
        // extraA is not read and keeps -1.
        assertEquals(-1, chart.extraA);
        assertEquals(77, chart.extraB);
        // The data block's length prefix of 2 covers the two bytes of 0xBEEF.
        assertEquals(2, chart.data.size);
        assertFalse(chart.properties.present);
    }

    @Test
    public void listOfVersion20HasAnExtendedStringBeforeNamesAndFlags() {
        Bytes b = new Bytes().u16(19, 0, 0).u16(2, 7, 0x1212, 5)
                .u16(0x9, 3, 4).u16(2).u8(0).u8('o', 'k').u8(0) // extended string with padding
                .u16(1).u8(0).u8('x').u16(2).u8(1).u16(0xE9, 0x20AC) // names
                .u8(0, 5); // flags
        RecordReader reader = b.reader();
        ExtendedRecordList list = new ExtendedRecordList();
        list.readWithVersion(reader, 20);
        assertEquals(reader.getDataSize(), reader.getPosition());
        assertTrue(list.isFlagB && list.mode == 1 && list.extra == 0x12 && list.extended.flagged);
        assertEquals("ok", list.extended.text.getValue());
        // The second name has flag 1, so its characters are 16-bit and 0xE9, 0x20AC decode to é
        // and €. The first name has flag 0, so "x" comes from a single byte.
        assertEquals("\u00e9\u20ac", ((XlString) list.names.get(1)).getValue());
        // Each flag is one byte: 0 reads as false and 5 as true.
        assertEquals(Arrays.asList(false, true), list.flags);
        // Four bytes are too few for ExtraInfo, so reading past them throws
        // IndexOutOfBoundsException.
        assertThrows(IndexOutOfBoundsException.class, () -> new ExtraInfo().read(new Bytes().u16(1, 2).reader()));
    }
}
