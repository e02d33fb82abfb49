/*
 * Runs the updater end to end. Each test writes a properties file under target/, calls
 * ActualizadorCRL.main with it, and checks the CRL files written, the log files created or the
 * alert mails received. setUp starts a local HTTP server that serves stubs/ca and a GreenMail SMTP
 * server on port 3025 with one account, and tearDown stops both, so each test gets fresh servers
 * and an empty mailbox. GreenMail is reached only by reflection through invocar, and alertas reads
 * the mail back that way. ProcessCrl and Util are also called directly to check error codes and
 * the weekday rule.
 */
package co.com.garribex.test;

import co.com.garribex.ActualizadorCRL.ActualizadorCRL;
import co.com.garribex.ActualizadorCRL.Util;

import com.garribex.verifyCRL.ProcessCrl;
import com.garribex.verifyCRL.ProcessCrlException;
import com.icegreen.greenmail.util.GreenMail;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Locale;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import junit.framework.TestCase;

import org.slf4j.LoggerFactory;

/**
 * Pruebas a través del código del programa: ActualizadorCRL.main() contra una CA
 * servida por HTTP en 127.0.0.1 y un servidor SMTP GreenMail con autenticación,
 * con los datos de test/BIEN_mail.properties.
 * GreenMail se carga en un class loader propio: lee cada correo recibido con
 * Session.getDefaultInstance() sin autenticador, lo que JavaMail le niega cuando
 * la sesión por defecto del programa ya tiene su MailAuthenticator.
 */
public class ActualizadorCRLProgramaTest extends TestCase {

	/**
	 * Serves as the file root of the HTTP server and as the path prefix for the certificates
	 * written into each configuration.
	 */
	private static final String CA = "stubs/ca/";
	/**
	 * This is the header value the proxy stub accepts: Base64 of user and password joined by a
	 * colon, matching proxyUser and proxyPassword in the proxy test.
	 */
	private static final String LOGIN_PROXY = "Basic "
			+ Base64.getEncoder().encodeToString("usuario:secreto".getBytes());

	private HttpServer servidorCA;
	/**
	 * Typed as Object because the GreenMail class from the isolated loader is not the one this
	 * class imports, so a cast to GreenMail would throw ClassCastException.
	 */
	private Object greenMail;

	protected void setUp() throws Exception {
		// Igual que main(), para que configurationEmail() lea "true" como verdadero
		System.setProperty("true", "true");
		// Sirve los archivos de stubs/ca por su nombre; cualquier otra ruta responde 404
		servidorCA = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Binding to port 0 lets the system pick a free port, which url() reads back.
		servidorCA.createContext("/", ex -> {
			// The request path is appended to stubs/ca/, so /CARaiz.crl maps to the stub file and
			// any unknown name gets a 404.
			File archivo = new File(CA + ex.getRequestURI().getPath());
			responder(ex, archivo.isFile() ? leer(archivo.getPath()) : null);
		});
		servidorCA.start();
		// The parent is the system loader's parent, so GreenMail, JavaMail, activation and SLF4J
		// are loaded again from their jar locations instead of sharing the program's JavaMail
		// classes.
		ClassLoader aislado = new URLClassLoader(new URL[] { jar(GreenMail.class), jar(Session.class),
				jar(DataHandler.class), jar(LoggerFactory.class) }, ClassLoader.getSystemClassLoader().getParent());
		Class<?> setup = aislado.loadClass("com.icegreen.greenmail.util.ServerSetup");
		greenMail = aislado.loadClass(GreenMail.class.getName()).getConstructor(setup).newInstance(
				setup.getConstructor(int.class, String.class, String.class).newInstance(3025, "127.0.0.1", "smtp"));
		invocar(greenMail, "start");
		// The arguments are address, login and password, and SMTP authentication from the program
		// must match this account.
		invocar(greenMail, "setUser", "alertas@garribex.com.co", "actualizador", "clave");
	}

	protected void tearDown() throws Exception {
		servidorCA.stop(0);
		invocar(greenMail, "stop");
	}

