package com.assaabloy.shared.dsr.sargent.r3.response;

import com.assaabloy.shared.dsr.sargent.r3.generated.UpstreamField;

/**
 * One field of a has-data response.
 */
public abstract class UpstreamDataField {

    public abstract UpstreamField getUpstreamField();

    /**
     * The field's data, without its length and type bytes.
     */
    public abstract byte[] getUpstreamData();

    /**
     * The field as it stands in a has-data response that carries a list of fields.
     */
    public abstract byte[] toByteArray();
}
