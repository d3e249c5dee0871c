package com.fenrenor.test.actions;

import java.math.*;
import java.util.*;

import org.fenrenor.jpa.*;
import org.fenrenor.model.*;
import org.fenrenor.web.*;

import com.fenrenor.test.model.*;

/** Actions of the Order module. */
public class OrderActions {

	/** An invoice of today for the customer of the orders checked, which they go into; it is edited then in CurrentInvoiceEdition. */
	public static void createInvoiceFromSelectedOrders(ModuleContext context) throws Exception {
		List<Order> orders = new ArrayList<>();
		for (int row: context.getSelectedRows("")) orders.add(XPersistence.getManager().find(Order.class, context.getView().getListKeys().get(row)));
		if (orders.isEmpty()) {
			context.addError("no_orders_chosen");
			return;
		}
		Invoice invoice = new Invoice();
		int year = Calendar.getInstance().get(Calendar.YEAR);
		Number last = (Number) XPersistence.getManager().createQuery("select max(i.number) from Invoice i where i.year = :year").setParameter("year", year).getSingleResult();
		Beans.setValue(invoice, "year", year);
		Beans.setValue(invoice, "number", last == null ? 1 : last.intValue() + 1);
		Beans.setValue(invoice, "date", new Date());
		Beans.setValue(invoice, "customer", Beans.get(orders.get(0), "customer"));
		Beans.setValue(invoice, "vatPercentage", new BigDecimal("21"));
		XPersistence.getManager().persist(invoice);
		for (Order order: orders) order.setInvoice(invoice);
		XPersistence.getManager().flush();
		context.track("Created", invoice, null);
		context.setURL(context.getOrganizationPath() + "m/CurrentInvoiceEdition?detail=" + Beans.get(invoice, "oid"));
	}

}
