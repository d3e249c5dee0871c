package com.fenrenor.test.tests.naviox;

import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.fenrenor.naviox.model.Configuration;
import com.fenrenor.naviox.model.User;
import com.fenrenor.naviox.tests.NaviOXTestBase;

import java.util.Date;

import org.fenrenor.jpa.XPersistence;
import org.fenrenor.util.Dates;

/**
 * Each test changes the shared configuration as admin and restores its default at the end, because
 * the other tests expect it.
 */
public class ConfigurationTest extends NaviOXTestBase {

	public ConfigurationTest(String nameTest) {
		super(nameTest, "Configuration");
	}
	
	public void testPasswordPolicies() throws Exception {
		login("admin", "admin");
		assertValue("passwordMinLength", "0"); // By default no restrictions
		assertValue("forceLetterAndNumbersInPassword", "false"); // By default no restrictions
		
		setValue("passwordMinLength", "7");
		execute("Configuration.save");

		changeModule("User");		
		execute("List.orderBy", "property=name");
		// After ordering by name, row 1 is "user", as the next line checks.
		execute("List.viewDetail", "row=1");
		assertValue("name", "user");
		setValue("password", "lingot");
		setValue("repeatPassword", "lingot");
		execute("User.save");
		assertError("The minimum length for a password is 7"); // Because less than 7 chars
		setValue("password", "lingote");
		setValue("repeatPassword", "lingote");
		execute("User.save"); // Passes because it has 7 chars but no letters and digits mixed
		assertMessage("User modified successfully");
		
		changeModule("Configuration");
		// Minimum length back to 0 so only the letters and numbers rule is tested.
		setValue("passwordMinLength", "0");		
		setValue("forceLetterAndNumbersInPassword", "true");
		execute("Configuration.save");
		
		changeModule("User");
		// Back to the list to open row 1 again; the name check confirms it is still "user".
		execute("Mode.list");
		execute("List.viewDetail", "row=1");
		assertValue("name", "user");
		setValue("password", "saludos");
		setValue("repeatPassword", "saludos");
		execute("User.save");
		assertError("The password must contain letters and numbers"); // Because only text
		setValue("password", "5412");
		setValue("repeatPassword", "5412");
		execute("User.save");
		assertError("The password must contain letters and numbers"); // Because only numbers
		setValue("password", "salu2");
		setValue("repeatPassword", "salu2");
		execute("User.save"); // It has text and numbers mixed
		assertMessage("User modified successfully");
		
		changeModule("Configuration");
		setValue("passwordMinLength", "13");		
		setValue("forceLetterAndNumbersInPassword", "true");
		execute("Configuration.save");
		
		resetModule();
		// "salu2" was saved for user in the User module above.
		login("user", "salu2");
		
		changeModule("ChangePassword");
		setValue("currentPassword", "salu2");
		setValue("newPassword", "user");
		setValue("repeatNewPassword", "user");
		execute("ChangePassword.changePassword");
		// Both rules fail, and both errors are shown at once.
		assertError("The password must contain letters and numbers"); // Because only text
		assertError("The minimum length for a password is 13"); // Because less than 13 chars
		
		logout();
		
		login("admin", "admin");
		changeModule("Configuration");
		assertValue("passwordMinLength", "13"); 
		assertValue("forceLetterAndNumbersInPassword", "true"); 
		setValue("passwordMinLength", "0");
		setValue("forceLetterAndNumbersInPassword", "false");
		execute("Configuration.save");
		
		logout();
		// The rules are off now, so "user" is accepted again.
		login("user", "salu2");
		
		changeModule("ChangePassword");
		setValue("currentPassword", "salu2");
		setValue("newPassword", "user");
		setValue("repeatNewPassword", "user");
		execute("ChangePassword.changePassword");
		
		assertMessage("Password changed successfully"); // Now it works and we restore the user's password
	}
	
