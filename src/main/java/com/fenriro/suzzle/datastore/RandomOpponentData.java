package com.fenriro.suzzle.datastore;

import java.io.Serializable;

import org.simpleframework.xml.Element;

/**
 * In questa classe vengono memorizzati i dati relativi ad un
 * avversario random.
 */
public class RandomOpponentData implements Serializable{
	/**
	 * Held in RandomOpponentResponseData's ro element. Every field is optional, so any getter can
	 * return null.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Unlike in MatchData and PlayMatchData, sid is a child element here, not an attribute, and it
	 * is not written as CDATA.
	 */
	@Element(name="sid",required=false)
	private String sessionid;
	
	/**
	 * l, n and i use the same names as in Opponent and Friend.
	 */
	@Element(data=true,name="l",required=false)
	private String login;
	
	@Element(data=true,name="n",required=false)
	private String nickname;
	
	@Element(data=true,name="i",required=false)
	private String imageProfile;

	/**
	 * Questo metodo restituisce il sessionId della 
	 * partita random avviata.
	 * 
	 * @return sessionid
	 */
	public String getSessionid() {
		return sessionid;
	}

	/**
	 * Questo metodo imposta il sessionid della partita 
	 * random avviata.
	 * 
	 * @param sessionid
	 */
	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	/**
	 * Questo metodo restiuisce la login 
	 * dell'avversario random.
	 *
	 * @return login
	 */
	public String getLogin() {
		return login;
	}

	/**
	 *Questo metodo imposta la login 
	 * dell'avversario random. 
	 * 
	 * @param login
	 */
	public void setLogin(String login) {
		this.login = login;
	}

	/**
	 * Questo metodo restiuisce il nickname 
	 * dell'avversario random.
	 * 
	 * @return nickname
	 */
	public String getNickname() {
		return nickname;
	}

	/**
	 * Questo metodo imposta il nickname 
	 * dell'avversario random.
	 * 
	 * @param nickname
	 */
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	/**
	 * Questo metodo restituisce il nome dell'immagine 
	 * locale associata all'avversario.
	 * 
	 * @return imageProfile
	 */
	public String getImageProfile() {
		return imageProfile;
	}

	/**
	 * Questo metodo imposta il nome dell'immagine 
	 *  associata all'avversario.
	 * 
	 * @param imageProfile
	 */
	public void setImageProfile(String imageProfile) {
		this.imageProfile = imageProfile;
	}
}
