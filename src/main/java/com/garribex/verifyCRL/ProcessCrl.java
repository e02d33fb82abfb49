package com.garribex.verifyCRL;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Lectura y validación de una lista de certificados revocados (CRL)
 */
public class ProcessCrl {

	/**
	 * Contenido de la CRL tal como se recibió (DER o PEM)
	 */
	private byte[] contentCrl;
	/**
	 * Tolerancia en minutos para el periodo de validez de la CRL
	 */
	private int timewindow;

	public ProcessCrl(DataInputStream in, int timewindow) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int leidos;
		while ((leidos = in.read(buffer)) != -1) {
			baos.write(buffer, 0, leidos);
		}
		this.contentCrl = baos.toByteArray();
		this.timewindow = timewindow;
	}

	public byte[] getContentCrl() {
		return contentCrl;
	}

	/**
	 * Valida que la CRL esté firmada por la CA raíz o por la subordinada y que
	 * esté vigente
	 *
	 * @param caRoot
	 *            ruta del certificado de la CA raíz
	 * @param caSubordinada
	 *            ruta del certificado de la CA subordinada
	 * @throws ProcessCrlException
	 */
	public void validateCrl(String caRoot, String caSubordinada)
			throws ProcessCrlException {
		CertificateFactory cf;
		X509CRL crl;
		try {
			cf = CertificateFactory.getInstance("X.509");
			crl = (X509CRL) cf.generateCRL(new ByteArrayInputStream(contentCrl));
		} catch (Exception e) {
			throw new ProcessCrlException(
					"No se pudo leer la lista de certificados revocados "
							+ e.getMessage(), "E100");
		}

		X509Certificate raiz = leerCertificado(cf, caRoot);
		X509Certificate subordinada = leerCertificado(cf, caSubordinada);

		// La CRL debe estar firmada por alguna de las dos autoridades
		if (!firmadaPor(crl, raiz) && !firmadaPor(crl, subordinada)) {
			throw new ProcessCrlException(
					"La lista de certificados revocados no fue firmada por la CA Raiz ni por la CA Subordinada",
					"E300");
		}

		// Periodo de validez con la tolerancia de timewindow minutos
		long ahora = new Date().getTime();
		long tolerancia = timewindow * 60000L;
		if (crl.getThisUpdate().getTime() > ahora + tolerancia
				|| (crl.getNextUpdate() != null && crl.getNextUpdate().getTime() < ahora - tolerancia)) {
			throw new ProcessCrlException(
					"La lista de certificados revocados está fuera de su periodo de validez "
							+ crl.getThisUpdate() + " - " + crl.getNextUpdate(), "E400");
		}
	}

	private static X509Certificate leerCertificado(CertificateFactory cf,
			String archivo) throws ProcessCrlException {
		try {
			FileInputStream fis = new FileInputStream(archivo);
			try {
				return (X509Certificate) cf.generateCertificate(fis);
			} finally {
				fis.close();
			}
		} catch (Exception e) {
			throw new ProcessCrlException("No se pudo leer el certificado "
					+ archivo + " " + e.getMessage(), "E200");
		}
	}

	private static boolean firmadaPor(X509CRL crl, X509Certificate ca) {
		try {
			crl.verify(ca.getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