	public void testLockSession() throws Exception {
		assertMillisecondsConversion();
		// With CSS enabled isDisplayed() follows the styles, needed for the Close button check.
		getWebClient().getOptions().setCssEnabled(true);
		login("admin", "admin");
		
		assertValue("lockSessionMinutes", "0");
		// A negative value means seconds: -11 is 11000 ms, while 11 would be 660000 ms.
		setValue("lockSessionMinutes", "-11"); // 11 seconds
		execute("Configuration.save");
		
		assertNoDialog();
		
		changeModule("Author");
		execute("List.viewDetail", "row=0");
		execute("Collection.add", "viewObject=xava_view_products");
		
		assertAction("List.filter");
		assertAction("AddToCollection.add");
		assertDialog();
		
		// 13 seconds leave a 2 second margin over the 11 second lock.
		Thread.sleep(13000); // We wait more than 11
		
		assertDialog(); // At the time to test actions, the locker waits to be able to test it
		assertNoAction("List.filter"); // Actions dissapear
		assertNoAction("AddToCollection.add");

		// The second button titled Close on the page must be hidden, so the lock cannot be closed
		// without a password.
		HtmlElement closeButton = getHtmlPage().getBody().getElementsByAttribute("button", "title", "Close").get(1);
		assertFalse(closeButton.isDisplayed());
		
		setValue("password", "kk");
		execute("SessionLocker.unlock");
		assertDialog();
		assertError("Invalid password"); // With wrong password not unlock
		
		setValue("password", "admin");
		execute("SessionLocker.unlock");
		assertAction("List.filter"); // Now the lock is ended an actions are shown
		assertAction("AddToCollection.add");		
				
		// After the second timeout the session ends instead of locking again.
		Thread.sleep(13000); // Again we wait more than 11 to test the session end
		assertDialog(); // Because we are in a collection
		changeModule("User"); // Now we are out of collection		
		HtmlPage page = (HtmlPage) getWebClient().getCurrentWindow().getEnclosedPage();
		assertTrue(page.asText().contains("XavaPro - Sign in")); // The login appears
				
		// Logging in from Configuration lands there to restore the value.
		changeModule("Configuration");
		login("admin", "admin");
		assertValue("lockSessionMinutes", "-11"); // We restore the initial values
		setValue("lockSessionMinutes", "0");
		execute("Configuration.save");
		
		reload();
		Thread.sleep(13000); // By waiting longer than 11 we can be sure that the session will not be blocked
		assertNoDialog(); // The session is not blocked because lock session it is zero (as originally)
	}
		
	/**
	 * The user's last login date is changed directly in the database to simulate inactivity.
	 */
	public void testInactiveDaysBeforeDisablingUser() throws Exception {
		login("admin", "admin");
		assertValue("inactiveDaysBeforeDisablingUser", "0"); // By default no limitation
		setValue("inactiveDaysBeforeDisablingUser", "5"); // Let's put it to 5
		execute("Configuration.save");
		
		// When last login date is null then active is true
		logout();
		// With no last login date the user is active, whatever the limit.
		User user = User.find("user"); 
		assertTrue(user.isActive());
		
		// When last login date minus 6 is earlier than today then active is false
		Date lastLoginDate = Dates.createCurrent();
		// 6 days back is past the limit of 5.
		Dates.addDays(lastLoginDate, -6);
		user.setLastLoginDate(lastLoginDate);
		XPersistence.commit();
		
		// Signing in through the form so the "User blocked" error can be checked.
		selectModuleInPage("SignIn");
		setValue("user", "user");
		setValue("password", "user");
		execute("SignIn.signIn");
		assertError("User blocked"); 
		
		// It's blocked
		selectModuleInPage("Configuration");
		user = User.find("user"); 
		assertFalse(user.isActive());
		
		// we activate and put the last access on the limit
		user.setActive(true);		
		// -6 then +1 leaves the last login 5 days back, just on the limit, which must still allow
		// login.
		Dates.addDays(lastLoginDate, 1);
		user.setLastLoginDate(lastLoginDate);
		XPersistence.commit(); 
		
		login("user", "user"); 
		assertNoErrors();
		logout();
		
		user = User.find("user");
		assertTrue(user.isActive()); // It's not lock
		
		assertInactiveDaysBeforeDisablingUserWithJustCreatedUserFromUserModule(); // New user won't be blocked this day
		
		login("admin", "admin");
		assertValue("inactiveDaysBeforeDisablingUser", "5");
		setValue("inactiveDaysBeforeDisablingUser", "0"); // We set it to zero
		execute("Configuration.save");
		logout();
		
		user = User.find("user"); 
		// 5 plus 10 leaves it 15 days back, but a limit of 0 never blocks.
		Dates.addDays(lastLoginDate, -10); // We setting it more into the past
		user.setLastLoginDate(lastLoginDate);
		XPersistence.commit();
		
		login("user", "user"); 
		assertNoErrors(); // It works: not blocked
		
		user = User.find("user");
		assertTrue(user.isActive());
	}
	
