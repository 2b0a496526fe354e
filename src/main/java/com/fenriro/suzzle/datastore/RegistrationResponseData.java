package com.fenriro.suzzle.datastore;

/**
 * In questa classe sono raccolti i dati provenienti dalla risposta 
 * alla richiesta di registrazione della login dell'utente.
 */
public class RegistrationResponseData extends BaseResponseData {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Status for a login that is already registered; compare it with equals.
	 */
	public static String STATUS_UTENTE_GIA_PRESENTE = "-102";
}
