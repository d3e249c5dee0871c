package com.fenrenor.phone.tests;

import com.fenrenor.naviox.tests.NaviOXTestBase;

/**
 * Drives a module in the phone UI, which the p/ URLs give to any browser.
 */
public class PhoneTestBase extends NaviOXTestBase {

	public PhoneTestBase(String testName, String moduleName) {
		super(testName, moduleName);
	}
	
	protected String getModuleURL() {
		return "http://" + getHost() + ":" + getPort() + getContextPath() + "p/" + getModule();
	}
	
}
