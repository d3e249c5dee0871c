/*
 * One sign-in of a user with its address, stamped with the time of construction. User removes
 * these with itself and lists them newest first.
 */
package com.fenrenor.naviox.model;

import java.util.*;

import javax.persistence.*;

import org.hibernate.annotations.GenericGenerator;

/** A sign in of a user. */
@Entity
@Table(name="OXSESSIONRECORDS")
public class SessionRecord {

	@Id @GeneratedValue(generator="uuid") @GenericGenerator(name="uuid", strategy="uuid") @Column(length=32)
	private String oid;

	@ManyToOne(optional=false)
	private User user;

	@Temporal(TemporalType.TIMESTAMP)
	private Date signInDate;

	@Column(length=50)
	private String ip;

	protected SessionRecord() {
	}

	public SessionRecord(User user, String ip) {
		this.user = user;
		this.ip = ip;
		this.signInDate = new Date();
	}

	public Date getSignInDate() {
		return signInDate;
	}

}
