/*
 * Checks that a logged-in user can update their email, that an address already in use is rejected
 * with an error, and that the accepted value is stored on the User entity.
 */
package com.fenrenor.test.tests.naviox;

import com.fenrenor.naviox.model.User;
import com.fenrenor.naviox.tests.NaviOXTestBase;

import java.util.Random;

public class MyPersonalDataTest extends NaviOXTestBase {
	
	public MyPersonalDataTest(String testName) {
		super(testName, "MyPersonalData");		
	}
	
	public void testUpdatePersonalData() throws Exception { 
		login("user", "user");
		assertValue("givenName", "Regular");
		assertValue("familyName", "User");
		setValue("email", "admin@mail.example");
		execute("MyPersonalData.save");
		assertError("Email already in use");
		// A random suffix from 0 to 9999 gives a fresh address on most runs, so the save usually
		// succeeds instead of hitting the in-use check.
		String email = "user" + new Random().nextInt(10000) + "@mail.example";
		setValue("email", email);
		execute("MyPersonalData.save"); 
		assertMessage("Personal data updated correctly");
		
		User user = User.find("user");
		assertEquals(email, user.getEmail());
	}

}
