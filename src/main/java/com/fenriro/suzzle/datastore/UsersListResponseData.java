package com.fenriro.suzzle.datastore;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * In questa classe sono raccolti i dati provenienti dalla risposta 
 * alla richiesta di accesso dell'avvio della lista degli utenti.
 */

@Root(name = "r",strict = false)
public class UsersListResponseData extends BaseResponseData {
	private static final long serialVersionUID = 1L;

	/**
	 * u entries are wrapped in ul. An absent ul leaves the list null, not empty, and the getter
	 * returns the stored list itself.
	 */
	@ElementList(entry="u", name="ul",required=false, type=User.class)
	private ArrayList<User> userList;

	/**
	 * Questo metodo restituisce la lista degli utenti
	 * 
	 * @return userList
	 */
	public ArrayList<User> getUserList() {
		return userList;
	}

	/**
	 * Questo metodo imposta la lista degli utenti 
	 * 
	 * @param userList
	 */
	public void setUserList(ArrayList<User> userList) {
		this.userList = userList;
	}
}
