// Stands in for the FenreNor framework: the Print and Export controllers, the rows the user sees written into a PDF, Excel, RTF or OpenOffice file that opens in a new window.
package org.fenrenor.actions;

import java.io.*;
import java.nio.charset.*;
import java.util.*;
import java.util.List;

import org.fenrenor.model.*;
import org.fenrenor.web.*;

import com.lowagie.text.*;
import com.lowagie.text.pdf.*;

public class ReportActions {

	/**
	 * The formats, each with its content type and extension; the text ones with the pieces of their file:
	 * the beginning (%1$s the title), the start of a row (%1$s the columns' right edges, for RTF), a cell
	 * (%1$s its text), the end of a row and the end.
	 */
	public enum Format {
		PDF("application/pdf", "pdf"),
		EXCEL("application/vnd.ms-excel", "xls",
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?mso-application progid=\"Excel.Sheet\"?>\n"
				+ "<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\" xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\">"
				+ "<Worksheet ss:Name=\"Report\"><Table>\n<Row><Cell><Data ss:Type=\"String\">%1$s</Data></Cell></Row>\n",
			"<Row>", "<Cell><Data ss:Type=\"String\">%1$s</Data></Cell>", "</Row>\n", "</Table></Worksheet></Workbook>\n"),
		RTF("application/rtf", "rtf",
			"{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0\\fswiss Helvetica;}}\\f0\\fs20\n{\\b\\fs28 %1$s}\\par\\par\n",
			"\\trowd\\trgaph100%1$s\n", "\\pard\\intbl %1$s\\cell\n", "\\row\n", "\\pard\\par}\n"),
		OPEN_OFFICE("application/vnd.oasis.opendocument.spreadsheet", "fods",
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<office:document xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
				+ " xmlns:table=\"urn:oasis:names:tc:opendocument:xmlns:table:1.0\" xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\""
				+ " office:version=\"1.2\" office:mimetype=\"application/vnd.oasis.opendocument.spreadsheet\"><office:body><office:spreadsheet>"
				+ "<table:table table:name=\"Report\">\n<table:table-row><table:table-cell office:value-type=\"string\"><text:p>%1$s</text:p></table:table-cell></table:table-row>\n",
			"<table:table-row>", "<table:table-cell office:value-type=\"string\"><text:p>%1$s</text:p></table:table-cell>", "</table:table-row>\n",
			"</table:table></office:spreadsheet></office:body></office:document>\n");

		private final String contentType, extension;
		private final String [] pieces;

		Format(String contentType, String extension, String... pieces) {
			this.contentType = contentType;
			this.extension = extension;
			this.pieces = pieces;
		}

		private String escape(String text) {
			return this == RTF ? escapeRTF(text) : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		}

	}

	private static final int RTF_PAGE_WIDTH = 9360; // Twips between the margins of a letter page

	public static void generatePdf(ModuleContext context) throws Exception {
		open(context, Format.PDF);
	}

	public static void generateExcel(ModuleContext context) throws Exception {
		open(context, Format.EXCEL);
	}

	public static void toPDF(ModuleContext context) throws Exception {
		export(context, Format.PDF);
	}

	public static void toExcel(ModuleContext context) throws Exception {
		export(context, Format.EXCEL);
	}

	public static void toRTF(ModuleContext context) throws Exception {
		export(context, Format.RTF);
	}

	public static void toOpenOffice(ModuleContext context) throws Exception {
		export(context, Format.OPEN_OFFICE);
	}

	/** Google Docs is an online service that this machine can't reach. */
	public static void toGoogleDocs(ModuleContext context) {
		context.addError("google_docs_not_available");
	}

	private static void export(ModuleContext context, Format format) throws Exception {
		open(context, format);
		context.addMessage("export_successfully");
	}

