/*
 * Subcategory keyed by a generated uuid, belonging to one Category through a many-to-one
 * reference.
 */
package com.fenrenor.test.model;

import javax.persistence.*;

import org.hibernate.annotations.GenericGenerator;

@Entity
public class Subcategory {

	@Id @GeneratedValue(generator="uuid") @GenericGenerator(name="uuid", strategy="uuid") @Column(length=32)
	private String oid;

	@Column(length=40)
	private String description;

	@ManyToOne
	private Category category;

}
