package com.assaabloy.shared.dsr.sargent.model;

import com.assaabloy.shared.dsr.model.external.SargentUserStatus;
import com.assaabloy.shared.dsr.model.internal.CredentialFormat;
import com.assaabloy.shared.dsr.sargent.SargentPersistenceBase;
import com.assaabloy.shared.dsr.sargent.r3.generated.UserType;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A user as one lock holds it: the position it takes in the lock, its credentials and its
 * synchronization status (table sargentuser).
 */
@Entity
@Table(name = "sargentuser")
@Getter
@Setter
public class SargentUser extends SargentPersistenceBase {

	private static final long serialVersionUID = 1L;

	private String userId;
	private String doorId;
	private String cardholderId;
	private Integer position;
	@Enumerated(EnumType.STRING)
	private SargentUserStatus status;
	@Enumerated(EnumType.STRING)
	private UserType userType;
	@ManyToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "usecount")
	private UseCount useCount;
	@ManyToOne
	@JoinColumn(name = "exceptiongroup")
	private ExceptionGroup exceptionGroup;
	@Enumerated(EnumType.STRING)
	private CredentialFormat primaryCredentialFormat;
	private String primaryCredentialValue;
	private Integer primaryFacilityCode;
	@Enumerated(EnumType.STRING)
	private CredentialFormat auxCredentialFormat;
	private String auxCredentialValue;
	private Integer auxFacilityCode;

	public SargentUser() {
	}

	/**
	 * The summary a user query builds: the user at its position, with its remaining use count.
	 */
	public SargentUser(String userId, String doorId, Integer position, Integer useCountValue) {
		this.userId = userId;
		this.doorId = doorId;
		this.position = position;
		if (useCountValue != null) {
			this.useCount = new UseCount();
			this.useCount.setValue(useCountValue);
		}
	}
}
