package com.fenrenor.test.actions;

import java.math.*;
import java.util.*;

import org.fenrenor.jpa.*;
import org.fenrenor.model.*;
import org.fenrenor.web.*;

import com.fenrenor.test.model.*;

/** Actions of the Order module. */
public class OrderActions {

	/** Goes to CurrentInvoiceEdition with a new invoice for the orders checked, saved there. */
	public static void createInvoiceFromSelectedOrders(ModuleContext context) {
		StringJoiner orders = new StringJoiner(",");
		for (int row: context.getSelectedRows("")) orders.add(context.getView().getListKeys().get(row).toString());
		if (orders.length() == 0) context.addError("no_orders_chosen");
		else context.setURL(context.getOrganizationPath() + "m/CurrentInvoiceEdition?action=CurrentInvoiceEdition.newFromOrders&orders=" + orders);
	}

	/** A new invoice of today for the customer of the orders of the page's URL, that go into it when it is saved. */
	public static void newFromOrders(ModuleContext context) throws Exception {
		List<Object> orders = new ArrayList<>();
		for (String oid: Objects.toString(context.getPageParameter("orders"), "").split(",")) {
			Order order = XPersistence.getManager().find(Order.class, oid);
			if (order != null) orders.add(order);
		}
		if (orders.isEmpty()) return;
		Invoice invoice = new Invoice();
		int year = Calendar.getInstance().get(Calendar.YEAR);
		Number last = (Number) XPersistence.getManager().createQuery("select max(i.number) from Invoice i where i.year = :year").setParameter("year", year).getSingleResult();
		Beans.setValue(invoice, "year", year);
		Beans.setValue(invoice, "number", last == null ? 1 : last.intValue() + 1);
		Beans.setValue(invoice, "date", new Date());
		Beans.setValue(invoice, "customer", Beans.get(orders.get(0), "customer"));
		Beans.setValue(invoice, "vatPercentage", new BigDecimal("21"));
		context.setEntity(invoice);
		context.getView().getPendingElements().put("orders", orders);
	}

}
