/*
 * Maps one row of the logentry table: an id drawn from a database sequence, the embedded origin,
 * the code, family and time, and named values kept in the logdata table under logentryid. userId
 * is the column that gets written, while cardholder reads the same column as a link to a user. The
 * add methods append to the list that is saved with the entry.
 */
package com.assaabloy.shared.dsr.model.internal.log;

import com.assaabloy.shared.dsr.model.internal.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

import lombok.Getter;
import lombok.Setter;

/**
 * One event of a door or of the service. The id comes from the log id column's own sequence. The
 * cardholder is the user named by userId, when such a user is stored.
 */
@Entity
@Table(name = "logentry")
@Getter
@Setter
public class LogEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * With allocationSize 1, each insert takes its id directly from the sequence, and no block of
	 * ids is held in memory.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "logid")
	@SequenceGenerator(name = "logid", sequenceName = "assaabloy_core_logentry_dsr_logid_seq", allocationSize = 1)
	@Column(name = "logid")
	private long logId;

	/**
	 * The origin starts non-null, so its fields can be set without creating one first.
	 */
	@Embedded
	private LogOrigin origin = new LogOrigin();

	@Enumerated(EnumType.STRING)
	@Column(name = "code")
	private LogCode code;

	@Enumerated(EnumType.STRING)
	@Column(name = "family")
	private LogFamily family;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "timestamp")
	private Calendar timeStamp;

	@Column(name = "readbit")
	private boolean read;

	@Column(name = "userid")
	private String userId;

	/**
	 * This link shares the userid column but is never inserted or updated, so it changes only
	 * through setUserId. IGNORE leaves cardholder null when no user row has that id, instead of
	 * failing the load.
	 */
	@ManyToOne
	@NotFound(action = NotFoundAction.IGNORE)
	@JoinColumn(name = "userid", insertable = false, updatable = false)
	private User cardholder;

	@Column(name = "tempprimarykey")
	private String tempPrimaryKey;

	/** Named values of the entry, such as the user number or the credential shown. */
	@ElementCollection(fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	@CollectionTable(name = "logdata", joinColumns = @JoinColumn(name = "logentryid"))
	private List<LogData> logData = new ArrayList<>();

	/**
	 * Each call appends an item, so the same name can occur more than once, and the list keeps the
	 * order of the calls.
	 */
	public void addStringData(String name, String value) {
		logData.add(new LogData(name, new LogDataType(value)));
	}

	public void addIntData(String name, Long value) {
		logData.add(new LogData(name, new LogDataType(value)));
	}
}
