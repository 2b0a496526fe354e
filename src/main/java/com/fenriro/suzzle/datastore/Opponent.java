package com.fenriro.suzzle.datastore;

import java.io.Serializable;

import org.simpleframework.xml.Element;

/**
 * Questa classe contiene i dati relativi ad un avversario
 * con cui l'utente ha giocato in precedenza
 */
@Element(name="o")
public class Opponent implements Serializable {
	/**
	 * One o entry of an opponent list. l is required, so an entry without it fails the whole
	 * reply's parse.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Same shape as Friend, but without the status attribute.
	 */
	@Element(data=true,name="l",required=true)
	private String login;
	
	@Element(data=true,name="n",required=false)
	private String nickname;

	/**
	 * Optional; getImageProfile() returns null when i is missing.
	 */
	@Element(data=true,name="i",required=false)
	private String imageProfile;

	/**
	 * Questo metodo restiuisce la login dell'avversario
	 * con cui l'utente ha giocato in precedenza
	 * @return login avversario 
	 */
	public String getLogin() {
		return login;
	}

	/**
	 * Questo metodo imposta la login dell'avversario
	 * con cui l'utente ha gaicoato in precedenza 
	 * @param login avversario
	 */
	public void setLogin(String login) {
		this.login = login;
	}

	/**
	 * Questo metodo restituisce il nickame dell'avversario
	 * @return nickanme avversario
	 */
	public String getNickname() {
		return nickname;
	}

	/**
	 * Questo metodo imposta il nickname di un avversario 
	 * con cui l'utente ha giocato in precedenza
	 * @param nickname avversario
	 */
	public void setNickname(String nickname) {
		this.nickname = nickname;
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
