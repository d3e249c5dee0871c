package com.fenrenor.naviox.model;

import java.math.*;
import java.nio.charset.*;
import java.security.*;
import java.util.*;

import javax.naming.*;
import javax.naming.directory.*;
import javax.persistence.*;

import org.fenrenor.jpa.*;
import org.fenrenor.util.*;

@Entity
@Table(name="OXUSERS")
public class User {

	@Id @Column(length=30)
	private String name;

	// The SHA-256 hex of the plain password: setPassword hashes it and passwordMatches compares with it.
	@Column(length=64)
	private String password;

	@Transient
	private String repeatPassword;

	@Column(length=60)
	private String email, givenName, familyName, middleName, nickName, jobTitle;

	@Temporal(TemporalType.DATE)
	private Date birthDate;

	private boolean active = true, authenticateWithLDAP, forceChangePassword;

	@Column(length=40)
	private String allowedIP;

	private int failedLoginAttempts;

	@Temporal(TemporalType.DATE)
	private Date creationDate, lastLoginDate;

	@Temporal(TemporalType.TIMESTAMP)
	private Date lastPasswordChangeDate, privacyPolicyAcceptanceDate;

	@Column(length=40)
	private String passwordRecoveringCode;

	@Temporal(TemporalType.TIMESTAMP)
	private Date passwordRecoveringDate; // When the application sent the code

	@Column(length=100)
	private String lastModule; // The module the user worked with last, where signing in again goes

	@ElementCollection @CollectionTable(name="OXUSERS_RECENTPASSWORDS") @Column(name="password", length=64) @OrderColumn
	private List<String> recentPasswords = new ArrayList<>();

	@ManyToMany @JoinTable(name="OXUSERS_OXROLES")
	private Collection<Role> roles = new ArrayList<>();

	@ManyToMany @JoinTable(name="OXUSERS_OXORGANIZATIONS")
	private Collection<Organization> organizations = new ArrayList<>();

	@OneToMany(mappedBy="user", cascade=CascadeType.REMOVE) @OrderBy("signInDate desc")
	private Collection<SessionRecord> sessionsRecord = new ArrayList<>();

	@ManyToMany @JoinTable(name="OXUSERS_BOOKMARKS") @OrderColumn
	private List<Module> bookmarks = new ArrayList<>();

	/** Copies a user of root into an organization's schema, without its last module: the modules of root are not those there. */
	public static void copyFromRoot(String schema, String name) {
		XPersistence.getManager().createNativeQuery("INSERT INTO " + schema + ".OXUSERS SELECT * FROM PUBLIC.OXUSERS WHERE name = ?").setParameter(1, name).executeUpdate();
		XPersistence.getManager().createNativeQuery("UPDATE " + schema + ".OXUSERS SET lastModule = NULL WHERE name = ?").setParameter(1, name).executeUpdate();
	}

	public static User find(String name) {
		return XPersistence.getManager().find(User.class, name);
	}

	/**
	 * The user that signs in with that name: the case counts only when the configuration says so, and
	 * the email is taken as a name where the configuration uses emails as user names. Null when none.
	 */
	public static User findToSignIn(String name, Configuration configuration) {
		String condition = configuration.isCaseSensitiveUserName() ? "u.name = :name" : "lower(u.name) = lower(:name)";
		if (configuration.isUseEmailAsUserName()) condition += " or lower(u.email) = lower(:name)";
		return XPersistence.getManager().createQuery("from User u where " + condition + " order by u.name", User.class)
			.setParameter("name", name == null ? "" : name.trim()).setMaxResults(1).getResultList().stream().findFirst().orElse(null);
	}

	/** Marked to change it, or its last change is as old as the configuration allows. */
	public boolean mustChangePassword(Configuration configuration) {
		return forceChangePassword || Configuration.isOlderThan(lastPasswordChangeDate, configuration.getForceChangePasswordDays());
	}

	/** Not signed in for more days than the configuration allows; a user that never signed in is not. */
	public boolean isInactive(Configuration configuration) {
		int days = configuration.getInactiveDaysBeforeDisablingUser();
		return lastLoginDate != null && days > 0 && Configuration.isOlderThan(lastLoginDate, days + 1);
	}

	/** The first user with that email; NoResultException when there is none. */
	public static User findByEmail(String email) {
		return XPersistence.getManager().createQuery("from User u where u.email = :email", User.class)
			.setParameter("email", email).setMaxResults(1).getSingleResult();
	}

	/**
	 * Whether the user can sign in with that password from that address: active, from its allowed IP
	 * when it has one, and with its password, or accepted by the directory (LDAP) when it authenticates there.
	 */
	public boolean authenticate(String plain, String ip) {
		if (!active || !Is.emptyString(allowedIP) && !allowedIP.equals(ip)) return false;
		return authenticateWithLDAP ? isAcceptedByDirectory(plain) : passwordMatches(plain);
	}

