/*
 * Reports the fixed set of credential formats that doors served by this module accept: PIN codes,
 * several prox card layouts, a magnetic track format and a family of PIV formats.
 */
package com.assaabloy.shared.dsr.sargent;

import com.assaabloy.shared.dsr.model.internal.CredentialFormat;
import com.assaabloy.shared.dsr.modules.DoorCapabilities;

import java.util.Arrays;
import java.util.List;

class SargentDoorCapabilities implements DoorCapabilities {
	
	@Override
	public List<CredentialFormat> getSupportedCredentialTypeClasses() {
		// A new fixed-size list is built on every call, so callers cannot add or remove entries.
		return Arrays.asList(
				
				CredentialFormat.PIN_CODE,
				CredentialFormat.PROX_H_10301,
				CredentialFormat.PROX_H_10302,
				CredentialFormat.PROX_H_10304,
				CredentialFormat.HID_33_BIT_PROPRIETARY,
				CredentialFormat.HID_34_BIT_PROPRIETARY,
				CredentialFormat.CORPORATE_1000,
				CredentialFormat.MAGNETIC_TRACK_2,
				CredentialFormat.PROX_RAW,
				CredentialFormat.CORPORATE_1000_48,
				CredentialFormat.PIV_128_BCD_MSB,
				CredentialFormat.PIV_200_BCD_MSB,
				CredentialFormat.PIV_40_BCD_MSB,
				CredentialFormat.PIV_64_BCD_MSB,
				CredentialFormat.PIV_75,
				CredentialFormat.U_1000_56
				
		);
	}

}
