/*
 * Country entity keyed by its two-character code.
 */
package com.fenrenor.test.model;

import java.util.*;

import javax.persistence.*;

@Entity
public class Country {

	@Id @Column(length=2)
	private String code;

	@Column(length=40)
	private String name;

	private long population;

	/**
	 * Languages kept as rows of COUNTRY_LANGUAGES, in list order through an order column.
	 */
	@ElementCollection @CollectionTable(name="COUNTRY_LANGUAGES") @OrderColumn
	private List<Language> languages = new ArrayList<>();

}
