/*
 * Reads a four-byte color: red, green and blue, then either an alpha byte or one skipped byte, as
 * chosen by the constructor flag. It also caches RGB and ARGB strings through DataUtil. getRgb
 * builds an Android color int from the three channels and ignores alpha.
 */
package com.quaviza.office.xls.record;

import android.graphics.Color;

import com.quaviza.office.io.RecordReader;
import com.quaviza.office.util.DataUtil;

public class ColorValue extends BaseRecord {
    public int alpha;
    public int blue;
    public int green;
    boolean hasAlpha;
    public int red;
    public String argbString;
    public String rgbString;

    public ColorValue(boolean hasAlpha) {
        this.hasAlpha = hasAlpha;
    }

    public int getRgb() {
        return Color.rgb(this.red, this.green, this.blue);
    }

    @Override // com.quaviza.office.xls.record.BaseRecord
    public void read(RecordReader reader) {
        this.red = reader.readUByte();
        this.green = reader.readUByte();
        this.blue = reader.readUByte();
        if (this.hasAlpha) {
            this.alpha = reader.readUByte();
        } else {
            // The fourth byte is still consumed, so either way the reader moves four bytes on;
            // alpha is forced to 0.
            this.alpha = 0;
            reader.skip(1);
        }
        this.rgbString = DataUtil.rgbToString(this.red, this.green, this.blue);
        this.argbString = DataUtil.argbToString(this.alpha, this.red, this.green, this.blue);
    }
}
