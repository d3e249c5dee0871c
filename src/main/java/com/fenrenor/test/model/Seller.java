/*
 * Seller entity keyed by an assigned number, with a name of up to 40 characters.
 */
package com.fenrenor.test.model;

import javax.persistence.*;

@Entity
public class Seller {

	@Id
	private int number;

	@Column(length=40)
	private String name;

}
