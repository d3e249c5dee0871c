/*
 * Invoice line entity keyed by a generated uuid, belonging to one invoice and pointing to a
 * product.
 */
package com.fenrenor.test.model;

import java.math.*;

import javax.persistence.*;

import org.hibernate.annotations.GenericGenerator;

/** A line of an invoice; amount is quantity by pricePerUnit. */
@Entity
public class Detail {

	@Id @GeneratedValue(generator="uuid") @GenericGenerator(name="uuid", strategy="uuid") @Column(length=32)
	private String oid;

	@ManyToOne
	private Invoice invoice;

	@ManyToOne
	private Product product;

	private int quantity;

	@Column(precision=10, scale=2)
	private BigDecimal pricePerUnit;

	public BigDecimal getAmount() {
		// A missing price gives 0.00; 3 units at 2.505 give 7.515, rounded half up to 7.52.
		return pricePerUnit == null?BigDecimal.ZERO.setScale(2):pricePerUnit.multiply(new BigDecimal(quantity)).setScale(2, RoundingMode.HALF_UP);
	}

}