	public void testActualizacionConFuenteAlterna() throws Exception {
		File destino1 = new File("target/ACT_CARaiz.crl");
		File destino2 = new File("target/ACT_CASubordinada.crl");
		// The old content in the first target shows it gets overwritten, and deleting the second
		// shows it gets created.
		Files.write(destino1.toPath(), "CRL anterior".getBytes());
		destino2.delete();

		// The first source points to a missing path, which returns 404, so the expected bytes can
		// only come from source_1_alt_1.
		ActualizadorCRL.main(new String[] { configuracion("actualizacion",
				"Downloader.source_1", url("no-existe/CARaiz.crl"),
				"Downloader.source_1_alt_1", url("CARaiz.crl"),
				"Downloader.target_1", destino1.getPath(),
				"Downloader.source_2", url("CASubordinada.crl"),
				"Downloader.target_2", destino2.getPath()) });

		assertTrue(Arrays.equals(leer(CA + "CARaiz.crl"), leer(destino1.getPath())));
		assertTrue(Arrays.equals(leer(CA + "CASubordinada.crl"), leer(destino2.getPath())));
		// With a count of zero the wait needs no mail, and the length check then shows that no
		// alert was sent.
		assertEquals(0, alertas(0).length);
	}

	public void testRechazoYAlerta() throws Exception {
		File destino1 = new File("target/RECH_CAOtra.crl");
		File destino2 = new File("target/RECH_CARaizVencida.crl");
		Files.write(destino1.toPath(), "CRL anterior".getBytes());
		Files.write(destino2.toPath(), "CRL anterior".getBytes());

		// Direct validation gives E300 and E400 for these two CRLs, yet the expected alerts carry
		// E600 for both, and both targets must keep their previous content.
		ActualizadorCRL.main(new String[] { configuracion("rechazo",
				"Downloader.source_1", url("CAOtra.crl"),
				"Downloader.target_1", destino1.getPath(),
				"Downloader.source_2", url("CARaizVencida.crl"),
				"Downloader.target_2", destino2.getPath()) });

		assertEquals("CRL anterior", new String(leer(destino1.getPath())));
		assertEquals("CRL anterior", new String(leer(destino2.getPath())));
		String[] alertas = alertas(2);
		assertEquals(2, alertas.length);
		assertAlerta(alertas[0], "E600", "CAOtra.crl");
		assertAlerta(alertas[1], "E600", "CARaizVencida.crl");
	}

	/**
	 * The test has no assertion, so it passes as long as main returns without throwing for a
	 * missing configuration file.
	 */
	public void testConfiguracionInexistenteTerminaNormalmente() {
		ActualizadorCRL.main(new String[] { "target/no-existe.properties" });
	}

