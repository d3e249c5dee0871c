// Stands in for the FenreNor framework's mailer: no mail server exists here, so each mail is appended to the mailbox file (target/mailbox.txt) that EmailNotificationsUtils reads.
package org.fenrenor.util;

import java.io.*;
import java.nio.charset.*;
import java.nio.file.*;

public class Emails {

	/** A line for each mail: to, subject and content separated by tabs. */
	public static synchronized void send(String to, String subject, String content) {
		String line = String.join("\t", to, subject, content.replaceAll("[\t\r\n]+", " ")) + System.lineSeparator();
		try {
			Path mailbox = Paths.get(System.getProperty("xava.mailbox", "target/mailbox.txt"));
			Files.createDirectories(mailbox.toAbsolutePath().getParent());
			Files.write(mailbox, line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

}
