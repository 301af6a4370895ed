/*
 * Reads a hyperlink structure: a 32-bit flags value, then a 32-bit options value whose bits decide
 * which optional parts follow. Those parts come in a fixed order: address, location, a target as a
 * string or as a moniker object, tooltip, GUID text and two 32-bit values. getTargetAddress
 * prefers the URL of a URL moniker, then the target string, and otherwise returns null.
 */
package com.quaviza.office.xls.record;

import com.quaviza.office.io.RecordReader;
import com.quaviza.office.util.DataUtil;

public class HyperlinkRecord extends BaseRecord {
    XlString address;
    XlString location;
    HyperlinkTarget moniker;
    ObjectTypeRecord object;
    XlString target;
    XlString tooltip;
    long flags;
    String text;

    @Override // com.quaviza.office.xls.record.BaseRecord
    public void read(RecordReader reader) {
        this.flags = reader.readUInt();
        long options = reader.readUInt();
        boolean hasTarget = DataUtil.isLongBitSet(options, 0L);
        DataUtil.isLongBitSet(options, 1L);
        DataUtil.isLongBitSet(options, 2L);
        boolean hasTooltip = DataUtil.isLongBitSet(options, 3L);
        boolean hasAddress = DataUtil.isLongBitSet(options, 4L);
        boolean hasText = DataUtil.isLongBitSet(options, 5L);
        boolean hasMoniker = DataUtil.isLongBitSet(options, 6L);
        boolean hasLocation = DataUtil.isLongBitSet(options, 7L);
        boolean isTargetString = DataUtil.isLongBitSet(options, 8L);
        DataUtil.isLongBitSet(options, 9L);
        // Each present part is read straight after the one before, so changing the order of these
        // blocks would misalign every later part.
        if (hasAddress) {
            this.address = new XlString(StringType.HyperlinkString);
            this.address.read(reader);
        }
        if (hasLocation) {
            this.location = new XlString(StringType.HyperlinkString);
            this.location.read(reader);
        }
        // Bit 8 chooses how the target is stored: when set it is a HyperlinkString, and when clear
        // it is an object read by ObjectTypeRecord.
        if (hasTarget && isTargetString) {
            this.target = new XlString(StringType.HyperlinkString);
            this.target.read(reader);
        }
        if (hasTarget && !isTargetString) {
            this.object = new ObjectTypeRecord();
            this.object.read(reader);
        }
        if (hasTooltip) {
            this.tooltip = new XlString(StringType.HyperlinkString);
            this.tooltip.read(reader);
        }
        // The GUID is kept only in its string form.
        if (hasText) {
            Guid guid = new Guid();
            guid.read(reader);
            this.text = guid.toGuidString();
        }
        if (hasMoniker) {
            // The two values go into a HyperlinkTarget that keeps a link back to this record.
            this.moniker = new HyperlinkTarget(this);
            this.moniker.firstValue = reader.readUInt();
            this.moniker.secondValue = reader.readUInt();
        }
    }

    public String getTargetAddress() {
        String value;
        // A moniker that is not a URL, including the case where ObjectTypeRecord left object null,
        // falls through to the string target.
        if (this.object == null || !(this.object.object instanceof UrlMoniker)) {
            if (this.target != null) {
                value = this.target.getValue();
            } else {
                return null;
            }
        } else {
            value = ((UrlMoniker) this.object.object).url;
        }
        return value;
    }
}
