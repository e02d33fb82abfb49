/*
 * Runs the CRL download cycle from property files and checks its effects on disk. Each test calls
 * setup, which reloads static settings through configuration and configurationEmail, configures
 * log4j, then calls createConnection and download at index 0 for each configured source list; both
 * methods move on to the next alternate URL by recursing with a higher index. All state lives in
 * static fields, so download reads the connection that the preceding createConnection stored, and
 * each test reads the target paths and log name left by its own setup call. setup catches the
 * exceptions raised while loading or downloading, so the tests judge the outcome by files on disk.
 */
package co.com.garribex.test;

import co.com.garribex.ActualizadorCRL.ActualizadorCRL;
import co.com.garribex.ActualizadorCRL.ProxyAuthenticator;
import co.com.garribex.ActualizadorCRL.Util;

import com.garribex.verifyCRL.ProcessCrl;
import com.garribex.verifyCRL.ProcessCrlException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class ActualizadorCRLTest extends TestCase {

	static private ResourceBundle config;
	/**
	 * Each element is a Vector of URL strings for one CRL: the main source first, then its
	 * alternates in order. It stays index-aligned with target.
	 */
	static private Vector source;
	/**
	 * Destination path for each source list, at the same index as that list in source.
	 */
	static private Vector target;
	static private boolean useProxy;
	static private String proxy;
	static private String port;
	/**
	 * Written by createConnection and read by download, so it always holds whichever URL was
	 * opened last; the two calls must alternate for each index.
	 */
	static private URLConnection urlConnect;
	static private boolean logDiario;
	static private boolean logSemanal;
	static private boolean logMensual;
	static private String baseLog;
	/**
	 * Log file stem chosen by configuration; setup's file appender and the log tests both build
	 * the path as baseLog + nombreLog + "_log.txt".
	 */
	static private String nombreLog;
	static private String caRoot;
	static private String caSubordinada;
	static private Logger logger;

	/**
	 * Mail settings filled by configurationEmail.
	 */
	static private String emailFrom;
	static private String emailTo;
	static private String emailServer;
	static private String emailUserServer;
	static private String emailPasswordServer;
	static private boolean emailFlag;
	static private Boolean emailAuthenticationRequiredFlag;
	static private String emailPort;
	static private boolean proxyAuthenticationRequiredFlag;
	static private String proxyUser;
	static private String proxyPassword;
	/**
	 * Passed to ProcessCrl with each downloaded stream; parsed with Integer.parseInt, so a missing
	 * or non-numeric value stops configuration.
	 */
	static private int timewindow;

	static private  Boolean useSSL = false;


	/**
	 * The vectors are replaced before configuration runs because configuration only appends to
	 * them; without this, a second test would repeat the previous test's sources.
	 */
	public void setup(String receptorProperties, String mailProperties) {
		source = new Vector();
		target = new Vector();
		// Seeded with one element so that currentSource[length - 1] is a valid index in the outer
		// catch, even when the failure comes before any source is read.
		String[] currentSource = {""};
		logger = Logger.getLogger(ActualizadorCRL.class);

		try {
			configuration(receptorProperties);	 
			configurationEmail(mailProperties);
			Properties prop =  new Properties();
			// Logger co.com sends DEBUG and above to both appenders, but ap1's INFO threshold
			// keeps debug lines out of the file; the file name needs nombreLog, so this must
			// follow configuration.
			prop.setProperty("log4j.logger.co.com","DEBUG,ap1,ap2");
			prop.setProperty("log4j.appender.ap1","org.apache.log4j.DailyRollingFileAppender");
			prop.setProperty("log4j.appender.ap1.DatePattern","'.'yyyy-MM-dd");
			prop.setProperty("log4j.appender.ap1.File",baseLog + nombreLog + "_log.txt");
			prop.setProperty("log4j.appender.ap1.threshold","INFO");
			prop.setProperty("log4j.appender.ap2","org.apache.log4j.ConsoleAppender");
			prop.setProperty("log4j.appender.ap1.layout","org.apache.log4j.PatternLayout");
			prop.setProperty("log4j.appender.ap1.layout.ConversionPattern","%d{dd-MM-yyyy/HH:mm:ss} [%t] %-5p - %m%n");
			prop.setProperty("log4j.appender.ap2.layout","org.apache.log4j.PatternLayout");
			prop.setProperty("log4j.appender.ap2.layout.ConversionPattern","%d{dd-MM-yyyy/HH:mm:ss} [%t] %-5p - %m%n");

			PropertyConfigurator.configure(prop);
			logger.info("------------------------------------------------------------");
			logger.info("Inicio de descarga de CRL");
			logger.info("Descargar de " + source.size() + " fuentes" );
			for (int i = 0; i < source.size(); i++) {
				try {
					currentSource = source.get(i).toString().split("/");

					// Always starts from the main URL (index 0). Alternatives are reached through
					// the fallbacks inside createConnection and download.
					createConnection( (Vector) source.get(i), 0);

					logger.info("Intentar descarga desde fuente " + source.get(i).toString());


					download( (String) target.get(i), (Vector) source.get(i), 0);

					logger.info("Descarga de CRL de " + source.get(i).toString());

				} 
				catch (ProcessCrlException ioe) {
					logger.info("No se puedo descargar de " + source.get(i).toString());
					logger.info(ioe.toString());
					ActualizadorCRL.sendMail(ioe, currentSource[currentSource.length - 1].replace(']', ' '));
				}
			}
		}
		catch (Exception e) {
			ProcessCrlException io = new ProcessCrlException("Error en la lectura del archivo de propiedades " +	e.getMessage(), "E000");
			ActualizadorCRL.sendMail(io, currentSource[currentSource.length - 1].replace(']', ' '));
			logger.info(io.toString());
		}
		logger.info("Finalizacion de descarga ");
	}


	/**
	 * Needs a configuration with at least two targets, or target.get(1) throws. Both files are
	 * deleted afterwards, so each run must download them again.
	 */
	public void testDescargaExitosaACRaiz() {
		
		this.setup( "test/BIEN_configuracion.properties", "test/BIEN_mail.properties");
		
		//descarga exitosa de las CRLs de la Raiz
		File destination = new File(target.get(0).toString());
		File destination1 = new File(target.get(1).toString());

		assertTrue("Debe existir",destination.exists());
		assertTrue("Debe existir",destination1.exists());
		
		// limpieza de los archivos producidos por la prueba
		destination.delete();
		destination1.delete();
		assertFalse("El archivo fue borrado",destination.exists());
		assertFalse("El archivo fue borrado",destination1.exists());
	}
	
	/**
	 * Same configuration and checks as testDescargaExitosaACRaiz; which CA each target belongs to
	 * is set by the properties file.
	 */
	public void testDescargaExitosaACSubordinada() {
		
		this.setup( "test/BIEN_configuracion.properties", "test/BIEN_mail.properties");
		
		//descarga exitosa de las CRLs de la subordinada
		File destination = new File(target.get(0).toString());
		File destination1 = new File(target.get(1).toString()); 

		assertTrue("Debe existir",destination.exists());
		assertTrue("Debe existir",destination1.exists());
		
		// limpieza de los archivos producidos por la prueba
		destination.delete();
		destination1.delete();
		assertFalse("El archivo fue borrado",destination.exists());
		assertFalse("El archivo fue borrado",destination1.exists());
	}
	
	/**
	 * The file is deleted before setup, so its presence afterwards can only come from this run's
	 * download through an alternate URL.
	 */
	public void testDescargaDesdeFuenteAlterna() {
		
		//la fuente principal no existe, la CRL se descarga de la alterna
		File destination = new File("target/BIEN_alterna.crl");
		destination.delete();
		this.setup( "test/BIEN_configuracion.properties", "test/BIEN_mail.properties");
		assertTrue("Debe existir",destination.exists());
	}
	
	/**
	 * FileInputStream throws for the missing file; setup turns that into an E000 mail and returns,
	 * so the test passes when nothing escapes setup.
	 */
	public void testConfiguracionInexistente() {
		
		//sin archivo de configuracion el proceso termina sin errores
		this.setup( "test/no-existe.properties", "test/BIEN_mail.properties");
	}
	
	/**
	 * Passes when no file was written for the second target, which requires every URL of that
	 * source to fail at connection, reading or validation.
	 */
	public void testDescargaFallidaACRaiz() {
		
		this.setup( "test/MAL_configuracion.properties", "test/MAL_mail.properties");
	
		//descarga fallida de las CRLs de la Raiz
		File fallo = new File(target.get(1).toString());
		
		assertTrue("No debe existir",!fallo.exists());
	}
	
	public void testDescargaFallidaACSubordinada() {
		
		this.setup( "test/MAL_configuracion.properties", "test/MAL_mail.properties");
		
		//descarga fallida de las CRLs de la subordinada
		File fallo = new File(target.get(0).toString()); //este archivo no debe existir
		
		assertTrue("No debe existir",!fallo.exists());
	}
	
	/**
	 * baseLog and nombreLog are the static values this setup just set, so the path matches the
	 * file opened by the ap1 appender.
	 */
	public void testGeracionLogDiario() {
		
		this.setup( "test/BIEN_LOG1configuracion.properties", "test/BIEN_mail.properties");
		
		//generacion de log diaria, se verifica por la existencia del archivo Log
		File log = new File(baseLog + nombreLog + "_log.txt");
		assertTrue("Debe existir",log.exists());
		
	}
	
	/**
	 * The stem depends on which period flag the properties file sets; the test checks only that
	 * the file exists.
	 */
	public void testGeneracionLogSemanal() {
		
		this.setup( "test/BIEN_LOG2configuracion.properties", "test/BIEN_mail.properties");
		
		//generacion de log semanal, se verifica por la existencia del archivo Log
		File log = new File(baseLog + nombreLog + "_log.txt");
		assertTrue("Debe existir",log.exists());
		
	}
	
	public void testGeneracionLogMensual() {
		
		this.setup( "test/BIEN_LOG3configuracion.properties", "test/BIEN_mail.properties");
		
		//generacion de log mensual, se verifica por la existencia del archivo Log
		File log = new File(baseLog + nombreLog + "_log.txt");
		assertTrue("Debe existir",log.exists());
	}
	
	/**
	 * Relies on ProcessCrl.validateCrl rejecting the list; download then writes nothing for that
	 * target and ends in E600 once the alternates run out.
	 */
	public void testDescargaCRLDifierenteCA(){
	
		this.setup( "test/MAL_configuracion.properties", "test/MAL_mail.properties");
		
		//si la lista es bajada con diferentes autoridades no debe guardarse
		File destination = new File(target.get(0).toString()); 
		
		assertTrue("No debe existir",!destination.exists());
	}


	/**
	 * Loads proxy, log, validation and source settings into static fields. A missing file throws
	 * before any field changes, but a bad timewindow throws after the proxy and log fields are
	 * already replaced.
	 */
	public static void configuration(String receptorProperties) throws Exception {
		// Boolean.getBoolean treats its argument as a system property name, so a config value
		// "true" becomes Boolean.getBoolean("true"), which reads System.getProperty("true") and
		// gives true. Any other text, or a missing key, gives false.
		System.setProperty("true", "true");
		System.setProperty("false", "false");
		boolean readFlag = true;
		boolean readFlagSourceAlt = true;
		int counterFlag = 1;
		int counterFlagSourceAlt = 1;
		Properties config = new Properties();
		FileInputStream fis = new FileInputStream(receptorProperties);
		try {
			config.load(fis);
		} finally {
			fis.close();
		}

		useProxy = Boolean.getBoolean(config.getProperty("Downloader.useProxy"));
		proxy = config.getProperty("Downloader.proxy");
		port = config.getProperty("Downloader.port");

		logDiario = Boolean.getBoolean(config.getProperty("Downloader.logDiario"));
		logSemanal = Boolean.getBoolean(config.getProperty("Downloader.logSemanal"));
		logMensual = Boolean.getBoolean(config.getProperty("Downloader.logMensual"));
		baseLog = config.getProperty("Downloader.baseLog");
		
		proxyAuthenticationRequiredFlag = Boolean.getBoolean(config.getProperty("Downloader.proxyAuthenticationRequiredFlag"));
		proxyUser = config.getProperty("Downloader.proxyUser");
		proxyPassword = config.getProperty("Downloader.proxyPassword");
		
		timewindow=Integer.parseInt(config.getProperty("Downloader.timewindow"));	
	
		caRoot = config.getProperty("Downloader.CARoot");
		caSubordinada = config.getProperty("Downloader.CASubordinate");			


		// Default stem when no period flag is set. The blocks below run in order, so if several
		// flags are true, monthly wins over weekly and weekly over daily.
		nombreLog = "Total";
		Date fecha = new Date();
		Calendar calendario = Calendar.getInstance();
		calendario.setTime(fecha);
		if (logDiario) {
			// Calendar.MONTH is 0-based, hence the +1. Parts are not zero-padded, so day 9 of the
			// third month gives year + "-3-9".
			nombreLog = String.valueOf(calendario.get(Calendar.YEAR)) + "-"
					+ (calendario.get(Calendar.MONTH) + 1) + "-"
					+ calendario.get(Calendar.DAY_OF_MONTH);
		}
		if (logSemanal) {
			// The value from Util.getDayWeek is used as the number of days back to the week's
			// start; the end is always seven days after that start.
			int diaSemana = Util.getDayWeek(calendario.get(Calendar.DAY_OF_MONTH), (calendario.get(Calendar.MONTH) + 1), calendario.get(Calendar.YEAR));
			//obtener dia hace diaSemana
			Calendar calIni = Calendar.getInstance();
			calIni.setTime(fecha);
			calIni.add(Calendar.DAY_OF_MONTH, -diaSemana);
			//obtener dia en 7-diaSemana dias
			Calendar calFin = Calendar.getInstance();
			calFin.setTime(fecha);
			calFin.add(Calendar.DAY_OF_MONTH, 7 - diaSemana);
			nombreLog = "["
					+ calIni.get(Calendar.YEAR) + "-"
					+ (calIni.get(Calendar.MONTH) + 1) + "-"
					+ calIni.get(Calendar.DAY_OF_MONTH) + "]["
					+ calFin.get(Calendar.YEAR) + "-"
					+ (calFin.get(Calendar.MONTH) + 1) + "-"
					+ calFin.get(Calendar.DAY_OF_MONTH) + "]";
		}
		if (logMensual) {
			int mes = calendario.get(Calendar.MONTH);
			String[] meses = { "Enero", "Febrero", "Marzo", "Abril", "Mayo",
					"Junio", "Julio", "Agosto", "Septiembre", "Octubre",
					"Noviembre", "Diciembre" };
			// The 0-based Calendar.MONTH matches the array index: 0 gives "Enero" and 11 gives
			// "Diciembre".
			nombreLog = meses[mes] + "-" + calendario.get(Calendar.YEAR);
		}



		// Reads Downloader.source_1, source_2 and so on until the first missing number, each with
		// alternates source_N_alt_1, alt_2 and so on until the first gap. Example: source_1,
		// source_1_alt_1 and source_2 give source = [[s1, s1alt1], [s2]] and target = [target_1,
		// target_2]; a source_4 without a source_3 is never read.
		while (readFlag) {
			try {
				counterFlagSourceAlt = 1;
				readFlagSourceAlt = true;
				Vector sources = new Vector();
				String sourceDown = config.getProperty("Downloader.source_" + String.valueOf(counterFlag));
				if (sourceDown != null) {
					sources.add(sourceDown);
					while (readFlagSourceAlt) {
						try {
							String sourceAlt = config.getProperty("Downloader.source_" + String.valueOf(counterFlag) + "_alt_" + String.valueOf(counterFlagSourceAlt));
							if (sourceAlt != null) {
								sources.add(sourceAlt);
								counterFlagSourceAlt++;
							}
							else {
								readFlagSourceAlt = false;
							}
						}
						catch (MissingResourceException e) {
							readFlagSourceAlt = false;
						}
					}
					source.add(sources);
					// Added even when target_N is absent (as null), which keeps the index aligned
					// with source.
					target.add(config.getProperty("Downloader.target_" + String.valueOf(counterFlag)));
					counterFlag++;
				}
				else {
					readFlag = false;
				}
			}
			catch (MissingResourceException e) {
				readFlag = false;
			}
		}
	 
	}
	
		/**
		 * The same Boolean.getBoolean rule applies here, so these flags become true only for the
		 * exact text "true", and only after configuration has set the matching system property.
		 */
		public static void configurationEmail(String mailProperties) throws Exception {
			Properties config = new Properties();
			FileInputStream fis = new FileInputStream(mailProperties);
			try {
				config.load(fis);
			} finally {
				fis.close();
			}
	
			emailFrom = config.getProperty("Email.emailFrom");
			emailTo = config.getProperty("Email.emailTo");
			emailServer = config.getProperty("Email.emailServer");
			emailUserServer = config.getProperty("Email.emailUserServer");
			emailPasswordServer = config.getProperty("Email.emailPasswordServer");
			emailFlag = Boolean.getBoolean(config.getProperty("Email.emailFlag"));			
			emailAuthenticationRequiredFlag = Boolean.getBoolean(config.getProperty("Email.emailAuthenticationRequiredFlag"));
			emailPort = config.getProperty("Email.emailPort");
			useSSL = Boolean.getBoolean(config.getProperty("Email.emailEnableSSL"));
		
		}

	/**
	 * openConnection does not contact the server, so most network failures show up later, at
	 * getInputStream in download.
	 */
	public static void createConnection(Vector currentSource, int sourceIndex) throws ProcessCrlException{
		try {
			if (useProxy) {
				if(proxyAuthenticationRequiredFlag){
					// Authenticator.setDefault is JVM-wide, so these credentials serve every later
					// connection in the process that asks for authentication.
					Authenticator.setDefault(new ProxyAuthenticator(proxyUser, proxyPassword));
				}
				InetSocketAddress isa = new InetSocketAddress(proxy, Integer.parseInt(port));
				// This local shadows the static proxy field; isa was already built from the
				// field's host name.
				Proxy proxy = new Proxy(Proxy.Type.HTTP, isa);
				URL url = new URL( (String) currentSource.get(sourceIndex));
				urlConnect = url.openConnection(proxy);
			}
			else {
				URL url = new URL( (String) currentSource.get(sourceIndex));
				urlConnect = url.openConnection();
			}

		}
		catch (IOException e) {
			// An IOException such as MalformedURLException moves on to the next alternate. With
			// two URLs, a bad index 0 tries index 1, and a bad index 1 ends in E500.
			if (currentSource.size() <= sourceIndex + 1) {
				throw new ProcessCrlException("No se pudo establecer la conexi\u00f3n http " + e.getMessage(), "E500");
			}
			else {
				createConnection(currentSource, sourceIndex + 1);
			}
		}
	}

	/**
	 * Expects urlConnect to belong to currentSource[sourceIndex], which holds when
	 * createConnection was just called with the same index.
	 */
	public static void download(String currentTarget, Vector currentSource, int sourceIndex) throws IOException, ProcessCrlException {
		try {
			DataInputStream dis = new DataInputStream(urlConnect.getInputStream());
			try {
				// An exception from parsing or validation skips all file writes, so an existing
				// CRL is left in place.
				ProcessCrl pcrl = new ProcessCrl(dis,timewindow);
				pcrl.validateCrl(caRoot, caSubordinada);
				// creación temporal del nuevo archivo
				FileOutputStream fos = new FileOutputStream(currentTarget + ".temp");
				try {
					fos.write(pcrl.getContentCrl()); 
				}
				finally {
					fos.close(); // cierre de archivo
				}
				// traslado del archivo temporal al real
				File newCRL = new File(currentTarget + ".temp");
				File oldCRL = new File(currentTarget);
				// The old file is removed before the rename because File.renameTo may fail when
				// the destination already exists.
				if (oldCRL.exists()) {
					// si la lista antigua ya existe, se intenta borrar
					if (!oldCRL.delete()) {
						// si no se pudo borrar la lista antigua el proceso
						// arroja un error diciendo que esta siendo utilizado
						throw new ProcessCrlException("No se pudo borrar la antigua lista de certificados revocados. Otro proceso la estA utilizando.", "E800");
					}
					else {
						//si se pudo borrar el archivo anterior
						//se le cambia el nombre al temporal.
						if (!newCRL.renameTo(oldCRL)) {
							throw new ProcessCrlException("No se pudo reemplazar la antigua lista de certificados revocados.", "E800");
						}
					}
				}
				else {
					// cambio de nombre a la nueva CRL
					if (!newCRL.renameTo(oldCRL)) {
						throw new ProcessCrlException("No se pudo reemplazar la antigua lista de certificados revocados.", "E800");
					}
				}
			}
			finally {
				dis.close(); // cierre de stream con la URL
			}
		}
		catch (Exception e) {
			// Any failure in the block, including the E800 from above, moves on to the next
			// alternative; after the last one it reaches the caller as E600 with its message.
			if (currentSource.size() > sourceIndex + 1) {
				// Each alternate tried adds one level of recursion. An E500 from this
				// createConnection is thrown inside the catch, so it reaches the caller directly
				// instead of becoming E600.
				createConnection(currentSource, sourceIndex + 1);
				download(currentTarget, currentSource, sourceIndex + 1);
			}
			else {
				throw new ProcessCrlException("No se pudo encontrar la direcci\u00f3n URL o el archivo especificado " + e.getMessage(), "E600");
			}
		}
	}
	
	
}
