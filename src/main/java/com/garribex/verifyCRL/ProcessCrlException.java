package com.garribex.verifyCRL;

/**
 * Excepción del proceso de descarga y validación de la CRL, con su código de error
 */
public class ProcessCrlException extends Exception {

	/**
	 * Código de error que se envía en la alerta
	 */
	private String codError;

	public ProcessCrlException(String message, String codError) {
		super(message);
		this.codError = codError;
	}

	public String getCodError() {
		return codError;
	}
}