	/** The directory is the one of jndi.properties. */
	private boolean isAcceptedByDirectory(String plain) {
		Hashtable<String, String> environment = new Hashtable<>();
		environment.put(Context.SECURITY_PRINCIPAL, name);
		environment.put(Context.SECURITY_CREDENTIALS, plain == null ? "" : plain);
		try {
			new InitialDirContext(environment).close();
			return true;
		}
		catch (NamingException ex) {
			return false;
		}
	}

	@PrePersist
	private void setCreationDate() {
		if (creationDate == null) creationDate = new Date();
	}

	public boolean passwordMatches(String plain) {
		return password != null && password.equals(hash(plain));
	}

	/** The current password and the last ten ones. */
	public boolean isRecentPassword(String plain) {
		return passwordMatches(plain) || recentPasswords.contains(hash(plain));
	}

	/** An empty one leaves the password as it is. */
	public void setPassword(String plain) {
		if (plain == null || plain.isEmpty()) return;
		if (password != null) recentPasswords.add(password);
		if (recentPasswords.size() > 10) recentPasswords.remove(0);
		password = hash(plain);
		lastPasswordChangeDate = new Date();
	}

	private static String hash(String plain) {
		try {
			byte [] digest = MessageDigest.getInstance("SHA-256").digest(plain.getBytes(StandardCharsets.UTF_8));
			return String.format("%064x", new BigInteger(1, digest));
		}
		catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** The modules of all the roles, by name. */
	public Collection<Module> getModules() {
		Map<String, Module> modules = new TreeMap<>();
		for (Role role: roles) for (ModuleRights rights: role.getModulesRights()) modules.put(rights.getModule().getName(), rights.getModule());
		return modules.values();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRepeatPassword() {
		return repeatPassword;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getGivenName() {
		return givenName;
	}

	public String getFamilyName() {
		return familyName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public String getNickName() {
		return nickName;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public Date getBirthDate() {
		return birthDate;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isAuthenticateWithLDAP() {
		return authenticateWithLDAP;
	}

	public void setAuthenticateWithLDAP(boolean authenticateWithLDAP) {
		this.authenticateWithLDAP = authenticateWithLDAP;
	}

	public boolean isForceChangePassword() {
		return forceChangePassword;
	}

	public void setForceChangePassword(boolean forceChangePassword) {
		this.forceChangePassword = forceChangePassword;
	}

	public String getAllowedIP() {
		return allowedIP;
	}

	public int getFailedLoginAttempts() {
		return failedLoginAttempts;
	}

	public void setFailedLoginAttempts(int failedLoginAttempts) {
		this.failedLoginAttempts = failedLoginAttempts;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public Date getLastLoginDate() {
		return lastLoginDate;
	}

	public void setLastLoginDate(Date lastLoginDate) {
		this.lastLoginDate = lastLoginDate;
	}

	public Date getLastPasswordChangeDate() {
		return lastPasswordChangeDate;
	}

	public void setLastPasswordChangeDate(Date lastPasswordChangeDate) {
		this.lastPasswordChangeDate = lastPasswordChangeDate;
	}

	public Date getPrivacyPolicyAcceptanceDate() {
		return privacyPolicyAcceptanceDate;
	}

	public void setPrivacyPolicyAcceptanceDate(Date privacyPolicyAcceptanceDate) {
		this.privacyPolicyAcceptanceDate = privacyPolicyAcceptanceDate;
	}

	public String getPasswordRecoveringCode() {
		return passwordRecoveringCode;
	}

	public void setPasswordRecoveringCode(String passwordRecoveringCode) {
		this.passwordRecoveringCode = passwordRecoveringCode;
	}

	public void setPasswordRecoveringDate(Date passwordRecoveringDate) {
		this.passwordRecoveringDate = passwordRecoveringDate;
	}

	/** Sent by the application, and the password not changed since: a later change expires it. */
	public boolean isPasswordRecoveringCodeValid() {
		return passwordRecoveringDate != null && (lastPasswordChangeDate == null || passwordRecoveringDate.after(lastPasswordChangeDate));
	}

	public String getLastModule() {
		return lastModule;
	}

	public void setLastModule(String lastModule) {
		this.lastModule = lastModule;
	}

	public Collection<Role> getRoles() {
		return roles;
	}

	public Collection<Organization> getOrganizations() {
		return organizations;
	}

	public void setOrganizations(Collection<Organization> organizations) {
		this.organizations = organizations;
	}

	public Collection<SessionRecord> getSessionsRecord() {
		return sessionsRecord;
	}

	public List<Module> getBookmarks() {
		return bookmarks;
	}

}
