package com.fenriro.suzzle.datastore;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

/**
 * Classe entità che implementa l'oggetto utente 
 * presente all'interno del sistema
 */
@Element(name="u")
public class User implements Serializable {
	/**
	 * Maps one u entry of UsersListResponseData. Only l is required; an entry without it fails the
	 * whole list's parse.
	 */
	private static final long serialVersionUID = 1L;
	
	@Element(data=true,name="l",required=true)
	private String login;
	
	/**
	 * p is optional, so it is null when the service omits it.
	 */
	@Element(data=true,name="p",required=false)
	private String password;
	
	@Element(data=true,name="n",required=false)
	private String nickname;
	
	/**
	 * pt is written as CDATA like the other text fields; on reading, plain text and CDATA are both
	 * accepted.
	 */
	@Element(data=true,name="pt",required=false)
	private String pushToken;
	
	@Element(data=true,name="e",required=false)
	private String email;
	
	@Element(data=true,name="i",required=false)
	private String image;
	
	/**
	 * o, f and s are attributes of u and are primitives. When absent they stay false, false and 0;
	 * a value that does not parse fails the whole read.
	 */
	@Attribute(name="o",required=false)
	private boolean online;

	@Attribute(name="f",required=false)
	private boolean facebook;
	
	/**
	 * An int here, while the other status fields in this package are strings.
	 */
	@Attribute(name="s",required=false)
	private int status;
	
	/**
	 * at is a separate token from pt; both are optional and independent.
	 */
	@Element(data=true, name="at",required=false)
	private String applePushToken;
	
	
	/**
	 * Questo metodo restituisce la login dell'avversario
	 * 
	 * @return login avversario 
	 */
	public String getLogin() {
		return login;
	}

	/**
	 * Questo metodo permette di impostare la login dell'avversario 
	 * 
	 * @param login avversario
	 */
	public void setLogin(String login) {
		this.login = login;
	}

	/**
	 * Questo metodo restituisce la password dell'avversario
	 * 
	 * @return password avversario
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Questo metodo permette di impostare la password di un avversario
	 * 
	 * @param password avversario
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Questo metodo restituisce il nickname dell'avversario
	 * 
	 * @return nickname avversario
	 */
	public String getNickname() {
		return nickname;
	}

	/**
	 * Questo metodo permette di impostare il nickname dell'avversario
	 * 
	 * @param nickname avversario
	 */
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	/**
	 * Questo metodo restituisce il token per le notifiche push 
	 * del terminale dell'avversario
	 * 
	 * @return PushToken azioni push 
	 */
	public String getPushToken() {
		return pushToken;
	}

	/**
	 * Questo metodo permette di impostare il token per le notifiche push
	 * del terminale.
	 * 
	 * @param pushToken per azioni push 
	 */
	public void setPushToken(String pushToken) {
		this.pushToken = pushToken;
	}

	/**
	 * Questo metodo restituisce l'email dell'avversario
	 * 
	 * @return email avversario
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * Questo metodo permette di impostare l'email 
	 * dell'avversario
	 * 
	 * @param email dell'avversario
	 */
	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * Questo metodo ci dice se l'avversario è online
	 * oppure meno
	 * @return true/false (online)
	 */
	public boolean isOnline() {
		// False when the o attribute was absent.
		return online;
	}

	/**
	 * Questo metodo imposta lo stato dell'avversario
	 * @param isOnline
	 */
	public void setOnline(boolean isOnline) {
		this.online = isOnline;
	}

	/**
	 * Questo metodo ci dice se il profilo è registrato tramite 
	 * access via Facebook
	 * 
	 * @return true/false facebook
	 */
	public boolean isFacebook() {
		// False when f was absent.
		return facebook;
	}

	/**
	 * @param isFacebook true/false in relazione all'utilizzo 
	 * della forma d'accesso con Facebook
	 */
	public void setFacebook(boolean isFacebook) {
		this.facebook = isFacebook;
	}

	/**
	 * Questo metodo restituisce l'url dell'immagine del profilo
	 * @return url immagine del profilo
	 */
	public String getImage() {
		return image;
	}

	/**
	 * Questo metodo imposta l'url relativo all'immagine profilo
	 * @param image immagine profilo dell'utente
	 */
	public void setImage(String image) {
		this.image = image;
	}

	/**
	 * Questo metodo restituisce lo stato dell'utente. 
	 * 
	 * @return status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * Questo metodo imposta lo status del Player.
	 * 
	 * @param status
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Questo metodo restituisce il token rilasciato da Apple per 
	 * le chiamate verso il suo servizio di notifica push.
	 * 
	 * @return applePushToken
	 */
	public String getApplePushToken() {
		return applePushToken;
	}

	/**
	 * Questo metodo imposta il token rilasciato da Apple per
	 * le chiamate verso il suo servizio di notifica push.
	 * 
	 * @param applePushToken
	 */
	public void setApplePushToken(String applePushToken) {
		this.applePushToken = applePushToken;
	}

	@Override
	public String toString() {
		// The text lists every field except applePushToken.
		return "Utente [login=" + login
				+ ", password=" + password
				+ ", nickname=" + nickname
				+ ", pushToken=" + pushToken + ", email=" + email
				+ ", image=" + image + ", isOnline=" + online
				+ ", isFacebook=" + facebook 
				+ ", status= " + status +"]";
	}
}
