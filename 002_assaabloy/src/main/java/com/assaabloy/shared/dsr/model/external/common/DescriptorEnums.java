package com.assaabloy.shared.dsr.model.external.common;

/**
 * The fields of a reader's prox descriptor as they come from the core: a descriptor is an array of
 * strings indexed by DescriptorItemId.
 */
public final class DescriptorEnums {

	private DescriptorEnums() {
	}

	public enum DescriptorItemId {
		CARD_TYPE,
		DESCRIPTOR_NUMBER,
		KEY_16_BYTES,
		KEY_AB_SELECT,
		KEY_A_6_BYTES,
		KEY_B_6_BYTES,
		CARD_DATA_TYPE
	}

	/**
	 * How a PIV card's data is read.
	 */
	public enum PivPacCardDataType {
		BCD_MSB,
		RAW_200_BIT
	}
}
