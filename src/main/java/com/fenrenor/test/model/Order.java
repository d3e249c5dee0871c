/*
 * Order entity stored in table ORDERS, numbered within its year and linked to the invoice that
 * bills it, if any.
 */
package com.fenrenor.test.model;

import java.util.*;

import javax.persistence.*;

import org.fenrenor.jpa.*;
import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name="ORDERS")
public class Order {

	@Id @GeneratedValue(generator="uuid") @GenericGenerator(name="uuid", strategy="uuid") @Column(length=32)
	private String oid;

	private int year, number;

	@Temporal(TemporalType.DATE)
	private Date date;

	@ManyToOne
	private Customer customer;

	@ManyToOne
	private Invoice invoice;

	@Column(length=200)
	private String remarks;

	/**
	 * getSingleResult throws when no order, or more than one, has that year and number.
	 */
	public static Order findByYearNumber(int year, int number) {
		return XPersistence.getManager().createQuery("from Order o where o.year = :year and o.number = :number", Order.class)
			.setParameter("year", year).setParameter("number", number).getSingleResult();
	}

	/**
	 * Order owns the invoice link: setting it here is what gets stored, not adding to
	 * Invoice.orders.
	 */
	public void setInvoice(Invoice invoice) {
		this.invoice = invoice;
	}

}
