/*
 * Embeddable language of a Country's list: code, name and speakers.
 */
package com.fenrenor.test.model;

import javax.persistence.*;

@Embeddable
public class Language {

	@Column(length=2)
	private String code;

	@Column(length=20)
	private String name;

	private long speakers;

}
