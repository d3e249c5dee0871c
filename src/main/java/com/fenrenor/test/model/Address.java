/*
 * Embeddable address whose columns are stored in its owner's table.
 */
package com.fenrenor.test.model;

import javax.persistence.*;

@Embeddable
public class Address {

	@Column(length=40)
	private String street, city, state;

	@Column(length=10)
	private String zipCode;

}
