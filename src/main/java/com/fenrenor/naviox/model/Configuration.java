package com.fenrenor.naviox.model;

import javax.persistence.*;

import org.fenrenor.jpa.*;

/** The settings of the whole application: the only row, id 1, of the root schema. */
@Entity
@Table(name="OXCONFIGURATION")
public class Configuration {

	@Id
	private int id = 1;

	private int passwordMinLength, lockSessionMinutes, inactiveDaysBeforeDisablingUser, loginAttemptsBeforeLocking, forceChangePasswordDays;

	private boolean forceLetterAndNumbersInPassword, useEmailAsUserName, caseSensitiveUserName, privacyPolicyOnSignUp,
		recentPasswordsNotAllowed, sharedUsersBetweenOrganizations;

	private boolean guestCanCreateAccount = true, guestCanCreateAccountInOrganizations = true;

	/** The row of the schema of the current manager, or the defaults when it has none. */
	public static Configuration getInstance() {
		Configuration configuration = XPersistence.getManager().find(Configuration.class, 1);
		return configuration == null?new Configuration():configuration;
	}

	/** Negative minutes are seconds. */
	public long getLockSessionMilliseconds() {
		return lockSessionMinutes < 0?-lockSessionMinutes * 1000L:lockSessionMinutes * 60000L;
	}

	public void setLockSessionMinutes(int lockSessionMinutes) {
		this.lockSessionMinutes = lockSessionMinutes;
	}

}
