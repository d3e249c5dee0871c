// Stands in for the FenreNor framework: importing into a module the rows of a CSV file, each column into the member the user chooses.
package org.fenrenor.actions;

import java.nio.charset.*;
import java.util.*;

import org.fenrenor.jpa.*;
import org.fenrenor.model.*;
import org.fenrenor.util.*;
import org.fenrenor.web.*;

public class ImportActions {

	/** A dialog to upload the file. */
	public static void importData(ModuleContext context) {
		View dialog = new View(MetaModule.get("ImportData"), "detail", Labels.get("ImportData.importData"), null, "ConfigureImport.configureImport");
		dialog.setCloseAction("Dialog.close");
		context.showDialog(dialog);
	}

	/** A dialog with the columns of the file uploaded, each with the member of the module it goes into, that of its label by default. */
	public static void configureImport(ModuleContext context) {
		List<Object []> uploads = context.getView().getUploads("file");
		if (uploads.isEmpty()) {
			context.addError("no_file_to_import");
			return;
		}
		List<String []> rows = new ArrayList<>();
		for (String line: new String((byte []) uploads.get(0)[1], StandardCharsets.UTF_8).split("\\r?\\n")) if (!line.trim().isEmpty()) rows.add(line.split(",", -1));
		context.closeDialog();
		View module = context.getView();
		View dialog = new View(module.getMetaModule(), "import", XavaResources.getString("import_title"), null, "Import.import");
		dialog.setCloseAction("Import.cancel");
		context.showDialog(dialog);
		dialog.setImportRows(rows);
		for (int i = 0; i < rows.get(0).length; i++) {
			for (String [] member: module.getImportMembers()) {
				if (rows.get(0)[i].trim().equalsIgnoreCase(module.getLabel(member[0])) || rows.get(0)[i].trim().equalsIgnoreCase(member[0])) dialog.getValues().put("columns." + i, member[0]);
			}
		}
	}

	/** A new entity of the module for each row of the file after the first, with the columns in the members chosen. */
	public static void importRows(ModuleContext context) throws Exception {
		View dialog = context.getView();
		List<String []> rows = dialog.getImportRows();
		for (String [] row: rows.subList(1, rows.size())) {
			Object entity = dialog.getModelClass().getDeclaredConstructor().newInstance();
			for (int i = 0; i < row.length; i++) {
				String member = dialog.getValues().get("columns." + i);
				if (!Is.emptyString(member)) Beans.set(entity, member, row[i].trim());
			}
			XPersistence.getManager().persist(entity);
			context.track("Created", entity, null);
		}
		XPersistence.getManager().flush();
		context.closeDialog();
		context.addMessage("rows_imported", rows.size() - 1);
	}

}
