/*
 * Drives the password recovery flow end to end: a failed sign-in offers "Forgot your password?",
 * RecoverPassword checks the email, and RestorePassword takes the code from its rcvcd URL
 * parameter to set a new password. The test reads the recovering code from the User entity after
 * the request, so the server and the test share that record through the database. Also checks that
 * a code cannot be reused, that a planted code counts as expired, and that a user flagged for LDAP
 * is refused.
 */
package com.fenrenor.test.tests.naviox;

import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.fenrenor.naviox.model.User;
import com.fenrenor.naviox.tests.NaviOXTestBase;

import java.util.Date;

import org.fenrenor.jpa.XPersistence;
import org.fenrenor.util.Dates;

public class RecoverPasswordTest extends NaviOXTestBase {
	
	public RecoverPasswordTest(String testName) {
		super(testName, "RecoverPassword");
	}
	
	public void testRecoverPassword() throws Exception {
		// Not authenticated
		setModuleURL("m/SignIn"); 
		resetModule();
		selectModuleInPage("SignIn");
		setValue("user", "user");
		setValue("password", "tururu");
		execute("SignIn.signIn");
		// A failed sign-in for a local user shows both errors, the second one carrying the
		// recovery link clicked below.
		assertError("Unauthorized user");
		assertError("Forgot your password?");		
		assertTrue(getHtml().contains("Sign in"));
		
		// Link "Forgot your password?"
		HtmlElement link = getHtmlPage().getAnchorByText("Forgot your password?");
		link.click();
		waitAJAX(); 
		
		// Providing an incorrect email
		selectModuleInPage("RecoverPassword");
		setValue("email", "unknown.person@mail.example");
		execute("RecoverPassword.recoverPassword");
		assertError("Email not found");
		
		// Providing a correct email
		User user = User.find("user");
		String email = user.getEmail();
		setValue("email", email);
		execute("RecoverPassword.recoverPassword");
		assertMessage("We have sent you an email with instructions to recover your password");
		
		// The server wrote the recovering code, so the entity is reloaded to read it.
		XPersistence.getManager().refresh(user);
		
		// Email with the link with the confirmation code
		setModuleURL("m/RestorePassword?rcvcd=" + user.getPasswordRecoveringCode()); 
		resetModule();
		selectModuleInPage("RestorePassword");
		setValue("newPassword", "tururu");		
		setValue("repeatNewPassword", "tarara");
		execute("RestorePassword.setPassword");
		// Mismatched passwords are rejected before the code is used.
		assertError("Passwords do not match");
		
		// Setting the new password
		setValue("newPassword", "tururu");		
		setValue("repeatNewPassword", "tururu");
		execute("RestorePassword.setPassword");
		assertMessage("Password changed successfully");		

		// Using the code again (must be invalid) 
		resetModule();
		// The same URL with the code is loaded again after a successful change, so the code must
		// now be rejected.
		setValue("newPassword", "tarara");		
		setValue("repeatNewPassword", "tarara");
		execute("RestorePassword.setPassword");
		// No success message may appear.
		assertNoMessages();
		assertError("Recovering code incorrect or expired");
		
		// We can log in with the new password
		setModuleURL("m/SignIn"); 
		resetModule();		
		login("user", "tururu"); // Equals to last one set 
		
		// Faking a recovering code expired 
		XPersistence.getManager().refresh(user);
		// The password goes back to "user", and the test relies on a last login date of yesterday
		// to make code "xx" count as expired.
		user.setPassword("user");
		user.setLastLoginDate(getYesterday());
		user.setPasswordRecoveringCode("xx");
		XPersistence.commit(); // So the server sees the fake code
		
		// fake code expired should be invalid
		setModuleURL("m/RestorePassword?rcvcd=xx"); 
		resetModule();
		setValue("newPassword", "tarara");
		setValue("repeatNewPassword", "tarara");
		execute("RestorePassword.setPassword");
		assertNoMessages();
		assertError("Recovering code incorrect or expired");
	}
	
	public void testLDAPUserCannotRecoverPassword() throws Exception {
		User user = User.find("user");
		// The LDAP flag is committed so the server applies it to the sign-in below.
		user.setAuthenticateWithLDAP(true);
		String email = user.getEmail();
		XPersistence.commit(); 
		
		setModuleURL("m/SignIn"); 
		resetModule();
		selectModuleInPage("SignIn");
		setValue("user", "user");
		setValue("password", "tururu");
		execute("SignIn.signIn");
		// Exactly one error appears: for an LDAP user the "Forgot your password?" hint is left
		// out.
		assertErrorsCount(1);
		assertError("Unauthorized user");
		assertNoError("Forgot your password?");
		assertTrue(getHtml().contains("Sign in"));
		
		// But using RecoverPassword we see the reason				
		setModuleURL(null);
		changeModule("RecoverPassword");		
		setValue("email", email); 
		execute("RecoverPassword.recoverPassword");
		assertError("User not eligible to change password");
		
		// Clears the LDAP flag that was set at the start of the test.
		User.find("user").setAuthenticateWithLDAP(false); 
	}
	
	/**
	 * Gives the date used as the last login date in the expired-code case.
	 */
	private Date getYesterday() {
		Date yesterday = new Date();
		Dates.addDays(yesterday, -1);
		return yesterday; 
	}
		
}
