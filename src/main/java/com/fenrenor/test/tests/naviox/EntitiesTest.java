/*
 * Tests the Folder lookup directly through JPA on the junit persistence unit, without a browser;
 * setUp selects the unit and tearDown commits whatever the test left pending.
 */
package com.fenrenor.test.tests.naviox;

import com.fenrenor.naviox.model.Folder;

import javax.persistence.NoResultException;
import javax.persistence.Query;

import junit.framework.TestCase;

import org.fenrenor.jpa.XPersistence;

public class EntitiesTest extends TestCase {

	protected void setUp() throws Exception {		
		XPersistence.setPersistenceUnit("junit");
	}
		
	protected void tearDown() throws Exception {
		XPersistence.commit();
	}
	
	public void testFolderFindByName() throws Exception { 
		try {
			Folder.findByName("Nonexistent"); 
			fail("Nonexistent should not to exist"); // This must throw NoResultException, so fail() is not reached. In case it is reached fail() will throw a AssertionFailedError
		}
		catch (NoResultException ex) {
			// As expected: good													
		}
		catch (Exception ex) {
			fail("findByName() should throw NoResultException"); // Only NoResultException is valid
		}
		// Two folders share one name so the lookup below is checked against duplicates; the count
		// query confirms both were persisted.
		Folder one = new Folder();
		one.setName("JUnit Folder");
		XPersistence.getManager().persist(one); 
		Folder dos = new Folder();
		dos.setName("JUnit Folder");
		XPersistence.getManager().persist(dos);
		
		Query query = XPersistence.getManager().createQuery("select count(*) from Folder f where f.name = 'JUnit Folder'");
		long count = (Long) query.getSingleResult();
		assertEquals(2L, count);
		
		// With two matches, findByName still returns a single Folder rather than throwing.
		Folder found = Folder.findByName("JUnit Folder");
		assertEquals("JUnit Folder", found.getName());		
		
		// Removing both lets the commit in tearDown leave the table as it was.
		XPersistence.getManager().remove(one);
		XPersistence.getManager().remove(dos);
	}
		
}
