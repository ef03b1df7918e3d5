package com.assaabloy.shared.dsr.model.internal;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

/**
 * A credential holder; log entries name one as their cardholder.
 */
@Entity
@Table(name = "user")
public class User extends PersistenceBase {

	private static final long serialVersionUID = 1L;

	/** The user's credentials, primary first (not mapped yet). */
	@Transient
	@Getter
	private List<Credential> credentials = new ArrayList<>();

	/** Flags of the user, such as a one-time user's (not mapped yet). */
	@Transient
	@Getter
	private Set<String> userFlags = new HashSet<>();

	/** The end of the user's validity (not mapped yet). */
	@Transient
	@Getter
	@Setter
	private Date validity;

	public User() {
	}

	public User(String id) {
		setId(id);
	}

	public void addCredential(Credential credential) {
		credentials.add(credential);
	}
}
