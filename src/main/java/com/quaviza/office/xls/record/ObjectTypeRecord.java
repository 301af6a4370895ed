/*
 * Identifies a moniker by the GUID at the reader position and reads its body only when it is a URL
 * moniker. It leaves object for HyperlinkRecord.getTargetAddress to inspect.
 */
package com.quaviza.office.xls.record;

import com.quaviza.office.io.RecordReader;

public class ObjectTypeRecord extends BaseRecord {
    /**
     * These GUIDs are per-instance fields, built again for each record; matching depends on
     * Guid.equals.
     */
    final Guid CLSID_FILE_MONIKER = new Guid(771L, 0, 0, new int[]{192, 0, 0, 0, 0, 0, 0, 70});
    final Guid CLSID_COMPOSITE_MONIKER = new Guid(777L, 0, 0, new int[]{192, 0, 0, 0, 0, 0, 0, 70});
    final Guid CLSID_ANTI_MONIKER = new Guid(773L, 0, 0, new int[]{192, 0, 0, 0, 0, 0, 0, 70});
    final Guid CLSID_ITEM_MONIKER = new Guid(772L, 0, 0, new int[]{192, 0, 0, 0, 0, 0, 0, 70});
    final Guid CLSID_URL_MONIKER = new Guid(2045430240L, 47865, 4558, new int[]{140, 130, 0, 170, 0, 75, 169, 11});
    public BaseRecord object;

    @Override // com.quaviza.office.xls.record.BaseRecord
    public void read(RecordReader reader) {
        Guid guid = new Guid();
        guid.read(reader);
        // Only CLSID_URL_MONIKER creates an object. For any other GUID, object stays null and nothing
        // after the GUID is consumed.
        if (guid.equals(this.CLSID_URL_MONIKER)) {
            this.object = new UrlMoniker();
        } else if (!guid.equals(this.CLSID_FILE_MONIKER) && !guid.equals(this.CLSID_COMPOSITE_MONIKER) && !guid.equals(this.CLSID_ANTI_MONIKER) && guid.equals(this.CLSID_ITEM_MONIKER)) {
        }
        if (this.object != null) {
            this.object.read(reader);
        }
    }
}
