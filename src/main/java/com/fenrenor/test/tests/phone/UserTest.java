/*
 * Runs the User module in a phone browser as admin. It adds the admin role to the second user and
 * removes it again, then saves that user with a forced password change. Finally it signs in as
 * that user to check that the change-password form appears and that the sign-out link returns to
 * the sign-in form.
 */
package com.fenrenor.test.tests.phone;

import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.fenrenor.naviox.model.User;
import com.fenrenor.phone.tests.PhoneTestBase;

import org.fenrenor.tests.HtmlUnitUtils;

public class UserTest extends PhoneTestBase { 
	
	public UserTest(String testName) {
		super(testName, "User");		
	}
	
	public void testManyToManyCollections_saveUser_exitFromChangePasswordWhenForceChangingPassword() throws Exception {
		login("admin", "admin");
		execute("List.viewDetail", "row=1"); 		
		assertValue("name", "user");
		assertCollectionRowCount("roles", 1); 
		assertValueInCollection("roles", 0, "user");
		
		execute("Collection.add", "viewObject=xava_view_roles"); 
		assertValueInList(0, "admin");
		execute("AddToCollection.add", "row=0");
		assertCollectionRowCount("roles", 2);
		assertValueInCollection("roles", 0, "user");
		assertValueInCollection("roles", 1, "admin");			
		
		// Row 1 is the admin role just added, so removing it leaves only the original user role.
		checkRowCollection("roles", 1); 
		execute("Collection.removeSelected", "viewObject=xava_view_roles");
		assertCollectionRowCount("roles", 1);
		assertValueInCollection("roles", 0, "user");
		
		setValue("forceChangePassword", "true"); 		
		execute("User.save");
		assertMessage("User modified successfully");
		
		resetModule();
		// The edited user now has forceChangePassword set, so signing in should show the
		// change-password form before any module.
		login("user", "user"); 
		HtmlUnitUtils.assertElementExists(getHtmlPage(), "ox_XavaPro_ChangePassword__currentPassword"); 
		HtmlElement back = getHtmlPage().getAnchorByHref(getContextPath() + "naviox/signOut.jsp?organization=");		
		HtmlPage backPage = back.click();
		waitAJAX();						
		HtmlUnitUtils.assertElementNotExist(backPage, "ox_XavaPro_ChangePassword__currentPassword");
		HtmlUnitUtils.assertElementExists(backPage, "ox_XavaPro_SignIn__user");
		
		// Restore initial state
		User.find("user").setForceChangePassword(false);
	}

}
