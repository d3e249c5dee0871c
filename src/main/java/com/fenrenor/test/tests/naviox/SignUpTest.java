/*
 * Drives the sign-up flow in the browser from the SignIn page. It first deletes the self-sign-up
 * role and commits, then tries invalid sign-ups (a name over 30 characters, a taken name,
 * passwords that differ) before a valid one. It ends by checking the new user's menu and deleting
 * that user.
 */
package com.fenrenor.test.tests.naviox;

import com.fenrenor.naviox.model.Role;
import com.fenrenor.naviox.model.User;
import com.fenrenor.naviox.tests.NaviOXTestBase;

import org.fenrenor.jpa.XPersistence;
import org.fenrenor.util.XavaException;

public class SignUpTest extends NaviOXTestBase {
	
	public SignUpTest(String name) {
		super(name, "SignUp");
	}

	public void testSignUp() throws Exception {
		// The commit makes the deletion visible to the web flow before any page is requested.
		XPersistence.getManager().remove(Role.findSelfSignUpRole());
		XPersistence.commit();
		
		selectModuleInPage("SignIn");
		execute("GoSignUp.signUp");
		selectModuleInPage("SignUp");
		assertLabel("userName", "User name");
		assertFalse(getHtml().contains("Write your privacy policy in the privacy_policy entry"));
		assertNotExists("privacyPolicy");
		// This address is longer than 30 characters, so sign-up must be rejected on length.
		setValue("userName", "first.middle.lastname@mail.example");
		setValue("password", "pocoyo");
		setValue("repeatPassword", "pocoyo");
		execute("SignUp.signUp");
		assertError("User name cannot have more than 30 characters");
		
		// "user" already exists, so this attempt hits the duplicate check.
		setValue("userName", "user");
		setValue("password", "user77");
		setValue("repeatPassword", "user77");
		execute("SignUp.signUp");
		assertError("User name already in use");
		setValue("userName", "junit");
		setValue("password", "junit77");
		setValue("repeatPassword", "junit66");
		execute("SignUp.signUp");
		assertError("Passwords do not match");
		setValue("userName", "junit");
		setValue("password", "junit77");
		setValue("repeatPassword", "junit77");
		execute("SignUp.signUp");
	
		assertNoErrors(); 
		String html = getHtml();
		assertTrue(html.contains("Choose a module"));		
		assertTrue(html.contains("Sign out (junit)")); // junit is your user name
		
		assertModulesCount(0);
		assertFoldersCount(1);
		assertFolderLabel(0, "Admin");
		goFolder(0);			
		assertModulesCount(2); 
		assertModule(0, "ChangePassword");
		assertModule(1, "MyPersonalData");
				
		// Deleting junit lets the next run sign up the same name.
		XPersistence.getManager().remove(User.find("junit"));
	}

	/**
	 * Sign-up is reached through SignIn, so every page load starts at m/SignIn, not at the SignUp
	 * module given to the constructor.
	 */
	protected String getModuleURL() throws XavaException { //Redefined because we do SignUp from SignIn
		return "http://" + getHost()+ ":" + getPort() + getContextPath() + "m/SignIn";
	}
	
}
