package com.assaabloy.shared.dsr.sargent.model;

import com.assaabloy.shared.dsr.model.internal.AuthorizationType;
import com.assaabloy.shared.dsr.sargent.SargentPersistenceBase;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * Which users may pass a door under which schedule.
 */
@Getter
@Setter
public class Authorization extends SargentPersistenceBase {

	private static final long serialVersionUID = 1L;

	private String authorizationId;
	private String doorId;
	private String scheduleId;
	private AuthorizationType authorizationType;
	private int useCount;
	private Set<String> userIds = new HashSet<>();

	public void replaceUserIds(Set<String> newUserIds) {
		userIds.clear();
		userIds.addAll(newUserIds);
	}
}
