package com.quaviza.office.xls.record;

import com.quaviza.office.io.RecordReader;

/**
 * Reads a GUID and, when it matches a known class id, the object that follows it.
 */
public class ObjectTypeRecord extends BaseRecord {
    final Guid CLSID_B = new Guid(771L, 0, 0, new int[]{192, 0, 0, 0, 0, 0, 0, 70});
    final Guid CLSID_C = new Guid(777L, 0, 0, new int[]{192, 0, 0, 0, 0, 0, 0, 70});
    final Guid CLSID_D = new Guid(773L, 0, 0, new int[]{192, 0, 0, 0, 0, 0, 0, 70});
    final Guid CLSID_E = new Guid(772L, 0, 0, new int[]{192, 0, 0, 0, 0, 0, 0, 70});
    final Guid CLSID_A = new Guid(2045430240L, 47865, 4558, new int[]{140, 130, 0, 170, 0, 75, 169, 11});
    public BaseRecord object;

    @Override // com.quaviza.office.xls.record.BaseRecord
    public void read(RecordReader reader) {
        Guid guid = new Guid();
        guid.read(reader);
        // Only CLSID_A creates an object. For any other GUID, object stays null and nothing after
        // the GUID is consumed.
        if (guid.equals(this.CLSID_A)) {
            this.object = new UrlMoniker();
        } else if (!guid.equals(this.CLSID_B) && !guid.equals(this.CLSID_C) && !guid.equals(this.CLSID_D) && guid.equals(this.CLSID_E)) {
        }
        // The object's own data follows the GUID directly, so it must be read right after it.
        if (this.object != null) {
            this.object.read(reader);
        }
    }
}
