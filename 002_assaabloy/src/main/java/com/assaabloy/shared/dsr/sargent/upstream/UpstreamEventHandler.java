package com.assaabloy.shared.dsr.sargent.upstream;

import com.assaabloy.shared.dsr.modules.DoorEventInterface;
import com.assaabloy.shared.dsr.sargent.r3.response.ResponseCommand;

/**
 * Takes the events a lock sends on its own (log records, authorization requests) and passes them
 * to the core.
 */
public interface UpstreamEventHandler {

	void parseUpstreamEvent(ResponseCommand responseCommand);

	void setDoorEventInterface(DoorEventInterface doorEventInterface);
}
