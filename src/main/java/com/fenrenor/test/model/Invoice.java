/*
 * Invoice entity numbered within its year; the base amount, VAT and total are worked out from the
 * details on each call.
 */
package com.fenrenor.test.model;

import java.math.*;
import java.util.*;

import javax.persistence.*;

import org.hibernate.annotations.GenericGenerator;

/** baseAmount, vat and totalAmount are calculated from the details; amount and estimatedProfit are stored. */
@Entity
public class Invoice {

	@Id @GeneratedValue(generator="uuid") @GenericGenerator(name="uuid", strategy="uuid") @Column(length=32)
	private String oid;

	private int year, number;

	@Temporal(TemporalType.DATE)
	private Date date;

	@ManyToOne
	private Customer customer;

	@Column(precision=3, scale=1)
	private BigDecimal vatPercentage;

	@Column(precision=10, scale=2)
	private BigDecimal estimatedProfit, amount;

	@Column(length=200)
	private String remarks;

	@OneToMany(mappedBy="invoice", cascade=CascadeType.ALL, orphanRemoval=true) @OrderBy("oid") // Generated oids sort after the fixture ones
	private Collection<Detail> details = new ArrayList<>();

	/**
	 * Not cascaded: an order joins or leaves only by setting its own invoice reference.
	 */
	@OneToMany(mappedBy="invoice")
	private Collection<Order> orders = new ArrayList<>();

	public BigDecimal getBaseAmount() {
		// Starts at 0.00, so an invoice with no details still gives a two-decimal zero.
		BigDecimal result = BigDecimal.ZERO.setScale(2);
		for (Detail detail: details) result = result.add(detail.getAmount());
		return result;
	}

	public BigDecimal getVat() {
		// A null percentage counts as zero; a base of 100.00 at 21 gives 2100.00 / 100 = 21.00,
		// rounded half up to two decimals.
		return getBaseAmount().multiply(vatPercentage == null?BigDecimal.ZERO:vatPercentage).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
	}

	/**
	 * A base of 100.00 with 21.00 of VAT gives 121.00.
	 */
	public BigDecimal getTotalAmount() {
		return getBaseAmount().add(getVat());
	}

}
