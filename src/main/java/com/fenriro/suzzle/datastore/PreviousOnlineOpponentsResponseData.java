package com.fenriro.suzzle.datastore;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Questa classe imposta i dati contenuti 
 * nella lista degli avversari già in partita (vecchi avversari)
 */

@Root(name = "r",strict = false)
public class PreviousOnlineOpponentsResponseData extends BaseResponseData {
	private static final long serialVersionUID = 1L;
	
	/**
	 * o entries are wrapped in ol. An absent ol leaves the list null rather than empty, and the
	 * getter returns the stored list itself.
	 */
	@ElementList(entry="o", name="ol",required=false, type=Opponent.class)
	private ArrayList<Opponent> opponentList;

	/**
	 * Questo metodo restituisce la lista degli avversari 
	 * già in partita 
	 *  
	 * @return opponentList
	 */
	public ArrayList<Opponent> getOpponentList() {
		return opponentList;
	}

	/**
	 * Questo metodo imposta la lista degli avversari 
	 * già in partita
	 * 
	 * @param opponentList
	 */
	public void setOpponentList(ArrayList<Opponent> opponentList) {
		this.opponentList = opponentList;
	}
}
