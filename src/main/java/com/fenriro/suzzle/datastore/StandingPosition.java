package com.fenriro.suzzle.datastore;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

/**
 * Questa classe contiene i dati relativi ad una specifica posizione  
 * in classifica generale.
 */
@Element(name="sp")
public class StandingPosition implements Serializable {
	/**
	 * One sp entry of a standings list. l is required, so an entry without it fails the whole
	 * parse.
	 */
	private static final long serialVersionUID = 1L;
	
	@Element(data=true,name="l",required=true)
	private String login;
	
	@Element(data=true,name="n",required=false)
	private String nickname;
	
	/**
	 * A primitive long read from attribute p. A missing attribute leaves 0, and a non-numeric
	 * value fails the parse.
	 */
	@Attribute(name="p",required=false)
	private long points;
	
	@Element(data=true,name="i",required=false)
	private String image;

	/**
	 * A missing f attribute leaves facebook false.
	 */
	@Attribute(name="f",required=false)
	private boolean facebook;
	
	/**
	 * Questo metodo restituisce la login dell'utente nella classifica generale.
	 * 
	 * @return login
	 */
	public String getLogin() {
		return login;
	}
	
	/**
	 * Questo metodo imposta la login dell'utente nella classifica generale.
	 * 
	 * @param login
	 */
	public void setLogin(String login) {
		this.login = login;
	}
	
	/**
	 * Questo metodo restituisce i punti dell'utente nella 
	 *  classifica generale.
	 * 
	 * @return points
	 */
	public long getPoints() {
		return points;
	}
		
	/**
	 * Questo metodo imposta i punti dell'utente nella classifica generale.
	 *  
	 * @param points
	 */
	public void setPoints(long points) {
		this.points = points;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public boolean isFacebook() {
		return facebook;
	}

	public void setFacebook(boolean isFacebook) {
		this.facebook = isFacebook;
	}
}
