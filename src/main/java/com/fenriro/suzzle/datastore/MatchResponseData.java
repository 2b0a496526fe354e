package com.fenriro.suzzle.datastore;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * In questa classe sono raccolti i dati provenienti dalla risposta 
 * alla richiesta di accesso dell'avvio di una nuova partita.
 */

@Root(name="r",strict=false)
public class MatchResponseData extends BaseResponseData{
	/**
	 * md is optional, so a reply with an error status can carry no match data and getMatchData()
	 * returns null.
	 */
	private static final long serialVersionUID = 1L;

	@Element(name="md",required=false)
	private MatchData matchData;

	/**
	 * Questo metodo restituisce i dati relativi alla 
	 * partita corrente.
	 * 
	 * @return matchData
	 */
	public MatchData getMatchData() {
		return matchData;
	}

	/**
	 * Questo metodo imposta i dati relativi alla partita
	 * corrente.
	 * 
	 * @param matchData
	 */
	public void setMatchData(MatchData matchData) {
		this.matchData = matchData;
	}
}
