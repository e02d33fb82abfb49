package co.com.garribex.ActualizadorCRL;

import com.garribex.verifyCRL.ProcessCrl;
import com.garribex.verifyCRL.ProcessCrlException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * ActualizadorCRL.java Actualiza las listas de certificados revocados de una
 * lista de Autoridades de Certificación
 */
public class ActualizadorCRL {

	/**
	 * Archivo de configuración
	 */
	private static ResourceBundle config;
	/**
	 * Fuentes de descarga
	 */
	private static Vector source;
	/**
	 * Destinos de las CRLs
	 */
	private static Vector target;
	/**
	 * Indica si se debe utilizar un proxy para conectarse
	 */
	private static boolean useProxy;
	/**
	 * Dirección del proxy
	 */
	private static String proxy;
	/**
	 * Puerto del proxy
	 */
	private static String port;
	/**
	 * Conexion al url que se va a leer
	 */
	private static URLConnection urlConnect;
	/**
	 * Indica el tipo de log diario
	 */
	private static boolean logDiario;
	/**
	 * Indica el tipo de log semanal
	 */
	private static boolean logSemanal;
	/**
	 * Indica el tipo de log mensual
	 */
	private static boolean logMensual;
	/**
	 * Base del path del log
	 */
	private static String baseLog;
	/**
	 * Nombre del archivo de log
	 */
	private static String nombreLog;
	/**
	 * Nombre del certificado CA Raiz
	 */
	private static String caRoot;
	/**
	 * Nombre del certificado CA Suborinada
	 */
	private static String caSubordinada;
	/**
	 * Objeto de log que se va a inicializar
	 */
	private static Logger logger;
	/**
	 * Dirección de correo que se utilizará como emisor en el envió de la alerta
	 * al ocurrir alguna excepción.
	 */
	private static String emailFrom;
	/**
	 * Dirección de correo o lista de direcciones de correo electrónicas que
	 * recibirán la notificación al ocurrir la alerta
	 */
	private static String emailTo;
	/**
	 * Servidor de correo electrónico que se utilizará para el envío de la
	 * notificación
	 */
	private static String emailServer;
	/**
	 * Usuario del servidor de correo electrónico
	 */
	private static String emailUserServer;
	/**
	 * Clave del usuario del servidor de correo electrónico
	 */
	private static String emailPasswordServer;
	/**
	 * Indicador si el envió de correo se encuentra activo
	 */
	private static boolean emailFlag;
	/**
	 * Indicador de autenticiación para el acceso al servidor de correo electrónico
	 */
	private static Boolean emailAuthenticationRequiredFlag;
	/**
	 * Puerto TCP del servidor de correo electrónico. (En general -- puede cambiar
	 * -- es 25)
	 */
	private static String emailPort;
	
	/**
	 * Autenticación para el acceso al proxy
	 */
	private static boolean proxyAuthenticationRequiredFlag;
	
	//AUTENTICAÇÃO PARA ACESSO AO PROXY
	private static String proxyUser;
	private static String proxyPassword;
	private static int timewindow;
	
	/**
	 * Comunicación del servidor de correo electrónico debe hacerse por el uso de SSL.
	 */
	private static Boolean useSSL = false;

	/**
	 * Implementación del método main
	 *
	 * @param args
	 */