	/**
	 * A user created today from the User module must be able to log in while the limit is 5.
	 */
	private void assertInactiveDaysBeforeDisablingUserWithJustCreatedUserFromUserModule() throws Exception {
		login("admin", "admin");
		changeModule("User");
		execute("CRUD.new");
		
		setValue("name", "juan");
		setValue("password", "juan");
		setValue("repeatPassword", "juan");
		execute("User.save");
		
		logout();
		login("juan", "juan"); // The new user is not blocked
		logout();
		
		changeModule("Configuration");
		// Removed so "juan" does not exist when the test runs again.
		XPersistence.getManager().remove(User.find("juan")); // Removing our little diabolo	
	}
	
	public void testLoginAttemptsBeforeLocking() throws Exception {
		login("admin", "admin");
		assertValue("loginAttemptsBeforeLocking", "0"); // By default we have no limit
		setValue("loginAttemptsBeforeLocking", "5"); // Our limit is now 5 attempts
		execute("Configuration.save");
		logout();
		
		selectModuleInPage("SignIn");
		// The first failure shows "Forgot your password?"; from the second on it shows 5 minus the
		// attempts made.
		loginBadUser(); // Attempt #1
		assertErrorsCount(2);
		assertError("Unauthorized user");
		assertError("Forgot your password?");
		loginBadUser(); // Attempt #2
		assertErrorsCount(2);
		assertError("Unauthorized user");
		assertError("You have 3 remaining attempts");
		loginBadUser(); // Attempt #3
		assertErrorsCount(2);
		assertError("Unauthorized user");
		assertError("You have 2 remaining attempts");
		loginBadUser(); // Attempt #4
		assertErrorsCount(2);
		assertError("Unauthorized user");
		assertError("You have 1 remaining attempts");
		loginBadUser(); // Attempt #5
		assertErrorsCount(2);
		assertError("Unauthorized user");
		// The fifth failure reaches the limit of 5 and blocks the user.
		assertError("User blocked"); // Blocked for this action
		
		login("admin", "admin");
		selectModuleInPage("Configuration");
		assertValue("loginAttemptsBeforeLocking", "5"); // Control that we are in the limit
		setValue("loginAttemptsBeforeLocking", "0"); // We set it to zero
		execute("Configuration.save");
		
		User user = User.find("user");
		// Setting the limit back to 0 does not unblock a user already blocked.
		assertFalse(user.isActive()); // And it's blocked
		
		// Reactivated because the other tests log in as user.
		user.setActive(true); // So we unblock it for future executions
	}

	public void testGuestCanCreateAccount() throws Exception {
		// These helpers go back to Configuration, so login lands there.
		assertSignInAction("GoSignUp.signUp"); // SignIn has sign up by default
		
		login("admin", "admin");
		assertValue("guestCanCreateAccount", "true");
		setValue("guestCanCreateAccount", "false");
		execute("Configuration.save");
		logout();
		
		assertNoSignInAction("GoSignUp.signUp"); // Not sign up now
		changeModule("SignUp");
		assertNotExists("repeatPassword"); // The sign up form is not accesible now
		// Back to Configuration so the next login lands there.
		changeModule("Configuration");

		login("admin", "admin");
		assertValue("guestCanCreateAccount", "false");
		setValue("guestCanCreateAccount", "true");
		execute("Configuration.save");
		logout();
		
		assertSignInAction("GoSignUp.signUp"); // Now it has sign up
		changeModule("SignUp");
		assertExists("repeatPassword"); // And we can access to the sign up form
	}

