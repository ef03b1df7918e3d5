package com.assaabloy.shared.dsr.model.dto;

import com.assaabloy.shared.dsr.model.internal.NetworkProfile;

import lombok.Getter;
import lombok.Setter;

/**
 * A new network configuration for a lock's radio.
 */
@Getter
@Setter
public class NetworkConfigurationDetailDto {

	private NetworkProfile networkProfile;
}
