package com.fenriro.suzzle.datastore;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * In questa classe sono raccolti i dati relativi alle posizioni 
 * in classifica.
 */
 @Root(name = "r",strict = false)
public class StandingResponseData extends BaseResponseData{
	private static final long serialVersionUID = 1L;
	
	/**
	 * sp entries are wrapped in sl; without sl the list is null, not empty.
	 */
	@ElementList(entry="sp", name="sl",required=false, type=StandingPosition.class)
	private ArrayList<StandingPosition> standingList;
	
	/**
	 * up is an attribute of the root r and is kept as text; null when absent.
	 */
	@Attribute(name="up",required=false)
	private String userPosition;

	/**
	 * Questo metodo restituisce la lista delle posizioni in classifica.
	 *  
	 * @return standingList
	 */
	public ArrayList<StandingPosition> getStandingList() {
		// Returns the stored list itself.
		return standingList;
	}

	/**
	 * Questo metodo imposta la lista delle posizioni in classifica.
	 * 
	 *
	 * @param standingList
	 */
	public void setStandingList(ArrayList<StandingPosition> standingList) {
		this.standingList = standingList;
	}

	public String getUserPosition() {
		return userPosition;
	}

	public void setUserPosition(String userPosition) {
		this.userPosition = userPosition;
	}
}
