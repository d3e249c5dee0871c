package com.fenrenor.test.model;

import javax.persistence.*;

/** Only in the root organization: the other ones have their own, numbered from 1. */
@Entity
public class Region {

	@Id @GeneratedValue(strategy=GenerationType.IDENTITY)
	private int id;

	@Column(length=40)
	private String name;

}
