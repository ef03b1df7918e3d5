package com.assaabloy.shared.dsr.model.dto;

import com.assaabloy.shared.dsr.model.internal.NetworkConfigurationsToBeChanged;
import com.assaabloy.shared.dsr.model.internal.NetworkProfile;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A new network configuration for a lock's radio: the profile, the certificates to load with it,
 * and what changes (null: the whole profile).
 */
@Getter
@Setter
public class NetworkConfigurationDetailDto {

	private NetworkProfile networkProfile;
	private List<RadioCertificateUpdateDetail> certificates;
	private NetworkConfigurationsToBeChanged networkConfigurationsToBeChanged;
}
