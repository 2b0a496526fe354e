package com.fenriro.suzzle.datastore;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * In questa classe sono raccolti i dati provenienti dalla risposta 
 * alla richiesta di accesso dell'avvio della lista delle partite 
 * (matchStatus).
 */
@Root(name = "r",strict = false)
public class MatchesListResponseData extends BaseResponseData{
	private static final long serialVersionUID = 1L;

	/**
	 * Entries are ms elements wrapped in sl. Without sl the list is null, not empty, so check
	 * before iterating; the getter returns the stored list itself.
	 */
	@ElementList(entry="ms", name="sl",required=false, type=MatchStatus.class)
	private ArrayList<MatchStatus> matchStatus;

	/**
	 * Questo metodo restituisce la lista delle partite 
	 * relative all'utente.
	 */
	public ArrayList<MatchStatus> getMatchStatus() {
		return matchStatus;
	}

	/**
	 * Questo metodo imposta la lista delle partite 
	 * relative all'utente.
	 * @param matchStatus
	 */
	public void setMatchStatus(ArrayList<MatchStatus> matchStatus) {
		this.matchStatus = matchStatus;
	}
}
