/*
 * Loads and saves the program's start-up settings and looks up translated texts. init reads
 * res/prestartConfiguration.properties into the default communication bean and the static
 * language, falling back field by field, then passes both to Ng9Configurator.
 * savePrestartPropertiesFile writes the same keys back. getString reads the language file named by
 * that static language on every call, so it gives the intended texts only after init has run.
 */
package it.zalveTec.utils;

import com.lordetra.log5j.Logger;

import it.zalveTec.Ng9Configurator;
import it.zalveTec.bean.CommunicationBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Properties;

public class ConnectionsManager {

	/**
	 * Locale prefix of the language file name; for example, en_US gives
	 * res/en_US_language.properties. It is set only by init.
	 */
	private static String language;
	private static CommunicationBean defCommBean;
	
	private static final Logger log = Logger.getLogger();


	/**
	 * Il programma può caricare alcuni parametri di comunicazione (comm port,
	 * baudrate ecc..) da un file prestartConfiguration.properties presente nella
	 * cartella res.
	 */
	public static void init() throws IOException
	{
		// A missing or unreadable file leaves this empty; every getProperty below then returns
		// null, trim throws, and each catch keeps the bean's default.
		Properties configFile = new Properties();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream("res/prestartConfiguration.properties");
			configFile.load(fis);
		} catch(Exception e) {
			log.error("Prestart file not loaded");
		} finally {
			if(fis != null) fis.close();
		}
		try {		
			// An absent key falls back to en_US.
			ConnectionsManager.language = configFile.getProperty("language").trim();
		} catch(Exception e) {
			ConnectionsManager.language = "en_US";
			log.warn("No language chosen. System will use the default one (english)");
		}
		defCommBean = CommunicationBean.getDefaultBean();
		// Stays 0 when the key is absent or not a number, so the port and line settings below are
		// still read.
		int communicationType = 0;
		try{
			communicationType = Integer.parseInt(configFile.getProperty("communicationType").trim());
		} catch(Exception e) {
		}
		try{
			defCommBean.setTimeout(Integer.parseInt(configFile.getProperty("timeout").trim(), 10));
		} catch(Exception e) {
		}
		try{
			defCommBean.setNodeId(Integer.parseInt(configFile.getProperty("nodeId").trim(), 10));
		} catch(Exception e) {
		}
		try{
			defCommBean.setPin(Integer.parseInt(configFile.getProperty("pin").trim(), 10));
		} catch(Exception e) {
		}
		defCommBean.setType(communicationType);
		// Types 0 and 1 read the port and line settings, and type 1 also reads initialization and
		// tel; types 2 and 3 read port and ip; any other type reads none of these but is still
		// stored.
		switch (communicationType) {
			case 0:
			case 1:
				try{
					defCommBean.setPort(configFile.getProperty("port").trim());
				} catch(Exception e) {
				}
				try{
					defCommBean.setBaudRate(Integer.parseInt(configFile.getProperty("baudRate").trim(), 10));
				} catch(Exception e) {
				}
				try{
					defCommBean.setDataBits(Integer.parseInt(configFile.getProperty("dataBits").trim(), 10));
				} catch(Exception e) {
				}
				try{
					defCommBean.setStopBit(Integer.parseInt(configFile.getProperty("stopBits").trim(), 10));
				} catch(Exception e) {
				}
				try{
					defCommBean.setParity(Integer.parseInt(configFile.getProperty("parity").trim(), 10));
				} catch(Exception e) {
				}
				if(communicationType==1) {
					try {
						defCommBean.setInitialization(configFile.getProperty("initialization").trim());
					} catch(Exception e) {
					}
					try {
						defCommBean.setTel(configFile.getProperty("tel").trim());
					} catch(Exception e) {
					}
				}
				
				break;

			case 2:
			case 3:
				try{
					defCommBean.setPort(configFile.getProperty("port").trim());
				} catch(Exception e) {
				}
				try{
					defCommBean.setIp(configFile.getProperty("ip").trim());
				} catch(Exception e) {
				}
				break;
		}
		Ng9Configurator.setDefaultProgramLanguage(language);
		// A null or empty initialization string is replaced by a fixed default before the bean is
		// passed on.
		if (defCommBean.getInitialization()==null || defCommBean.getInitialization().equals("")) defCommBean.setInitialization("ATS7=60");
		Ng9Configurator.setDefaultCommunicationBean(defCommBean);
	}
	
	
	
	
	/**
	 * Ritorna il testo tradotto per la chiave indicata, letto dal file di
	 * lingua presente nella cartella res.
	 */
	public static String getString(String key) {
		// Nothing is cached: the file is opened and parsed on each call.
		Properties prop=new Properties();
		BufferedReader in=null;
		try {
	     	in = new BufferedReader(new InputStreamReader(new FileInputStream("res/" + language + "_language.properties"), "UTF8"));
	        prop.load(in);
	     } catch(Exception e) {
	    	 log.error("Language file not loaded");
	    	 // With an unreadable file, key popup.warning gives ??noLanguage??popup.warning.
	    	 return "??noLanguage??" + key;
	     } finally {
		     if(in!=null) {
				 try {
					in.close();
				} catch (IOException e) {
				}
		     }   
	 	}

		// A key missing from a loaded file gives an empty string.
		return prop.getProperty(key, "");
	}
	
	
	/**
	 * Writes the keys init reads, so a saved file loads back the same values. Properties rejects
	 * null values, so a null port, initialization, tel, ip or language throws before the file is
	 * opened.
	 */
	public static void savePrestartPropertiesFile(CommunicationBean defaultCommunicationBean, String defaultProgramLanguage) throws Exception {
		Properties configFile = new Properties();
		configFile.setProperty("language", defaultProgramLanguage);
		configFile.setProperty("communicationType", ""+defaultCommunicationBean.getType());
		configFile.setProperty("port", defaultCommunicationBean.getPort());
		configFile.setProperty("baudRate", ""+defaultCommunicationBean.getBaudRate());
		configFile.setProperty("dataBits", ""+defaultCommunicationBean.getDataBits());
		configFile.setProperty("stopBits", ""+defaultCommunicationBean.getStopBit());
		configFile.setProperty("parity", ""+defaultCommunicationBean.getParity());
		configFile.setProperty("initialization", defaultCommunicationBean.getInitialization());
		configFile.setProperty("tel", defaultCommunicationBean.getTel());
		configFile.setProperty("ip", defaultCommunicationBean.getIp());
		configFile.setProperty("timeout", ""+defaultCommunicationBean.getTimeout());
		configFile.setProperty("nodeId", ""+defaultCommunicationBean.getNodeId());
		configFile.setProperty("pin", ""+defaultCommunicationBean.getPin());
		File prestartFile = null;
		OutputStream out = null;
		try {
			prestartFile = new File("res/prestartConfiguration.properties");
			out = new FileOutputStream(prestartFile);
			// Overwrites the whole file; on failure the exception is logged and rethrown so the
			// caller sees it.
			configFile.store(out, "");
		} catch (Exception e) {
			log.error("Error during writing prestart file", e);
			throw e;
		} finally {
			if(out!=null) out.close();
		}
	}
}
