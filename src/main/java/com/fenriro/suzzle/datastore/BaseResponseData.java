package com.fenriro.suzzle.datastore;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Questa classe contiene i dati che sono comuni 
 * a tutte le risposte delle chiamate ai servizi
 */
@Root(name = "r",strict = false)
public class BaseResponseData implements IServiceData, Serializable {
	private static final long serialVersionUID = 1L;
	
	// Definizione degli stati di ritorno comuni 
	// a tutte le chiamate ai servizi
	public static String STATUS_OK = "0";
	/**
	 * Like STATUS_OK, these codes are strings and must be compared with equals, not ==.
	 */
	public static String STATUS_HTTP_CONNECTION_ERROR = "-1000";
	public static String STATUS_HTTP_CONNECTION_TIMEOUT_ERROR = "-2000";
	public static String STATUS_OK_MESSAGE = "OK";
	
	/**
	 * Required, so a reply without s fails to parse and Unmarshaller.deserialize returns null.
	 * Every subclass inherits s and m.
	 */
	@Element(name="s",required=true)
	private String status;
	
	/**
	 * Optional; null when the reply carries no m.
	 */
	@Element(data=true,name="m",required=false)
	private String message;

	/**
	 * Questo metodo restituisce lo stato della chiamata al servizio.
	 * @return Stato della chiamata
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * Questo metodo imposta lo stato della chiamata 
	 * @param status stato della chiamata
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Questo metodo restitusce un eventuale messaggio di errore in risposta alla chiamata al servizio
	 * @return messaggio di Response
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Questo metodo imposta un messaggio di errore a fronte della chiamata al servizio
	 * @param message messaggio di response 
	 */
	public void setMessage(String message) {
		this.message = message;
	}
}
