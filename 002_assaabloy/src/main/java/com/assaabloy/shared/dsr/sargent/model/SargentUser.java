package com.assaabloy.shared.dsr.sargent.model;

import com.assaabloy.shared.dsr.model.external.SargentUserStatus;
import com.assaabloy.shared.dsr.model.internal.CredentialFormat;
import com.assaabloy.shared.dsr.sargent.SargentPersistenceBase;
import com.assaabloy.shared.dsr.sargent.r3.generated.UserType;

import lombok.Getter;
import lombok.Setter;

/**
 * A user as one lock holds it: the position it takes in the lock, its credentials and its
 * synchronization status.
 */
@Getter
@Setter
public class SargentUser extends SargentPersistenceBase {

	private static final long serialVersionUID = 1L;

	private String userId;
	private String doorId;
	private String cardholderId;
	private Integer position;
	private SargentUserStatus status;
	private UserType userType;
	private UseCount useCount;
	private ExceptionGroup exceptionGroup;
	private CredentialFormat primaryCredentialFormat;
	private String primaryCredentialValue;
	private Integer primaryFacilityCode;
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