	public void testGuestCanCreateAccountInOrganizations() throws Exception {
		assertSignInAction("GoSignUp.signUp"); // SignIn has sign up by default in default organization
		
		login("admin", "admin");
		assertValue("guestCanCreateAccountInOrganizations", "true");
		setValue("guestCanCreateAccountInOrganizations", "false");
		execute("Configuration.save");
		logout();
		
		assertSignInAction("GoSignUp.signUp");
		setModuleURL("o/Bruguera");
		resetModule();
		assertNoSignInAction("GoSignUp.signUp"); // Not sign up in Bruguera now
		setModuleURL("o/Bruguera/m/SignUp");
		resetModule();
		selectModuleInPage("SignUp");
		assertNotExists("repeatPassword"); // The sign up form is not accesible now in Bruguera
		selectModuleInPage("Configuration");
		// null goes back to the default organization URL.
		setModuleURL(null);
		resetModule();

		login("admin", "admin");
		assertValue("guestCanCreateAccountInOrganizations", "false");
		setValue("guestCanCreateAccountInOrganizations", "true");
		execute("Configuration.save");
		logout();		
		
		assertSignInAction("GoSignUp.signUp"); // Only in default organization
		setModuleURL("o/Bruguera");
		resetModule();
		// Turning the option on again restores sign up in the organization.
		assertSignInAction("GoSignUp.signUp"); // This is default configuration in organizations
		setModuleURL("o/Bruguera/m/SignUp");
		resetModule();
		selectModuleInPage("SignUp");
		assertExists("repeatPassword"); // And we can access to the sign up form also in Bruguera
	}

	
	public void testUseEmailAsUserName() throws Exception {
		login("admin", "admin");
		assertValue("useEmailAsUserName", "false");
		setValue("useEmailAsUserName", "true");
		execute("Configuration.save");
		logout();
		
		selectModuleInPage("SignIn");
		execute("GoSignUp.signUp");
		
		selectModuleInPage("SignUp");
		assertLabel("userName", "Email"); // Email instead of user name
		setValue("userName", "pato"); // Pato is not an email
		setValue("password", "duck");
		setValue("repeatPassword", "duck");
		
		execute("SignUp.signUp");
		assertError("Email must be a valid email address");
		
		setValue("userName", "pato@pocoyo.es"); // Now it is
		execute("SignUp.signUp");
		
		assertNoErrors();
		assertTrue(getHtml().contains("Sign out (pato@pocoyo.es)")); // And all right
		logout();
		
		selectModuleInPage("SignIn");
		execute("GoSignUp.signUp");
		selectModuleInPage("SignUp");
		
		setValue("userName", "pocoyo.rodriguez.sanabria@pocoyo.com");
		setValue("password", "muchoyo");
		setValue("repeatPassword", "muchoyo"); // Now long email		
		execute("SignUp.signUp");
		
		assertNoErrors(); 
		// Longer names are cut to 27 chars plus "...": "pocoyo.rodriguez.sanabria@p...".
		assertTrue(getHtml().contains("Sign out (pocoyo.rodriguez.sanabria@p...)")); // now truncated
				
		logout();		
		assertFalse(getHtml().contains("Sign out (pocoyo.rodriguez.sanabria@p...)")); // Double checking 
		
		// Case does not matter because caseSensitiveUserName is false by default.
		login("Pocoyo.Rodriguez.Sanabria@pocoyo.com", "muchoyo"); // Inserting upper case
		assertTrue(getHtml().contains("Sign out (pocoyo.rodriguez.sanabria@p...)")); // And now works
		logout();
		
		// The header shows the user name, not the email used to log in.
		login("admin@fenrenor.org", "admin"); // We change to admin using email
		assertTrue(getHtml().contains("Sign out (admin)")); // And all right
		selectModuleInPage("Configuration");
		assertValue("useEmailAsUserName", "true"); // We can access to the configuration record	
		logout();
		
		login("admin", "admin");
		assertValue("useEmailAsUserName", "true");
		setValue("useEmailAsUserName", "false");
		execute("Configuration.save");
		logout();
		// Once the option is off, the email is no longer accepted to log in.
		loginFailing("admin@fenrenor.org", "admin"); // This will fail because useEmailAsUserName is false
		
		
		User pato = User.findByEmail("pato@pocoyo.es"); 
		// With no separate name on sign up, the name is the email.
		assertEquals(pato.getName(), pato.getEmail()); // Because we do not fill it on sign up 
		assertEquals(null, pato.getPrivacyPolicyAcceptanceDate()); // Because we have not added the configuration for that
		XPersistence.getManager().remove(pato); // Remove the little diabolo
		
		User pocoyo = User.findByEmail("pocoyo.rodriguez.sanabria@pocoyo.com");
		// The stored name is truncated too, not only the header text.
		assertEquals("pocoyo.rodriguez.sanabria@p...", pocoyo.getName()); // Now it has filled name by default
		assertEquals("pocoyo.rodriguez.sanabria@pocoyo.com", pocoyo.getEmail()); // Both alike
		XPersistence.getManager().remove(pocoyo); // Remove the little diabolo
	}
	
