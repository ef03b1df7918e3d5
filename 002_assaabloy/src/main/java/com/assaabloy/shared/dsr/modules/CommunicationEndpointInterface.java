package com.assaabloy.shared.dsr.modules;

import com.assaabloy.shared.dsr.model.internal.endpoint.EndpointParam;

/**
 * The core's store of each door's communication endpoint: the current key and algorithm, and the
 * ones in use before the last change.
 */
public interface CommunicationEndpointInterface {

	EndpointParam getCommunicationEndpoint(String accessPointId);

	EndpointParam getCommunicationPreviousEndpoint(String accessPointId);
}
