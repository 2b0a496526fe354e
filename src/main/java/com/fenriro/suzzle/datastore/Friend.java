package com.fenriro.suzzle.datastore;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

/**
 * Questa classe contiene i dati attinenti ad un amico dell'utente
 */
@Element(name="f")
public class Friend implements Serializable {
	/**
	 * Maps one f entry of a friend list. Only l is required, so an entry without it fails the
	 * whole parse.
	 */
	private static final long serialVersionUID = 1L;
	
	@Element(data=true,name="l",required=true)
	private String login;
	
	@Element(data=true,name="n",required=false)
	private String nickname;

	/**
	 * s is read from an attribute of f, not from a child element like the other fields.
	 */
	@Attribute(name="s",required=false)
	private String status;
	
	/**
	 * data=true only matters when writing: the value then goes out as a CDATA section.
	 */
	@Element(data=true,name="i",required=false)
	private String imageProfile;

	/**
	 * Questo metodo restituisce la login dell'amico
	 * @return login amico
	 */
	public String getLogin() {
		return login;
	}

	/**
	 * Questo metodo imposta la login dell'amico  
	 * @param login amico
	 */
	public void setLogin(String login) {
		this.login = login;
	}
	
	/**
	 * Questo metodo restituisce il nickame dell'amico
	 * @return nickanme
	 */
	public String getNickname() {
		return nickname;
	}

	/**
	 * Questo metodo imposta il nickname di un amico
	 * @param nickname amico
	 */
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	
	/**
	 * Questo metodo restituisce lo stato dell'amico
	 * @return status amico
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * Questo metodo imposta lo stato dell'amico
	 * @param status amico
	 */
	public void setStatus(String status) {
		this.status = status;
	}
	
	/**
	 * Questo metodo restituisce l'url dell'immagine del profilo
	 * @return url immagine del profilo
	 */
	public String getImageProfile() {
		return imageProfile;
	}

	/**
	 * Questo metodo imposta l'url dell'immagine profilo
	 * @param imageProfile url immagine del profilo
	 */
	public void setImageProfile(String imageProfile) {
		this.imageProfile = imageProfile;
	}
}
