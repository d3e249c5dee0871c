/*
 * Exercises the password-change module end to end through a browser session: each test logs in,
 * fills the current, new and repeated password fields, runs the change action and checks the
 * message shown, switching Configuration settings as admin in between. The user account's password
 * and the Configuration record persist across tests, so each test ends by setting the password
 * back to user and resetting any setting it changed. The private helpers fill the same three
 * fields and differ only in whether they expect success or a given error.
 */
package com.fenrenor.test.tests.naviox;

import com.fenrenor.naviox.model.User;
import com.fenrenor.naviox.tests.NaviOXTestBase;

import org.fenrenor.jpa.XPersistence;
import org.fenrenor.util.Dates;

public class ChangePasswordTest extends NaviOXTestBase {

	public ChangePasswordTest(String nameTest) {
		super(nameTest, "ChangePassword");
	}
	
	public void testChangePassword() throws Exception {
		login("user", "user");
		assertNoWarnings(); // Because it's password change is back far away
		assertNoInfos(); // Because the user have modules
		
		// Both a wrong current password and a repeat that differs from the new one produce the
		// mismatch error, and neither changes the stored password.
		assertPasswordsNotMatch("usre", "theuser", "theuser");
		assertPasswordsNotMatch("user", "theuser", "theusre");
		
		changePassword("user", "theuser");
		assertNoWarnings(); // Because it's password was changed by right password		
		assertNoInfos(); // Because the user have modules
		
		logout();
		
		// Signing in with the new password proves the change was stored, not just reported.
		login("user", "theuser");
		changePassword("theuser", "user"); // Changed back
		
		logout();
		// Final control
		login("user", "user");		
	}
	
	public void testRecentPasswordsNotAllowed() throws Exception {
		login("user", "user");
				
		// Four successive changes build a password history before the recent-password rule is
		// switched on, so the later rejections show the history is recorded even while the rule is
		// off.
		changePassword("user", "uno");
		changePassword("uno", "dos");
		changePassword("dos", "tres");
		changePassword("tres", "cuatro");
		logout();

		login("admin", "admin");
		changeModule("Configuration");
		setValue("recentPasswordsNotAllowed", "true");
		execute("Configuration.save");
		logout();
		
		login("user", "cuatro"); 
		
		changeModule("ChangePassword");
		
		// With the rule on, the current password and every earlier one back to the original user
		// are refused.
		assertRecentPassword("cuatro", "cuatro");
		assertRecentPassword("cuatro", "tres");
		assertRecentPassword("cuatro", "dos");
		assertRecentPassword("cuatro", "uno");
		assertRecentPassword("cuatro", "user");
				
		logout();
		
		// The rule has to be switched off again before restoring, because user is now a recent
		// password and would be refused.
		login("admin", "admin");
		changeModule("Configuration");
		setValue("recentPasswordsNotAllowed", "false");
		execute("Configuration.save");
		logout();
		
		login("user", "cuatro"); 
		changeModule("ChangePassword");
		
		changePassword("cuatro", "user"); // Changed back		
	}
			
