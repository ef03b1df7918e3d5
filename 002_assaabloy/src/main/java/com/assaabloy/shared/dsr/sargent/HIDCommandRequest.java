package com.assaabloy.shared.dsr.sargent;

import java.util.ArrayList;
import java.util.List;

/**
 * A command to the reader behind a lock: its object id and its tag-length-value parameters.
 */
public class HIDCommandRequest {

	private final byte[] oid;
	private final List<Tlv_s> tlvs = new ArrayList<>();

	public HIDCommandRequest(byte[] oid) {
		this.oid = oid;
	}

	public byte[] getOid() {
		return oid;
	}

	public void addTlv(byte tag, byte... value) {
		tlvs.add(new Tlv_s(tag, value));
	}

	public List<Tlv_s> getTlvs() {
		return tlvs;
	}

	/**
	 * One tag and its value.
	 */
	public static class Tlv_s {
		private final byte tag;
		private final byte[] value;

		public Tlv_s(byte tag, byte[] value) {
			this.tag = tag;
			this.value = value;
		}

		public byte getTag() {
			return tag;
		}

		public byte[] getValue() {
			return value;
		}
	}
}
