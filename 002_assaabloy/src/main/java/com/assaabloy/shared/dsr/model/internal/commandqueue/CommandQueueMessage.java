package com.assaabloy.shared.dsr.model.internal.commandqueue;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A command waiting in the queue of one access point. The message index is both the identifier
 * (assigned by the DAO before saving) and the order within a phase.
 */
@Entity
@Table(name = "command_queue_message")
@Getter
@Setter
public class CommandQueueMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "messageindex")
	private long messageIndex;

	@Column(name = "accesspointid")
	private String accessPointId;

	@Enumerated(EnumType.STRING)
	@Column(name = "commandtype")
	private CommandType commandType;

	@Enumerated(EnumType.ORDINAL)
	@Column(name = "phase")
	private Phase phase;

	@Column(name = "housekeeping")
	private boolean houseKeeping;

	@Column(name = "ota")
	private boolean ota;

	@Column(name = "retrycount")
	private int retryCount;

	@Column(name = "message")
	private String message;
}
