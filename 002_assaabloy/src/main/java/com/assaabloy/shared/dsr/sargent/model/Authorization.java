package com.assaabloy.shared.dsr.sargent.model;

import com.assaabloy.shared.dsr.model.internal.AuthorizationType;
import com.assaabloy.shared.dsr.sargent.SargentPersistenceBase;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * Which users may pass a door under which schedule (table authorization; its users in table
 * authorizationuser). Authorizations are cached beyond their session, so the users load with them.
 */
@Entity
@Table(name = "authorization")
@Getter
@Setter
public class Authorization extends SargentPersistenceBase {

	private static final long serialVersionUID = 1L;

	private String authorizationId;
	private String doorId;
	private String scheduleId;
	@Enumerated(EnumType.STRING)
	private AuthorizationType authorizationType;
	private int useCount;
	@ElementCollection(fetch = FetchType.EAGER)
	@CollectionTable(name = "authorizationuser", joinColumns = @JoinColumn(name = "authorization"))
	@Column(name = "userid")
	private Set<String> userIds = new HashSet<>();

	public void replaceUserIds(Set<String> newUserIds) {
		userIds.clear();
		userIds.addAll(newUserIds);
	}
}
