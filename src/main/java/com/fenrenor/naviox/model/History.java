package com.fenrenor.naviox.model;

import java.util.*;

import javax.persistence.*;

/** A change or a consultation of a record; changes longer than 255 take several rows. */
@Entity
@Table(name="OXHISTORY")
public class History {

	@Id @GeneratedValue(strategy=GenerationType.IDENTITY)
	private long id;

	@Temporal(TemporalType.TIMESTAMP)
	private Date dateTime;

	@Column(name="userName", length=30)
	private String user;

	@Column(length=50)
	private String ip, action, entity;

	@Column(name="entityKey", length=100)
	private String key;

	@Column(length=255)
	private String changes;

	protected History() {
	}

	public History(String user, String ip, String action, String entity, String key, String changes) {
		this.dateTime = new Date();
		this.user = user;
		this.ip = ip;
		this.action = action;
		this.entity = entity;
		this.key = key;
		this.changes = changes;
	}

}