	/** Writes the rows the user sees, of the list or of the collection in the argument viewObject, into a file that the browser opens in a new window. */
	private static void open(ModuleContext context, Format format) throws Exception {
		View view = context.getView();
		String collection = getCollection(context);
		MetaModule definitions = collection == null ? view.getMetaModule() : view.getMetaModule().getCollectionModule(collection);
		List<?> objects = collection == null ? view.createListQuery().getResultList() : view.getElements(collection);
		List<String> columns = collection == null ? view.getColumns() : Columns.getVisible(context, definitions.getModelClass(), definitions.getListProperties()), labels = new ArrayList<>();
		for (String column: columns) labels.add(Columns.getLabel(definitions, column));
		List<List<String>> rows = new ArrayList<>();
		for (Object object: objects) {
			List<String> cells = new ArrayList<>();
			for (String column: columns) cells.add(Columns.getCell(definitions, column, object));
			rows.add(cells);
		}
		byte [] content = generate(format, Labels.getModule(context.getModule()), labels, rows);
		String fileName = context.getModule() + (collection == null ? "" : "-" + collection) + "." + format.extension;
		String url = ReportServlet.add(context.getSession(), content, format.contentType, fileName);
		context.openWindow(context.isPhone() && format == Format.PDF ? PhoneRenderer.getPdfViewerURL(context, url) : url);
	}

	/** The collection in the argument viewObject=xava_view_{collection} (or xava_view_section{N}_{collection}), null for the list. */
	private static String getCollection(ModuleContext context) {
		String viewObject = context.getArgv("viewObject");
		return viewObject == null ? null : viewObject.replaceFirst("^xava_view_", "").replaceFirst("^section\\d+_", "");
	}

	/** A file of the format with the title, a row with the column labels and the rows. */
	public static byte [] generate(Format format, String title, List<String> labels, List<List<String>> rows) throws Exception {
		List<List<String>> table = new ArrayList<>();
		table.add(labels);
		table.addAll(rows);
		return format == Format.PDF ? generatePdf(title, table) : generateText(format, title, table);
	}

	private static byte [] generatePdf(String title, List<List<String>> table) throws Exception {
		int columns = table.get(0).size();
		Document document = new Document(columns > 5 ? PageSize.A4.rotate() : PageSize.A4);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PdfWriter.getInstance(document, out);
		document.open();
		document.add(new Paragraph(title, FontFactory.getFont(FontFactory.HELVETICA_BOLD, 14)));
		PdfPTable pdfTable = new PdfPTable(columns);
		pdfTable.setWidthPercentage(100);
		pdfTable.setSpacingBefore(10);
		pdfTable.setHeaderRows(1);
		for (int i = 0; i < table.size(); i++) {
			Font font = FontFactory.getFont(i == 0 ? FontFactory.HELVETICA_BOLD : FontFactory.HELVETICA, 9);
			for (String cell: table.get(i)) pdfTable.addCell(new Phrase(cell, font));
		}
		document.add(pdfTable);
		document.close();
		return out.toByteArray();
	}

	private static byte [] generateText(Format format, String title, List<List<String>> table) {
		StringBuilder out = new StringBuilder(String.format(format.pieces[0], format.escape(title)));
		String rowStart = String.format(format.pieces[1], getRTFCellEdges(table.get(0).size()));
		for (List<String> row: table) {
			out.append(rowStart);
			for (String cell: row) out.append(String.format(format.pieces[2], format.escape(cell)));
			out.append(format.pieces[3]);
		}
		return out.append(format.pieces[4]).toString().getBytes(StandardCharsets.UTF_8);
	}

	/** The right edges of the cells of an RTF row, the columns sharing the page's width. */
	private static String getRTFCellEdges(int columns) {
		StringBuilder edges = new StringBuilder();
		for (int i = 1; i <= columns; i++) edges.append("\\cellx").append(RTF_PAGE_WIDTH * i / columns);
		return edges.toString();
	}

	/** RTF is ASCII: its special characters escaped, and the others written as Unicode numbers. */
	private static String escapeRTF(String text) {
		StringBuilder out = new StringBuilder();
		for (char c: text.toCharArray()) {
			if (c == '\\' || c == '{' || c == '}') out.append('\\').append(c);
			else if (c == '\n') out.append("\\line ");
			else if (c > 127) out.append("\\u").append((int) (short) c).append('?');
			else out.append(c);
		}
		return out.toString();
	}

}
