package com.fenrenor.test.model;

import java.math.*;

import javax.persistence.*;

/** photo is the image; morePhotos and files are the ids of their groups of AttachedFile. */
@Entity
public class Product {

	@Id
	private int number;

	@Column(length=50)
	private String description;

	@Column(precision=10, scale=2)
	private BigDecimal price;

	@Lob
	private byte [] photo;

	@Column(length=32)
	private String morePhotos, files;

	@Column(length=400)
	private String remarks;

	@ManyToOne
	private Category category;

	@ManyToOne
	private Subcategory subcategory;

	@ManyToOne
	private Author author;

	public void setPhoto(byte [] photo) {
		this.photo = photo;
	}

}