	public void testChangePasswordAfterNDays() throws Exception {
		login("user", "user");		
		assertModulesCount(2);
		assertNoWarnings(); // Because it's password change is back far away
		changePassword("user", "otra");
		logout();
		
		// User.find reads the entity directly, outside the browser, so the date check shows the
		// change just made stamped today.
		User user = User.find("user"); 
		assertEquals(Dates.createCurrent(), Dates.removeTime(user.getLastPasswordChangeDate())); // Is set
		// Backdating four days sets up the threshold cases below: a 5-day limit leaves the user
		// free, while a 4-day limit forces a change.
		Dates.addDays(user.getLastPasswordChangeDate(), -4);
		User admin = User.find("admin");
		// Admin gets today's date so that admin, who must sign in to edit the limits, is not
		// forced to change its own password.
		admin.setLastPasswordChangeDate(Dates.createCurrent());
		// Commit stores both entity changes before the next sign-in reads them.
		XPersistence.commit();
		login("user", "otra");
		assertModulesCount(2);
		assertNoWarnings(); // We have not yet completed the necessary days		
		logout();
		
		login("admin", "admin");
		changeModule("Configuration");
		assertValue("forceChangePasswordDays", "0"); // By default no force
		setValue("forceChangePasswordDays", "5");
		execute("Configuration.save");
		logout();
		
		login("user", "otra");
		assertModulesCount(2);
		assertNoWarnings(); // We have not yet completed the necessary days
		logout();
		
		login("admin", "admin");
		changeModule("Configuration");
		setValue("forceChangePasswordDays", "4");
		execute("Configuration.save");
		logout();
		
		login("user", "otra");
		// A forced user sees no modules until the password is changed; after the change the count
		// returns to 2.
		assertModulesCount(0);
		selectModuleInPage("ChangePassword");
		assertWarning("You must change your password before using the application");
		changePassword("otra", "user"); // We have to set the users's password to the original		
		
		assertModulesCount(2);
		
		logout();
		login("admin", "admin");
		changeModule("Configuration");
		setValue("forceChangePasswordDays", "0");
		execute("Configuration.save");
	}

	public void testForceChangePassword() throws Exception {
		
		setModuleURL("o/Createspaces/m/User"); // We create the test user from concrete organization
		// resetModule makes the new module URL take effect before signing in.
		resetModule();
		
		login("admin", "create");
		selectModuleInPage("User");
		
		execute("CRUD.new");
		setValue("name", "antonio");
		setValue("password", "toni");
		setValue("repeatPassword", "toni");
		setValue("forceChangePassword", "true");
		execute("Collection.add", "viewObject=xava_view_roles");
		assertValueInList(3, 0, "user"); // The others guys can be deleted or created later
		execute("AddToCollection.add", "row=3"); // The guy will have user role to control modules count
		execute("User.save");
		assertNoErrors();
		
		setModuleURL("o/Createspaces");
		resetModule();
		login("antonio", "toni");
		
		selectModuleInPage("ChangePassword"); // It is the first time it does
		assertModulesCount(0); 
		assertWarning("You must change your password before using the application");
		// Reusing the same password is accepted because the recent-password rule is off, as the
		// other tests leave it.
		changePassword("toni", "toni");
		
		assertInfo("Choose a module from the left menu");
		assertModulesCount(30);
		
		setModuleURL("o/Createspaces/m/User"); // We remove the test user
		resetModule();
		login("admin", "create");
		selectModuleInPage("User");
		// Row 1 is checked to be antonio before deleting, so no other user gets removed.
		execute("List.orderBy", "property=name");
		assertValueInList(1, "name", "antonio");
		execute("List.viewDetail", "row=1");
		assertValue("name", "antonio");	
		execute("CRUD.delete");
		assertNoErrors();		
	}
	
	/**
	 * Fills all three fields with a matching repeat, runs the change and requires the success
	 * message, so any rejection fails the calling test.
	 */
	private void changePassword(String currentPassword, String newPassword) throws Exception {
		setValue("currentPassword", currentPassword);
		setValue("newPassword", newPassword);
		setValue("repeatNewPassword", newPassword);
		execute("ChangePassword.changePassword");
		assertMessage("Password changed successfully");	
	}
	
	private void assertPasswordsNotMatch(String currentPassword, String newPassword, String repeatedPassword) throws Exception {
		assertPasswordNotChanged(currentPassword, newPassword, repeatedPassword, "Passwords do not match");
	}
	
	private void assertRecentPassword(String currentPassword, String newPassword) throws Exception {
		assertPasswordNotChanged(currentPassword, newPassword, newPassword, "You already have used that password. Try something new");
	}
	
	/**
	 * Runs the same action as changePassword but expects the given error instead of success.
	 */
	private void assertPasswordNotChanged(String currentPassword, String newPassword, String repeatedPassword, String message) throws Exception {
		setValue("currentPassword", currentPassword);
		setValue("newPassword", newPassword);
		setValue("repeatNewPassword", repeatedPassword);
		execute("ChangePassword.changePassword");
		assertError(message);	
	}
	
}
