package com.fenriro.suzzle.datastore;

import java.io.Serializable;

import org.simpleframework.xml.Element;

/**
 * Questa classe contiene i dati relativi ad un Round di una partita.
 */
@Element(name="rd")
public class Round implements Serializable {
	/**
	 * One rd entry of MatchData's round list. Every field is optional and kept as text, so callers
	 * parse the numbers themselves.
	 */
	private static final long serialVersionUID = 1L;
	
	@Element(name="rn",required=false)
	private String roundNumber;
	
	/**
	 * data=false writes p1 and p2 as plain escaped text rather than CDATA. p1 belongs to login1
	 * and p2 to login2 in MatchData.
	 */
	@Element(data=false,name="p1",required=false)
	private String login1Points;
	
	@Element(data=false,name="p2",required=false)
	private String login2Points;

	/** 
	 * Questo metodo restituisce il numero del round.
	 * 
	 * @return roundNumber 
	 */
	public String getRoundNumber() {
		return roundNumber;
	}

	/**
	 * Questo metodo imposta il numero del round.
	 * 
	 * @param roundNumber
	 */
	public void setRoundNumber(String roundNumber) {
		this.roundNumber = roundNumber;
	}

	/** 
	 * Questo metodo restituisce i punti relativi al primo 
	 * giocatore.
	 * 
	 * @return login1Points
	 */
	public String getLogin1Points() {
		return login1Points;
	}

	/**
	 * Questo metodo imposta i punti relativi al primo 
	 * giocatore.
	 * 
	 * @param login1Points
	 */
	public void setLogin1Points(String login1Points) {
		this.login1Points = login1Points;
	}

	/** 
	 * Questo metodo restituisce i punti relativi al secondo
	 * giocatore.
	 * 
	 * @return login2Points 
	 */
	public String getLogin2Points() {
		return login2Points;
	}

	/**
	 * Questo metodo imposta i punti relativi al secondo
	 * giocatore.
	 * 
	 * @param login2Points
	 */
	public void setLogin2Points(String login2Points) {
		this.login2Points = login2Points;
	}
}
