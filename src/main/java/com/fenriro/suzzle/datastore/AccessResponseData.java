/*
 * Holds the server's reply to a user login: Simple XML fills it from a root "r" element, ignores
 * unknown elements because strict is false, and adds the nickname and image file name to the
 * inherited status and message.
 */
package com.fenriro.suzzle.datastore;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * In questa classe sono raccolti i dati provenienti dalla risposta 
 * alla richiesta di accesso dell'utente.
 */
@Root(name = "r",strict = false)
public class AccessResponseData extends BaseResponseData {
	private static final long serialVersionUID = 1L;

	/**
	 * Error codes are strings, so they are compared with the string returned by getStatus().
	 */
	public static String STATUS_UTENTE_INESISTENTE = "-100";
	public static String STATUS_LOGIN_PASSWORD_ERRATA = "-101";
	
	/**
	 * Optional CDATA element, so when it is absent the field stays null.
	 */
	@Element(data=true,name="n",required=false)
	private String nickname;
	
	@Element(data=true,name="i",required=false)
	private String imageFilename;

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getImageFilename() {
		return imageFilename;
	}

	public void setImageFilename(String imageFilename) {
		this.imageFilename = imageFilename;
	}
}
