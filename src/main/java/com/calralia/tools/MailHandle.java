/*
 * Builds one HTML mail from a template file and an object's database row, then sends a copy to
 * each member of the object. The template is filled from the row, the subject is taken from its
 * title element, and each member's address comes from UserGroupHandle. setSmtp must be called
 * before sending, since host and port come from that field; setLanguage gives each mail's
 * Content-Language.
 */
package com.calralia.tools;

import com.calralia.groupware.ldap.UserGroupHandle;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Mails an object's members over SMTP.
 */
public class MailHandle {

	protected String smtp;
	protected String language;

	/**
	 * The SMTP server as host or host:port.
	 */
	public void setSmtp(String smtp) {
		this.smtp = smtp;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * Fills the HTML template with the object's columns (**column** stands for the column's value;
	 * the title element is the subject) and mails it to every member with a mail address.
	 */
	public void sendPrefilledMail(UserGroupHandle handle, Connection con, File template, String table, String id, String membertable, String from) throws Exception {
		// The whole template is read as UTF-8; a missing file throws before the database is
		// queried.
		String text = new String(Files.readAllBytes(template.toPath()), "UTF-8");
		PreparedStatement ps = con.prepareStatement(new StringBuffer("SELECT * FROM ").append(table).append(" WHERE intfield01 = ?").toString());
		ps.setLong(1, Long.parseLong(id));
		ResultSet rs = ps.executeQuery();
		ResultSetMetaData md = rs.getMetaData();
		// When no row has the id, the placeholders stay in the text and the mail is still sent.
		if (rs.next()) {
			for (int a = 1; a <= md.getColumnCount(); a++) {
				// Placeholders use the column label, and a NULL column becomes the empty string.
				// Example: a column field01 holding Old turns **field01** into Old.
				text = text.replace(new StringBuffer("**").append(md.getColumnLabel(a)).append("**").toString(), rs.getString(a) == null ? "" : rs.getString(a));
			}
		}
		ps.close();
		Matcher title = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text);
		// The subject is the first title element, matched case-insensitively and across line
		// breaks, then trimmed; with no title element it is empty. The match runs after the
		// replacement, so placeholders inside the title are filled as well.
		String subject = title.find() ? title.group(1).trim() : "";

		Properties p = new Properties();
		p.put("mail.smtp.host", smtp.split(":")[0]);
		// Example: "smtp:2525" gives host smtp and port 2525, while "smtp" alone gives port 25.
		p.put("mail.smtp.port", smtp.indexOf(':') > 0 ? smtp.split(":")[1] : "25");
		Session session = Session.getInstance(p);

		ps = con.prepareStatement(new StringBuffer("SELECT member_uid FROM ").append(membertable).append(" WHERE object_id = ?").toString());
		ps.setLong(1, Long.parseLong(id));
		rs = ps.executeQuery();
		while (rs.next()) {
			String to = handle.getEmail(rs.getString(1));
			// Members with an empty address get no mail. An exception from Transport.send ends the
			// loop, so later members are not mailed and the exception reaches the caller.
			if (to.length() > 0) {
				MimeMessage m = new MimeMessage(session);
				m.setFrom(new InternetAddress(from));
				m.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
				m.setSubject(subject, "UTF-8");
				m.setContentLanguage(new String[] {language});
				m.setContent(text, "text/html; charset=UTF-8");
				Transport.send(m);
			}
		}
		ps.close();
	}
}
