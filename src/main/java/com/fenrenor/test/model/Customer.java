/*
 * Customer entity keyed by an assigned number, with an embedded address.
 */
package com.fenrenor.test.model;

import javax.persistence.*;

@Entity
public class Customer {

	@Id
	private int number;

	@Column(length=40)
	private String name;

	@Embedded
	private Address address;

}
