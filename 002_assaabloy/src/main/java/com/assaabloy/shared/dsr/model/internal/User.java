package com.assaabloy.shared.dsr.model.internal;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A credential holder; log entries name one as their cardholder.
 */
@Entity
@Table(name = "user")
public class User extends PersistenceBase {

	private static final long serialVersionUID = 1L;
}
