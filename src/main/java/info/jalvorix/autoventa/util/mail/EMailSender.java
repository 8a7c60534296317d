package info.jalvorix.autoventa.util.mail;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Envía correos por SMTP con la cuenta indicada.
 * <p>
 * The server comes from system properties, so a run can point it at a local SMTP server:
 * {@code autoventa.smtp.host}, {@code autoventa.smtp.port}, {@code autoventa.smtp.ssl} (SMTP over
 * SSL, "smtps") and {@code autoventa.smtp.auth} (log in with the account). On a phone the defaults
 * apply.
 */
public class EMailSender {
	public static final String PROPIEDAD_HOST = "autoventa.smtp.host";
	public static final String PROPIEDAD_PORT = "autoventa.smtp.port";
	public static final String PROPIEDAD_SSL = "autoventa.smtp.ssl";
	public static final String PROPIEDAD_AUTH = "autoventa.smtp.auth";

	private static final String HOST_DEFECTO = "smtp.correo.example";
	private static final String PORT_DEFECTO = "465";
	private static final String TIMEOUT = "30000";
	private static final String CHARSET = "UTF-8";

	private String user;
	private String password;

	public EMailSender(String user, String password) {
		this.user = user;
		this.password = password;
	}

	/**
	 * @param sender     remitente, e.g. "Nombre&lt;cuenta@dominio&gt;"
	 * @param recipients destinatarios separados por comas
	 */
	public synchronized void sendMail(String subject, String body, String sender, String recipients) throws Exception {
		String host = System.getProperty(PROPIEDAD_HOST, HOST_DEFECTO);
		int port = Integer.parseInt(System.getProperty(PROPIEDAD_PORT, PORT_DEFECTO));
		boolean ssl = Boolean.parseBoolean(System.getProperty(PROPIEDAD_SSL, "true"));
		boolean auth = Boolean.parseBoolean(System.getProperty(PROPIEDAD_AUTH, "true"));
		String protocolo = ssl ? "smtps" : "smtp";

		Properties props = new Properties();
		props.setProperty("mail.transport.protocol", protocolo);
		props.setProperty("mail." + protocolo + ".host", host);
		props.setProperty("mail." + protocolo + ".port", String.valueOf(port));
		props.setProperty("mail." + protocolo + ".auth", String.valueOf(auth));
		props.setProperty("mail." + protocolo + ".connectiontimeout", TIMEOUT);
		props.setProperty("mail." + protocolo + ".timeout", TIMEOUT);
		Session session = Session.getInstance(props);

		InternetAddress[] destinatarios = InternetAddress.parse(recipients == null ? "" : recipients);
		if (destinatarios.length == 0)
			throw new SendFailedException("No recipient addresses");

		MimeMessage message = new MimeMessage(session);
		message.setFrom(remitente(sender));
		message.setRecipients(Message.RecipientType.TO, destinatarios);
		message.setSubject(subject, CHARSET);
		message.setText(body, CHARSET);
		message.setSentDate(new Date());

		Transport transport = session.getTransport(protocolo);
		try {
			transport.connect(host, port, auth ? user : null, auth ? password : null);
			transport.sendMessage(message, destinatarios);
		} finally {
			transport.close();
		}
	}

	/**
	 * The sender's name may carry accents, so it is encoded in UTF-8. Without a sender the account
	 * itself is used.
	 */
	private InternetAddress remitente(String sender) throws Exception {
		InternetAddress[] direcciones = InternetAddress.parse(sender == null ? "" : sender, false);
		if (direcciones.length == 0)
			return new InternetAddress(user);
		InternetAddress direccion = direcciones[0];
		if (direccion.getPersonal() == null)
			return direccion;
		return new InternetAddress(direccion.getAddress(), direccion.getPersonal(), CHARSET);
	}
}
