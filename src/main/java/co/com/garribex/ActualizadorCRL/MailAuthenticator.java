package co.com.garribex.ActualizadorCRL;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Entrega el usuario y la clave del servidor de correo electrónico
 */
public class MailAuthenticator extends Authenticator {

	private String user;
	private String password;

	public MailAuthenticator(String user, String password) {
		this.user = user;
		this.password = password;
	}

	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(user, password);
	}
}
