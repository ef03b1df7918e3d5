package com.assaabloy.shared.dsr.sargent;

import com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem;

import java.util.Date;
import java.util.GregorianCalendar;

import lombok.Getter;
import lombok.Setter;

/**
 * The door agents' settings (the context sets them from dsr-sargent.properties). Timeouts are in
 * milliseconds.
 */
@Getter
@Setter
public class SargentDoorAgentProperties {

	/**
	 * The earliest date a log query asks a lock for.
	 */
	public static final Date MINIMAL_DATE = new GregorianCalendar(2000, 0, 1).getTime();

	/**
	 * The configuration item that holds the lock's firmware-tampered flag.
	 */
	public static final String NVRAM_DIRTY = ConfigItem.CONFIGITEM_NVRAMDIRTY.name();

	/**
	 * Sends of one command before a timeout is given up on.
	 */
	private int ipr3LostPacketWorkaroundMaxSendAttempts = 3;
	private int ipr3ResponseTimeoutVeryShort = 2000;
	private int ipr3ResponseTimeoutShort = 3000;
	private int ipr3ResponseTimeoutNormal = 5000;
	private int ipr3ResponseTimeoutExtended = 15000;
	private int ipr3ResponseTimeoutDoubleExtended = 30000;
	private int ipr3ResponseTimeoutFwUpload = 10000;
	private int ipr3ResponseTimeoutCcFwUpload = 20000;
	/**
	 * A battery lock closes its session when this long passes without a command, so the next
	 * command then goes after a new handshake.
	 */
	private int ipr3ResponseTimeoutHandshake = 30000;
	private int ipr3fwStartPktTimeout = 60000;
	private int ipR3firmwareBytePerPacket = 100;
	private boolean ipR3sendsingleByteInEachfwPkt;
}