	public void testDescargaPorProxyConAutenticacion() throws Exception {
		// This is a one-element array so the handler lambda can record the last
		// Proxy-Authorization header it saw.
		final String[] vista = new String[1];
		// Proxy que pide autenticación Basic y luego trae la URI absoluta que se le pide
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", ex -> {
			vista[0] = ex.getRequestHeaders().getFirst("Proxy-Authorization");
			// A request without the expected credentials gets a 407 with a Basic challenge, and
			// the client must retry with the header to get the file.
			if (!LOGIN_PROXY.equals(vista[0])) {
				ex.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
				ex.sendResponseHeaders(407, -1);
				ex.close();
				return;
			}
			// Through a proxy the request line carries an absolute URI, so toURL works, and
			// NO_PROXY makes the stub fetch the file directly from the CA server.
			responder(ex, leer(ex.getRequestURI().toURL().openConnection(Proxy.NO_PROXY).getInputStream()));
		});
		proxy.start();
		File destino = new File("target/PROXY_CARaiz.crl");
		destino.delete();
		try {
			ActualizadorCRL.main(new String[] { configuracion("proxy",
					"Downloader.useProxy", "true",
					"Downloader.proxy", "127.0.0.1",
					"Downloader.port", String.valueOf(proxy.getAddress().getPort()),
					"Downloader.proxyAuthenticationRequiredFlag", "true",
					"Downloader.proxyUser", "usuario",
					"Downloader.proxyPassword", "secreto",
					"Downloader.source_1", url("CARaiz.crl"),
					"Downloader.target_1", destino.getPath()) });
		} finally {
			proxy.stop(0);
		}
		assertTrue(Arrays.equals(leer(CA + "CARaiz.crl"), leer(destino.getPath())));
		// The successful response only happens with this header, and vista keeps the one from the
		// last request.
		assertEquals(LOGIN_PROXY, vista[0]);
	}

	public void testNombresDeLog() throws Exception {
		Calendar hoy = Calendar.getInstance();
		Calendar inicio = (Calendar) hoy.clone();
		// Lunes de esta semana y el lunes siguiente
		inicio.add(Calendar.DAY_OF_MONTH, -((hoy.get(Calendar.DAY_OF_WEEK) + 5) % 7));
		Calendar fin = (Calendar) inicio.clone();
		fin.add(Calendar.DAY_OF_MONTH, 7);
		// The Spanish month name comes out in lower case, for example enero-2026, and the last
		// case capitalizes it to Enero-2026.
		String mes = new SimpleDateFormat("MMMM-yyyy", new Locale("es")).format(hoy.getTime());
		// Case 0 sets logMensual to false and expects Total_log.txt, while every other case sets
		// one flag to true.
		String[][] casos = { { "Downloader.logMensual", "Total" },
				{ "Downloader.logDiario", fecha(hoy) },
				{ "Downloader.logSemanal", "[" + fecha(inicio) + "][" + fecha(fin) + "]" },
				{ "Downloader.logMensual", mes.substring(0, 1).toUpperCase() + mes.substring(1) } };
		for (int i = 0; i < casos.length; i++) {
			// Names built with fecha have no zero padding, for example 2026-1-5_log.txt.
			File log = new File("target/logs/" + casos[i][1] + "_log.txt");
			log.delete();
			ActualizadorCRL.main(new String[] { configuracion("log" + i,
					casos[i][0], i == 0 ? "false" : "true") });
			assertTrue(log.getPath(), log.exists());
		}
	}

	public void testValidacionCrl() throws Exception {
		assertEquals(null, validar(leer(CA + "CARaiz.crl"), CA + "CARaiz.pem"));
		// This passes with the root as caRoot because validar always passes CASubordinada.pem as
		// the second CA.
		assertEquals(null, validar(leer(CA + "CASubordinada.crl"), CA + "CARaiz.pem"));
		assertEquals("E100", validar("no es una CRL".getBytes(), CA + "CARaiz.pem"));
		// The CRL is parsed before any certificate is read, so a valid CRL is needed here to reach
		// the E200 path.
		assertEquals("E200", validar(leer(CA + "CARaiz.crl"), CA + "no-existe.pem"));
		assertEquals("E300", validar(leer(CA + "CAOtra.crl"), CA + "CARaiz.pem"));
		// validar uses timewindow 10, which is a 600000 ms tolerance on each side of the validity
		// period.
		assertEquals("E400", validar(leer(CA + "CARaizVencida.crl"), CA + "CARaiz.pem"));
	}

	public void testDiaSemanaLunesEsCero() {
		assertEquals(0, Util.getDayWeek(5, 1, 2026));
		assertEquals(0, Util.getDayWeek(1, 1, 2024));
	}

	/**
	 * Calls configurationEmail and sendMail directly, without main, and relies on the "true"
	 * system property set in setUp.
	 */
	public void testConfiguracionEmailYEnvio() throws Exception {
		ActualizadorCRL.configurationEmail("test/BIEN_mail.properties");
		ActualizadorCRL.sendMail(new ProcessCrlException("prueba", "E500"), "CAPrueba");
		assertAlerta(alertas(1)[0], "E500", "CAPrueba");
	}

	private static String validar(byte[] crl, String caRoot) throws IOException {
		try {
			new ProcessCrl(new DataInputStream(new ByteArrayInputStream(crl)), 10)
					.validateCrl(caRoot, CA + "CASubordinada.pem");
			return null;
		} catch (ProcessCrlException e) {
			return e.getCodError();
		}
	}

	/**
	 * Espera los correos recibidos por GreenMail y devuelve el cuerpo de cada uno
	 */
	private String[] alertas(int cantidad) throws Exception {
		// Waits up to 5000 ms for the given count and fails if fewer mails arrive.
		assertTrue((Boolean) invocar(greenMail, "waitForIncomingEmail", 5000L, cantidad));
		Object[] recibidos = (Object[]) invocar(greenMail, "getReceivedMessages");
		// GreenMailUtil must come from the same loader as greenMail to accept its message objects.
		Class<?> util = greenMail.getClass().getClassLoader().loadClass("com.icegreen.greenmail.util.GreenMailUtil");
		String[] cuerpos = new String[recibidos.length];
		for (int i = 0; i < recibidos.length; i++) {
			String correo = (String) invocar(util, "getWholeMessage", recibidos[i]);
			// The raw text is parsed again with this loader's JavaMail using a new Session from
			// getInstance, which leaves the program's default session untouched.
			cuerpos[i] = new MimeMessage(Session.getInstance(new Properties()),
					new ByteArrayInputStream(correo.getBytes())).getContent().toString();
		}
		return cuerpos;
	}

	private static Object invocar(Object objeto, String metodo, Object... args) throws Exception {
		// A Class argument means a static call, so the receiver passed to invoke is null.
		Class<?> clase = objeto instanceof Class ? (Class<?>) objeto : objeto.getClass();
		for (Method m : clase.getMethods()) {
			// Methods are matched by name and argument count only, and the first one in
			// getMethods() order is called.
			if (m.getName().equals(metodo) && m.getParameterTypes().length == args.length) {
				return m.invoke(objeto instanceof Class ? null : objeto, args);
			}
		}
		throw new NoSuchMethodException(metodo);
	}

	private static URL jar(Class<?> clase) {
		return clase.getProtectionDomain().getCodeSource().getLocation();
	}

	private static void assertAlerta(String cuerpo, String codigo, String ca) {
		assertTrue(cuerpo, cuerpo.contains("Error : " + codigo));
		assertTrue(cuerpo, cuerpo.contains("Autoridad Certificadora: " + ca));
	}

	/**
	 * Escribe en target/ una configuración con los datos de correo de
	 * test/BIEN_mail.properties, los certificados de stubs/ca y las claves dadas
	 */
	private String configuracion(String nombre, String... claves) throws IOException {
		Properties config = new Properties();
		FileInputStream fis = new FileInputStream("test/BIEN_mail.properties");
		config.load(fis);
		fis.close();
		// These keys override any of the same name loaded from BIEN_mail.properties, and the
		// claves pairs override them in turn.
		config.setProperty("Downloader.CARoot", CA + "CARaiz.pem");
		config.setProperty("Downloader.CASubordinate", CA + "CASubordinada.pem");
		config.setProperty("Downloader.baseLog", "target/logs/");
		config.setProperty("Downloader.timewindow", "10");
		// claves alternates key and value, so an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < claves.length; i += 2) {
			config.setProperty(claves[i], claves[i + 1]);
		}
		File archivo = new File("target/" + nombre + ".properties");
		FileOutputStream fos = new FileOutputStream(archivo);
		config.store(fos, null);
		fos.close();
		return archivo.getPath();
	}

	private String url(String ruta) {
		return "http://127.0.0.1:" + servidorCA.getAddress().getPort() + "/" + ruta;
	}

	private static String fecha(Calendar c) {
		// Calendar months start at 0, which is why one is added.
		return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
	}

	private static byte[] leer(String archivo) throws IOException {
		return Files.readAllBytes(new File(archivo).toPath());
	}

	private static byte[] leer(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int leidos;
		while ((leidos = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, leidos);
		}
		in.close();
		return bytes.toByteArray();
	}

	private static void responder(HttpExchange ex, byte[] cuerpo) throws IOException {
		if (cuerpo == null) {
			// A length of -1 sends the status with no body.
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.sendResponseHeaders(200, cuerpo.length);
			ex.getResponseBody().write(cuerpo);
		}
		ex.close();
	}
}
