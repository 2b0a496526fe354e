package com.fenriro.suzzle.datastore;

import java.io.Serializable;
import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

/**
 * Questa classe contiene i dati relativi ad una partita in corso
 */
public class MatchData implements Serializable {

	/**
	 * Game data inside MatchResponseData's md element. sid, l1 and l2 are required; if any is
	 * missing the whole reply fails to parse and deserialize returns null.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * sid is an attribute of md itself, while the player fields are child elements.
	 */
	@Attribute(name="sid",required=true)
	private String sessionid;
	
	@Element(data=true, name="l1", required=true)
	private String login1;
	
	@Element(data=true, name="n1", required=false)
	private String nickname1;
	
	/**
	 * Players are numbered 1 and 2. Each index groups a login, nickname and image, and Round's p1
	 * and p2 follow the same numbering.
	 */
	@Element(data=true, name="i1", required=false)
	private String imageProfile1;
	
	@Element(data=true, name="l2", required=true)
	private String login2;
	
	@Element(data=true, name="n2", required=false)
	private String nickname2;
	
	@Element(data=true, name="i2", required=false)
	private String imageProfile2;
	
	/**
	 * Optional; nothing in this class ties it to login1 or login2.
	 */
	@Element(data=true, name="gc", required=false)
	private String giocatoreCorrente;
	
	/**
	 * Rounds come wrapped in rl, one rd per round. Without rl the list stays null rather than
	 * empty.
	 */
	@ElementList(entry="rd", name="rl", required=false, type=Round.class)
	private ArrayList<Round> roundList;

	/**
	 * Questo metodo restituisce il sessionid della partita.
	 * 
	 * @return sessionid
	 */
	public String getSessionid() {
		return sessionid;
	}

	/**
	 * Questo metodo imposta il sessionid della partita.
	 * 
	 * @param sessionid
	 */
	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	/**
	 * Questo metodo restituisce la login del primo giocatore.
	 * 
	 * @return login1
	 */
	public String getLogin1() {
		return login1;
	}

	/**
	 * Questo metodo imposta la login del primo giocatore.
	 * 
	 * @param login1
	 */
	public void setLogin1(String login1) {
		this.login1 = login1;
	}
	
	/**
	 * Questo metodo restituisce il nickname del primo giocatore.
	 * 
	 * @return nickname1
	 * 
	 */
	public String getNickname1() {
		return nickname1;
	}

	/**
	 * Questo metodo imposta il nickname del primo giocatore.
	 * 
	 * @param nickname1
	 */
	public void setNickname1(String nickname1) {
		this.nickname1 = nickname1;
	}
	
	/**
	 * Questo metodo restiuisce il nome della sua immagine 
	 * locale.
	 * 
	 * @return imageProfile1
	 */
	public String getImageProfile1() {
		return imageProfile1;
	}

	/**
	 * Questo metodo imposta il nome dell'immagine 
	 * del profilo.
	 *  
	 * @param imageProfile1
	 */
	public void setImageProfile1(String imageProfile1) {
		this.imageProfile1 = imageProfile1;
	}

	/**
	 * Questo metodo restituisce la login del secondo 
	 * giocatore.
	 * 
	 * @return login2
	 */
	public String getLogin2() {
		return login2;
	}

	/**
	 * Questo metodo imposta la login del secondo
	 * giocatore
	 * 
	 * @param login2
	 */
	public void setLogin2(String login2) {
		this.login2 = login2;
	}

	/**
	 * Questo metodo restituisce il nickname del secondo giocatore.
	 * 
	 * @return nickname2
	 */
	public String getNickname2() {
		return nickname2;
	}

	/**
	 * Questo metodo imposta il nickname del secondo giocatore
	 * 
	 * @param nickname2
	 */
	public void setNickname2(String nickname2) {
		this.nickname2 = nickname2;
	}
	
	/**
	 * Questo metodo restiuisce il nome della sua immagine 
	 * locale.
	 * 
	 * @return imageProfile2
	 */
	public String getImageProfile2() {
		return imageProfile2;
	}

	/**
	 * Questo metodo imposta il nome dell'immagine 
	 * del profilo.
	 *  
	 * @param imageProfile2
	 */
	public void setImageProfile2(String imageProfile2) {
		this.imageProfile2 = imageProfile2;
	}

	/**
	 * Questo metodo restituisce la lista dei roundi 
	 * relativi alla partita.
	 * 
	 * @return roundList
	 */
	public ArrayList<Round> getRoundList() {
		// Returns the stored list itself, so edits by the caller change this object.
		return roundList;
	}

	/**
	 * Questo metodo imposta la lista dei round
	 * relativi alla partia.
	 * 
	 * @param roundList
	 */
	public void setRoundList(ArrayList<Round> roundList) {
		this.roundList = roundList;
	}
	
	/**
	 * Questo metodo restituisce l'username dell'utente di turno
	 * 
	 * @return giocatoreCorrente
	 */
	public String getGiocatoreCorrente() {
		return giocatoreCorrente;
	}

	/**
	 * Questo metodo imposta l'username dell'utente di turno
	 * 
	 * @param giocatoreCorrente
	 */
	public void setGiocatoreCorrente(String giocatoreCorrente) {
		this.giocatoreCorrente = giocatoreCorrente;
	}
}
