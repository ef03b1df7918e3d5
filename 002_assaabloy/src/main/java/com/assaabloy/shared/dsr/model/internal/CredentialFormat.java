/*
 * Lists the credential formats by name; each Credential holds one of these as its format.
 */
package com.assaabloy.shared.dsr.model.internal;

/**
 * The formats of a user's credentials.
 */
public enum CredentialFormat {
	PIN_CODE,
	PROX_H_10301,
	PROX_H_10302,
	PROX_H_10304,
	HID_33_BIT_PROPRIETARY,
	HID_34_BIT_PROPRIETARY,
	CORPORATE_1000,
	CORPORATE_1000_48,
	MAGNETIC_TRACK_2,
	CS_CARD,
	PROX_RAW,
	PIV_40_BCD_MSB,
	PIV_64_BCD_MSB,
	PIV_75,
	PIV_128_BCD_MSB,
	PIV_200_BCD_MSB,
	U_1000_56
}
