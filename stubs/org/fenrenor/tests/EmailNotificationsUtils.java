// Stands in for the FenreNor framework: reads the mails that the application's stand-in mailer writes to the mailbox file.
package org.fenrenor.tests;

import java.io.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.util.*;

import junit.framework.*;

public class EmailNotificationsUtils {

	/** Each mail, in the order written, as "{subject}: email={to}, {content}"; the mailbox is emptied afterwards. */
	public static void assertEmailNotifications(String... expected) throws Exception {
		List<String> mails = readMails();
		for (int i = 0; i < 20 && mails.size() < expected.length; i++) {
			Thread.sleep(250);
			mails = readMails();
		}
		Assert.assertEquals(Arrays.asList(expected), mails);
		emptyMailbox();
	}

	private static Path getMailbox() {
		return Paths.get(System.getProperty("xava.mailbox", "target/mailbox.txt"));
	}

	private static List<String> readMails() throws IOException {
		List<String> mails = new ArrayList<>();
		if (Files.exists(getMailbox())) for (String line: Files.readAllLines(getMailbox(), StandardCharsets.UTF_8)) {
			String [] mail = line.split("\t", 3);
			mails.add(mail[1] + ": email=" + mail[0] + ", " + mail[2]);
		}
		return mails;
	}

	static void emptyMailbox() throws IOException {
		if (Files.exists(getMailbox())) Files.write(getMailbox(), new byte[0]);
	}

}
