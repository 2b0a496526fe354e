package com.fenriro.suzzle.datastore;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

/**
 * In questa classe sono raccolti i dati relativi a ad una partita
 * che contengono la sessionid e le tabelle gioco
 */
public class PlayMatchData implements Serializable {
	/**
	 * Carried in PlayResponseData's pd element. Both fields are optional here, unlike sid in
	 * MatchData.
	 */
	private static final long serialVersionUID = 1L;
	
	@Attribute(name="sid",required=false)
	private String sessionid;
	
	/**
	 * cb holds every board as a single string; this class does not split or check it.
	 */
	@Element(data=true,name="cb",required=false)
	private String chessboards;

	/**
	 * Questo metodo restiuisce la serie di tabelle 
	 * relative alla partita corrente.
	 */
	public String getChessboards() {
		return chessboards;
	}

	/**
	 * Questo metodo imposta la serie di tabelle 
	 * relative alla partita corrente.
	 * 
	 * @param chessboards
	 */
	public void setChessboards(String chessboards) {
		this.chessboards = chessboards;
	}
	/**
	 * Questo metodo restituisce il sessionid associato 
	 * alla partita 
	 * 
	 * @return sessionid
	 */
	public String getSessionid() {
		return sessionid;
	}

	/**
	 * Questo metodo imposta il sessionid relativo 
	 * alla partita
	 * 
	 * @param sessionid
	 */
	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}
}
