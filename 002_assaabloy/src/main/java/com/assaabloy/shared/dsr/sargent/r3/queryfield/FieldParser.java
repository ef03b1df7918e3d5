package com.assaabloy.shared.dsr.sargent.r3.queryfield;

import com.assaabloy.shared.dsr.sargent.r3.generated.UpstreamField;
import com.assaabloy.shared.dsr.sargent.r3.response.UpstreamDataField;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Reads one value from the bytes of a command payload or response field, and writes it back.
 */
public interface FieldParser<T> {

    T getValue();

    void loadFromByteArray(byte[] data);

    /**
     * Reads the data of all the fields, joined in their order.
     */
    default void loadFromUpstreamDataField(List<UpstreamDataField> fields) {
        loadFromByteArray(joinData(fields, null));
    }

    byte[] toByteArray();

    /**
     * The data of the fields of the given type (of every field when the type is null), joined in
     * their order.
     */
    static byte[] joinData(List<UpstreamDataField> fields, UpstreamField type) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        for (UpstreamDataField field : fields) {
            if (type == null || type == field.getUpstreamField()) {
                byte[] data = field.getUpstreamData();
                result.write(data, 0, data.length);
            }
        }
        return result.toByteArray();
    }
}
