/*
 * Author entity keyed by a generated 32-character uuid, with a country and links to other authors
 * stored in the AUTHOR_OTHERAUTHORS join table.
 */
package com.fenrenor.test.model;

import java.util.*;

import javax.persistence.*;

import org.hibernate.annotations.GenericGenerator;

@Entity
public class Author {

	@Id @GeneratedValue(generator="uuid") @GenericGenerator(name="uuid", strategy="uuid") @Column(length=32)
	private String oid;

	@Column(length=50)
	private String name;

	@Column(length=100)
	private String description;

	private boolean prolific;

	private int publications;

	@ManyToOne
	private Country country;

	/**
	 * Inverse side of Product.author, listed by product number.
	 */
	@OneToMany(mappedBy="author") @OrderBy("number")
	private Collection<Product> products = new ArrayList<>();

	@ManyToMany @JoinTable(name="AUTHOR_OTHERAUTHORS")
	private Collection<Author> otherAuthors = new ArrayList<>();

}