	public void testCaseSensitiveUserName() throws Exception {
		// Works because caseSensitiveUserName is false by default.
		login("ADMIN", "admin"); // Admin with caps
		assertValue("caseSensitiveUserName", "false"); // And it works by default
		
		setValue("caseSensitiveUserName", "true");
		execute("Configuration.save");
		logout();
		
		loginFailing("ADMIN", "admin"); // Now caseSensitive and notADMIN
		login("admin", "admin");
		assertValue("caseSensitiveUserName", "true");
		
		setValue("caseSensitiveUserName", "false"); // We restore admin login behaviour
		execute("Configuration.save");		
	}	

	public void testPrivacyPolicyOnSignUp() throws Exception { 
		login("admin", "admin");
		assertValue("privacyPolicyOnSignUp", "false"); // We given it by default as false
		setValue("privacyPolicyOnSignUp", "true");
		execute("Configuration.save");
		logout();
		
		selectModuleInPage("SignIn");
		execute("GoSignUp.signUp");		
		selectModuleInPage("SignUp");
		assertTrue(getHtml().contains("Write your privacy policy in the privacy_policy entry")); // We see it
		assertExists("privacyPolicy");
		setValue("userName", "pato");
		setValue("password", "duck");
		setValue("repeatPassword", "duck");
		execute("SignUp.signUp");
				
		assertError("You have to accept the privacy policy in order to sign up");
		
		setValue("privacyPolicy", "true");
		execute("SignUp.signUp");
		
		assertNoErrors();
		assertTrue(getHtml().contains("Sign out (pato)"));  // And all right
		logout();
		
		login("admin", "admin");
		selectModuleInPage("Configuration");
		assertValue("privacyPolicyOnSignUp", "true");
		setValue("privacyPolicyOnSignUp", "false"); // We set it by defalult
		execute("Configuration.save");
		
		User pato = User.find("pato"); 
		// The acceptance date is set on the day of sign up.
		assertFalse(Dates.isDifferentDay(new Date(), pato.getPrivacyPolicyAcceptanceDate())); // Printed and can be tested in that way
		XPersistence.getManager().remove(pato); // Removing the little pigeon
	}		
	
	private void assertSignInAction(String action) throws Exception {
		selectModuleInPage("SignIn");
		assertAction(action);
		selectModuleInPage("Configuration"); // Restore the current module to Configuration so we don't need to repeat selectModuleInPage later
	}
	
	private void assertNoSignInAction(String action) throws Exception {
		selectModuleInPage("SignIn");
		assertNoAction(action);
		selectModuleInPage("Configuration"); // Restore the current module to Configuration so we don't need to repeat selectModuleInPage later		
	}
	
	/**
	 * An existing user with a wrong password counts as a failed attempt for that user.
	 */
	private void loginBadUser() throws Exception {
		setValue("user", "user");
		setValue("password", "x");
		execute("SignIn.signIn");
	}
	
	/**
	 * Negative values are seconds and positive ones minutes.
	 */
	private void assertMillisecondsConversion() {
		Configuration c = new Configuration(); 
		c.setLockSessionMinutes(-11);
		assertEquals(11000, c.getLockSessionMilliseconds());		
		c.setLockSessionMinutes(11);
		assertEquals(660000, c.getLockSessionMilliseconds());		
	}
	
}
