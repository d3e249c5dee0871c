/*
 * Product category keyed by a generated 32-character uuid, referred to by Subcategory and Product.
 */
package com.fenrenor.test.model;

import javax.persistence.*;

import org.hibernate.annotations.GenericGenerator;

@Entity
public class Category {

	@Id @GeneratedValue(generator="uuid") @GenericGenerator(name="uuid", strategy="uuid") @Column(length=32)
	private String oid;

	@Column(length=40)
	private String description;

}
