package com.fenriro.suzzle.datastore;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

/**
 * In questa classi sono raccolti i dati relativi a ad una mossa
 */
public class TakeTurnData implements Serializable{

	/**
	 * Carried in TakeTurnResponseData's td element. sid is required, so a td without it fails the
	 * parse.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * sid and so are attributes of td, while lo is a child element.
	 */
	@Attribute(name="sid", required=true)
	private String sessionid;
	
	/**
	 * Same sid, lo and so names as in MatchStatus.
	 */
	@Element(data=true, name="lo", required=false)
	private String loginOpponent;
	
	/**
	 * Raw status text; null when so is absent.
	 */
	@Attribute(name="so", required=false)
	private String statusOpponent;

	/**
	 * Questo metodo restiuisce il sessionId 
	 * della partita in corso.
	 * 
	 * @return sessionId
	 */
	public String getSessionid() {
		return sessionid;
	}

	/**
	 * Questo metodo imposta il sessionId 
	 * della partita in corso.
	 * 
	 * @param sessionid
	 */
	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	/**
	 * Questo metodo restituisce la login dell'avversario
	 * di partita.
	 * 
	 * @return loginOpponent
	 */
	public String getLoginOpponent() {
		return loginOpponent;
	}

	/**
	 * Questo metodo imposta la login l'avversario col quale
	 * si sta giocando la partita 
	 * 
	 * @param opponentLogin
	 */
	public void setLoginOpponent(String opponentLogin) {
		this.loginOpponent = opponentLogin;
	}

	/**
	 * Questo metodo restituisce lo stato dell'avversario.
	 * 
	 * @return statusOpponent
	 */
	public String getStatusOpponent() {
		return statusOpponent;
	}

	/**
	 * Questo metodo imposta lo stato dell'avversario.
	 * 
	 * @param statusOpponent
	 */
	public void setStatusOpponent(String statusOpponent) {
		this.statusOpponent = statusOpponent;
	}
}
