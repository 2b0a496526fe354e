package com.fenriro.suzzle.datastore;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * In questa classe sono raccolti i dati provenienti dalla risposta 
 * alla richiesta di accesso ad una partita già esistente.
 */
@Root(name = "r",strict = false)
public class PlayResponseData extends BaseResponseData {
	private static final long serialVersionUID = 1L;
	/**
	 * Status code for this call only; compare it to getStatus() with equals.
	 */
	public static String STATUS_SESSIONE_ESISTENTE = "-106";
	
	/**
	 * Optional, so a reply with an error status can leave getPlayMatchData() null.
	 */
	@Element(name="pd",required=false)
	private PlayMatchData playMatchData;

	/**
	 * Questo metodo restituisce i dati relativi alla 
	 * partita a cui si è chiamati ad accedere.
	 * 
	 * @return playMatchData
	 */
	public PlayMatchData getPlayMatchData() {
		return playMatchData;
	}

	/**
	 * Questo metodo imposta i dati della partita.
	 * 
	 * @param playMatchData
	 */
	public void setPlayMatchData(PlayMatchData playMatchData) {
		this.playMatchData = playMatchData;
	}
}
