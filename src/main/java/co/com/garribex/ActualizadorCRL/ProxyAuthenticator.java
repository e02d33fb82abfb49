package co.com.garribex.ActualizadorCRL;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Entrega el usuario y la clave del proxy cuando éste pide autenticación
 */
public class ProxyAuthenticator extends Authenticator {

	private String user;
	private String password;

	public ProxyAuthenticator(String user, String password) {
		this.user = user;
		this.password = password;
	}

	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(user, password.toCharArray());
	}
}
