package com.fenrenor.naviox.model;

import java.util.*;

import javax.persistence.*;

import org.fenrenor.jpa.*;
import org.fenrenor.util.*;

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

	/** The row of the root schema, whatever the organization of the current manager, or the defaults when it has none. */
	@SuppressWarnings("unchecked")
	public static Configuration getInstance() {
		List<Configuration> rows = XPersistence.getManager().createNativeQuery("select * from PUBLIC.OXCONFIGURATION where id = 1", Configuration.class).getResultList();
		return rows.isEmpty() ? new Configuration() : rows.get(0);
	}

	/** Guests can create accounts in root, or in the organizations. */
	public boolean isGuestCanCreateAccount(String organization) {
		return organization == null ? guestCanCreateAccount : guestCanCreateAccountInOrganizations;
	}

	/** The days since the date reached the limit (days), when there is one; a null date is far away. */
	public static boolean isOlderThan(Date date, int days) {
		return days > 0 && (date == null || Math.round((Dates.createCurrent().getTime() - Dates.removeTime(date).getTime()) / 86400000.0) >= days);
	}

	public int getPasswordMinLength() {
		return passwordMinLength;
	}

	public boolean isForceLetterAndNumbersInPassword() {
		return forceLetterAndNumbersInPassword;
	}

	public int getInactiveDaysBeforeDisablingUser() {
		return inactiveDaysBeforeDisablingUser;
	}

	public int getLoginAttemptsBeforeLocking() {
		return loginAttemptsBeforeLocking;
	}

	public int getForceChangePasswordDays() {
		return forceChangePasswordDays;
	}

	public boolean isUseEmailAsUserName() {
		return useEmailAsUserName;
	}

	public boolean isCaseSensitiveUserName() {
		return caseSensitiveUserName;
	}

	public boolean isPrivacyPolicyOnSignUp() {
		return privacyPolicyOnSignUp;
	}

	/** The users sign in to root, and join the organizations they enter. */
	public boolean isSharedUsersBetweenOrganizations() {
		return sharedUsersBetweenOrganizations;
	}

	public boolean isRecentPasswordsNotAllowed() {
		return recentPasswordsNotAllowed;
	}

	/** Negative minutes are seconds. */
	public long getLockSessionMilliseconds() {
		return lockSessionMinutes < 0?-lockSessionMinutes * 1000L:lockSessionMinutes * 60000L;
	}

	public void setLockSessionMinutes(int lockSessionMinutes) {
		this.lockSessionMinutes = lockSessionMinutes;
	}

}
