/*
 * Keeps the reply's primitive entries, as the request's Tlv_s items, in one list that callers fill
 * and read.
 */
package com.assaabloy.shared.dsr.sargent;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader's reply: its primitive tag-length-value parameters.
 */
public class HIDCommandResponse {

	private final List<HIDCommandRequest.Tlv_s> responsePrimitiveTlvList = new ArrayList<>();

	/**
	 * Returns the live list, so callers add entries to it directly.
	 */
	public List<HIDCommandRequest.Tlv_s> getResponsePrimitiveTlvList() {
		return responsePrimitiveTlvList;
	}
}
