package com.fenrenor.test.model;

import javax.persistence.*;

import org.hibernate.annotations.GenericGenerator;

/** A file of a group (libraryId), as the files and morePhotos of Product name them. */
@Entity
public class AttachedFile {

	@Id @GeneratedValue(generator="uuid") @GenericGenerator(name="uuid", strategy="uuid") @Column(length=32)
	private String id;

	@Column(length=100)
	private String name;

	@Column(length=32)
	private String libraryId;

	@Lob
	private byte [] data;

}