	public static void main(String[] args) {
		// Boolean.getBoolean lee propiedades del sistema; se registran "true" y
		// "false" para que los valores del archivo de configuración se interpreten
		System.setProperty("true", "true");
		// Boolean.getBoolean(name) is true only when a system property with that name equals
		// "true", so a config value of "true" works only because this property exists; any other
		// spelling, or a missing key, reads as false.
		System.setProperty("false", "false");
		
		// The properties file path is the only argument; running with no arguments throws
		// ArrayIndexOutOfBoundsException before any logging or mail is set up.
		String receptorProperties = args[0];
		System.out.println("Param1: " + receptorProperties);

		
		// Vectores que se llenará de los datos de las fuentes y los destinos de
		// las CRL
		source = new Vector();
		target = new Vector();
		// Nombre vacío hasta que se procese la primera fuente, para que una falla de
		// configuration() llegue al catch externo con un nombre de CA.
		String [] current = {""};
		logger = Logger.getLogger(ActualizadorCRL.class);
		try {
			//Lectura de datos de conexión y de los fuentes/destinos
			configuration(receptorProperties);

			Properties prop = new Properties();

			prop.setProperty("log4j.logger.co.com",
					"DEBUG,ap1,ap2");

			prop.setProperty("log4j.appender.ap1",
					"org.apache.log4j.DailyRollingFileAppender");

			prop.setProperty("log4j.appender.ap1.DatePattern", "'.'yyyy-MM-dd");

			// baseLog is used as a plain prefix, so it must end with a path separator; nombreLog
			// is "Total" when none of the daily, weekly or monthly flags is true.
			prop.setProperty("log4j.appender.ap1.File", baseLog + nombreLog
					+ "_log.txt");
			prop.setProperty("log4j.appender.ap1.threshold","INFO");



			prop.setProperty("log4j.appender.ap2",
					"org.apache.log4j.ConsoleAppender");


			prop
					.setProperty("log4j.appender.ap1.layout",
							"org.apache.log4j.PatternLayout");
			prop
					.setProperty(
							"log4j.appender.ap1.layout.ConversionPattern",
							"%d{dd-MM-yyyy/HH:mm:ss} [%t] %-5p - %m%n");

			prop.setProperty("log4j.appender.ap2.layout",
					"org.apache.log4j.PatternLayout");
			prop
					.setProperty(
							"log4j.appender.ap2.layout.ConversionPattern",
							"%d{dd-MM-yyyy/HH:mm:ss} [%t] %-5p - %m%n");




			PropertyConfigurator.configure(prop);

			logger.info("------------------------------------------------------------");
			logger.info("Inicio de descarga de CRL");

			logger.info("Descargar de " + source.size() + " fuentes");

			// Ciclo de descarga, validación y escritura de las CRLs.
			for (int i = 0; i < source.size(); i++) {
				try {
					
					current = (source.get(i).toString()).split("/");
					
					// Formación de la conexión
					createConnection((Vector) source.get(i), 0);
					// log
					logger.info("Intentar descarga desde fuente "
							+ (source.get(i)).toString());

					// Relies on source and target having the same index order; configuration()
					// always adds to both together.
					download((String) target.get(i), (Vector) source.get(i),
							   0);

					//Escribiendo en el log de información las CRL descargadas
					logger.info("Descarga de CRL de "+
							(source.get(i)).toString());
				} catch (ProcessCrlException ioe) {
					// En este punto se captura cualquier error que ocurra en el
					// proceso de descarga de la CRL.
					logger.info("No se puedo descargar de "
							+ (source.get(i)).toString());
					logger.info(ioe.toString());

					//Enviando correo electrónico
					sendMail(ioe,current[current.length-1].replace(']', ' '));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			//Objeto de tipo ProcessCrlException con el objetivo de enviar el mensaje
			//y formatear el correo.
			ProcessCrlException io = new ProcessCrlException(
					"Error en la lectura del archivo de propiedades "
							+ e.getMessage(), "E000");
			 sendMail(io,current[current.length -1].replace(']', ' '));
			//Escribiendo en el log de información los errores en el proceso de descarga
			// que están a nivel de configuración
			logger.info(io.toString());
		}
		//Escribiendo en el log de información la finalización de la descarga 
		logger.info("Finalizacion de descarga ");
	}

	/**
	 * Crear conexión
	 *
	 * @param currentSource
	 *            Objeto de tipo java.util.Vector
	 * @throws ProcessCrlException -
	 * 	Excepción realizada por el objetivo
	 */
	public static void createConnection(Vector currentSource, int sourceIndex)
			throws ProcessCrlException {
		try {

			if (useProxy){
				// Authenticator.setDefault is JVM-wide, so once set it also answers credential
				// requests for every later connection in the process.
				if(proxyAuthenticationRequiredFlag)
					Authenticator.setDefault (new ProxyAuthenticator(proxyUser, proxyPassword));
				// port must be a decimal integer string; a missing or non-numeric value throws
				// NumberFormatException, which is not an IOException and so skips the
				// alternate-URL retry.
				InetSocketAddress isa = new InetSocketAddress (proxy,Integer.parseInt(port));
				Proxy proxy = new Proxy (Proxy.Type.HTTP, isa);
				URL url = new URL((String) currentSource.get(sourceIndex));
				urlConnect = url.openConnection(proxy);
			}
			else {
				
				URL url = new URL((String) currentSource.get(sourceIndex));
				urlConnect = url.openConnection();

			}

		} catch (IOException e) {

			// Tries the alternates in order, recursing one index at a time; E500 is raised only
			// after the last URL fails to open. openConnection rarely touches the network, so most
			// failures surface later in download().
			if (currentSource.size() > (sourceIndex + 1)) {
				createConnection(currentSource, sourceIndex + 1);
			} else {

				// Mensaje de error en el caso de que no se pueda descargar el
				// archivo ni
				// alguna de las posibles variantes de direcciones donde se pueda
				// encontrar
				throw new ProcessCrlException(
						"No se pudo establecer la conexión http "
								+ e.getMessage(), "E500");
			}
		}

	}

	/**
	 * Descargar, validar y escribir archivo
	 *
	 * @param currentTarget
	 *            java.lang.String
	 * @param currentSource
	 *            java.util.Vector
	 * @throws IOException -
	 *             Excepción de entrada/salida.
	 * @throws ProcessCrlException -
	 *             Excepción realizada por el objetivo
	 */
	public static void download(String currentTarget, Vector currentSource,
			int sourceIndex) throws IOException, ProcessCrlException {
		try {
			DataInputStream dis = new DataInputStream(urlConnect
					.getInputStream());
			try {

				// The CRL is read and checked against the configured root and subordinate
				// certificates before anything is written, so an invalid CRL never replaces the
				// current file.
				ProcessCrl pcrl = new ProcessCrl(dis, timewindow);
				pcrl.validateCrl(caRoot,caSubordinada);

				// Writes to "<target>.temp" first so that the existing CRL stays in place until
				// the new one has been fully written.
				FileOutputStream fos = new FileOutputStream(currentTarget + ".temp");
				try {
					fos.write(pcrl.getContentCrl());
				} finally {
					fos.close();
				}

				File newCRL = new File(currentTarget + ".temp");
				File oldCRL = new File(currentTarget);

				if (oldCRL.exists()) {
					// If the old CRL cannot be deleted, E800 is thrown; the catch below then moves
					// on to the next alternate URL instead of reporting E800 directly.
					if (!oldCRL.delete()) {
						throw new ProcessCrlException(
								"No se pudo borrar la antigua lista de certificados revocados. Otro proceso la estA utilizando.",		                             		"E800");
					}else {
						//File.renameTo() renombra newCRL al nombre oldCRL; si falla se informa E800.
						if (!newCRL.renameTo(oldCRL))
							throw new ProcessCrlException("No se pudo reemplazar la antigua lista de certificados revocados.", "E800");
					}
				}else {
					//File.renameTo() renombra newCRL al nombre oldCRL; si falla se informa E800.
					if (!newCRL.renameTo(oldCRL))
						throw new ProcessCrlException("No se pudo reemplazar la antigua lista de certificados revocados.", "E800");
				}

			} finally {
				dis.close();
			}
		} catch (Exception e) {

			// Any failure here, including validation, write or delete errors, causes both a
			// reconnect and a download from the next alternate URL. Only the error from the last
			// alternate is kept in the E600 message.
			if (currentSource.size() > (sourceIndex + 1)) {
				createConnection(currentSource, sourceIndex +1 );
				download(currentTarget, currentSource, sourceIndex + 1);
			} else {
				// Mensaje en el caso de que no se encuentre el archivo en
				// ninguna de
				// las direcciones.
				throw new ProcessCrlException(
						"No se pudo encontrar la dirección URL o el archivo especificado "
						+ e.getMessage(), "E600");
			}

		}
	}

	/**
	 * Método para la lectura del archivo de propiedades que contiene la
	 * configuración del proceso
	 *
	 * @param receptorProperties
	 * @throws Exception . Genera
	 *             excepción
	 */

	public static void configuration(String receptorProperties) throws Exception {

		// Sources are numbered source_1, source_2, and so on, with alternates at source_N_alt_1
		// onward. Reading stops at the first missing number, so a gap hides every later entry.
		boolean readFlag = true;
		boolean readFlagSourceAlt = true;
		int counterFlag = 1;
		int counterFlagSourceAlt = 1;

		FileReader fr = new FileReader(receptorProperties);
		Properties config = new Properties();
		try {
			config.load(fr);
		} finally {
			fr.close();
		}

		//Datos del proxy
		useProxy = Boolean.getBoolean(config.getProperty("Downloader.useProxy"));
		proxy = config.getProperty("Downloader.proxy");

		port = config.getProperty("Downloader.port");

		// Asignación de los valores obtenidos en el archivo de configuración
		// a las variables correspondientes.
		logDiario = Boolean.getBoolean(config.getProperty("Downloader.logDiario"));
		logSemanal = Boolean.getBoolean(config.getProperty("Downloader.logSemanal"));
		logMensual = Boolean.getBoolean(config.getProperty("Downloader.logMensual"));
		baseLog = config.getProperty("Downloader.baseLog");

		//AUTENTICAÇÃO PARA ACESSO AO PROXY
		proxyAuthenticationRequiredFlag = Boolean.getBoolean(config.getProperty("Downloader.proxyAuthenticationRequiredFlag"));
		proxyUser = config.getProperty("Downloader.proxyUser");
		proxyPassword = config.getProperty("Downloader.proxyPassword");

		//TIEMPO DE VALIDADE DA CRL
		timewindow = Integer.parseInt(config.getProperty("Downloader.timewindow"));

		//Certificados CA-Raiz e Subordinadas
		caRoot = config.getProperty("Downloader.CARoot");
		caSubordinada = config.getProperty("Downloader.CASubordinate");


		emailFrom = config.getProperty("Email.emailFrom");
		emailTo = config.getProperty("Email.emailTo");
		emailServer = config.getProperty("Email.emailServer");
		emailUserServer = config.getProperty("Email.emailUserServer");
		emailPasswordServer = config.getProperty("Email.emailPasswordServer");
		emailFlag = Boolean.getBoolean(config.getProperty("Email.emailFlag"));
		emailAuthenticationRequiredFlag = Boolean.getBoolean(config.getProperty("Email.emailAuthenticationRequiredFlag"));
		emailPort = config.getProperty("Email.emailPort");

		useSSL = Boolean.getBoolean(config.getProperty("Email.emailEnableSSL"));

		// Variables que van a contener los valores correspondientes al
		// tiempo
		int diaSemana;

		Date fecha = new Date();
		Calendar calendario = Calendar.getInstance();
		calendario.setTime(fecha);

		// Sin indicador de periodo el archivo de log es Total_log.txt
		nombreLog = "Total";

		//Crear el nombre del archivo de log diario con el formato AAAA-MM-DD
		if (logDiario)
			nombreLog = calendario.get(Calendar.YEAR) + "-"
					+ (calendario.get(Calendar.MONTH) + 1) + "-"
					+ calendario.get(Calendar.DAY_OF_MONTH);

		//Crear el nombre del archivo de log semanal
		if (logSemanal) {
			// Returns 0 to 6 from an offset count. The week starts that many days back, and the
			// end is 7 days after that start, so it overlaps the next week's start by one day.
			diaSemana = Util.getDayWeek(calendario.get(Calendar.DAY_OF_MONTH),
					calendario.get(Calendar.MONTH) + 1, calendario
					.get(Calendar.YEAR));

			Calendar calIni = Calendar.getInstance();
			calIni.setTime(fecha);
			calIni.add(Calendar.DAY_OF_MONTH, -diaSemana);

			Calendar calFin = Calendar.getInstance();
			calFin.setTime(fecha);
			calFin.add(Calendar.DAY_OF_MONTH, 7 - diaSemana);

			nombreLog = "[" + calIni.get(Calendar.YEAR) + "-"
					+ (calIni.get(Calendar.MONTH) + 1) + "-"
					+ calIni.get(Calendar.DAY_OF_MONTH) + "]" + "["
					+ calFin.get(Calendar.YEAR) + "-"
					+ (calFin.get(Calendar.MONTH) + 1) + "-"
					+ calFin.get(Calendar.DAY_OF_MONTH) + "]";
		}

		//Crear el nombre del archivo de log mensual con el formato mes-AAAA
		//Por ej. Diciembre-2005
		if (logMensual) {
			int mes = calendario.get(Calendar.MONTH);
			String[] meses = { "Enero", "Febrero", "Marzo", "Abril", "Mayo",
					"Junio", "Julio", "Agosto", "Septiembre", "Octubre",
					"Noviembre", "Diciembre" };
			// Calendar.MONTH is 0-based (0 is January), which matches the array index directly.
			// When several flags are true, the last one checked (monthly) sets the name.
			nombreLog = meses[mes] + "-" + calendario.get(Calendar.YEAR);
		}

		//Lectura de las direcciones contenidas en el archivo de propiedades
		//para descargar la CRL.
		while (readFlag) {
			try {
				counterFlagSourceAlt = 1;
				readFlagSourceAlt = true;
				Vector sources = new Vector();
				String sourceDown = config.getProperty("Downloader.source_"
						+ String.valueOf(counterFlag));

				if (sourceDown != null) {
					sources.add(sourceDown); //Fuente principal

					while (readFlagSourceAlt) {
						try {
							String sourceAlt = config
									.getProperty("Downloader.source_"
											+ String.valueOf(counterFlag)
											+ "_alt_"
											+ String
													.valueOf(counterFlagSourceAlt));
							if (sourceAlt != null) {
								sources.add(sourceAlt); //Fuentes alternativas
								counterFlagSourceAlt++;
							} else
								readFlagSourceAlt = false;
						} catch (MissingResourceException e) {
							readFlagSourceAlt = false; // fin de fuentes
														// alternativas
						}
					}
					source.add(sources);
					// A missing target_N still adds null here, and the later FileOutputStream on
					// "null.temp" writes into the working directory.
					target.add(config.getProperty("Downloader.target_"
							+ String.valueOf(counterFlag)));

					counterFlag++;
				} else
					readFlag = false;
			} catch (MissingResourceException e) {
				readFlag = false; // fin de las fuentes
			}
		}
	}


	/**
	 * Loads only the mail settings, matching the Email.* keys read in configuration(); it is never
	 * called in this class.
	 */
	public static void configurationEmail(String mailProperties) throws Exception {
		FileReader fr = new FileReader(mailProperties);
		Properties config = new Properties();
		try {
			config.load(fr);
		} finally {
			fr.close();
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
	 * Postar el correo
	 *
	 * @param message2send
	 *            java.lang.String
	 * @throws MessagingException
	 *             el método puede generar excepciones de tipo
	 *             javax.mail.MessagingException
	 */
	public static void postMail(String message2send, String subject)
		throws MessagingException {

		// Propiedades de lasesión que se iniciará
		Properties props = new Properties();
		props.put("mail.transport.protocol", "smtp");
		props.put("mail.smtp.host", emailServer);
		props.put("mail.smtp.port", emailPort);
		// The same flag turns on both implicit SSL and required STARTTLS, so one setting drives
		// both modes.
		props.put("mail.smtp.ssl.enable",useSSL.toString());
		props.put("mail.smtp.starttls.enable",useSSL.toString());
		props.put("mail.smtp.starttls.required",useSSL.toString());
		props.put("mail.smtp.auth", emailAuthenticationRequiredFlag.toString());

		//Sesión con autenticación
		Session session;

		// Session.getDefaultInstance caches the first session in the JVM, so props and
		// authenticator passed on later calls are ignored.
		if (emailAuthenticationRequiredFlag)
			session = Session.getDefaultInstance(props,new MailAuthenticator(emailUserServer,emailPasswordServer));
		else // Sesión sin autenticación
			session = Session.getDefaultInstance(props,null);

		session.setDebug(false);

		//Herramienta que se usará para el envío del correo
		MimeMessage message = new MimeMessage(session);
		InternetAddress addressFrom;
		ArrayList<InternetAddress> addressTo;

		// Dirección de parte de quien se envía el correo
		addressFrom = new InternetAddress(emailFrom);
		message.setFrom(addressFrom);

		//Dirección de las personas que reciben el correo. En el caso de
		//que se desee enviar el correo a varios, se deberá separar las
		//direcciones por comas ",".
		String []	recipients = emailTo.split(",");
		//Lista de direcciones donde se escribirá el correo
		addressTo = new ArrayList<InternetAddress>();
		// emailTo is a comma-separated list, and each part is trimmed. A missing emailTo causes a
		// NullPointerException, which sendMail swallows.
		for (String cc : recipients) {
			addressTo.add(new InternetAddress(cc.trim()));
		}

		//Se agrega la lista de direcciones.
		message.setRecipients(Message.RecipientType.TO, addressTo.toArray(new InternetAddress[addressTo.size()]));

		//Seteando el asunto
		message.setSubject(subject);

		//Formateando el cuerpo del correo
		message.setContent(message2send, "text/html");

		//Se envía el correo según los parámetros especificados anteriormente.
		Transport.send(message);
	}

	/**
	 * @param message - Objeto de excepción
	 * Método para el envío de la alerta vía correo electrónico
	 */
	public static void sendMail(Exception message,String CA) {


		//Si la señal que indica el envío o nó del correo es verdadera
		if(emailFlag){
			// Every mail failure is discarded silently, so a bad SMTP setup never stops or affects
			// the download loop.
			try {
				//Utilizando la función para postar el correo
				postMail(generateBodyForCrl(message,CA),
						"::Servicio CRL:: Alerta Proceso de Actualizar la CRL");
			} catch(Exception e) {}
		}
	}

	private static void sendLog(Exception message) {
		//Aca se debe escribir el log o cualquier otra herramienta que se use
	}

	/**
	 * @param message - Objeto de tipo excepción
	 * @return Retorna el cuerpo del mensaje
	 */
	public static String generateBodyForCrl(Exception message,String CA) {
		String body = "<html><body>Se ha producido un error en el proceso de Actualización de la CRL <br><br>";

		body += "Autoridad Certificadora: " + CA + "<br>";
		body += "Código de Error : ";
		// Only ProcessCrlException carries its own code; any other exception is reported as E000.
		if (message instanceof ProcessCrlException) {
			body += ((ProcessCrlException)message).getCodError();
		}else
			body += "E000";
		body += "<br>";

		//El mensaje correspondiente a la excepción
		body += "Descripción del error: "+ message.getClass() + " :: " +
					message.getMessage() + "<br>";

		//La fecha en la que ocurrió
		body += "Fecha: "	+new Date() +"<br><br><br></body></html>";

		return body;
	}

}
