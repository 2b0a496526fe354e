package com.fenriro.suzzle.datastore;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * In questa classe sono raccolti i dati provenienti dalla risposta 
 * alla richiesta di accesso dell'avvio della lista degli amici.
 */

@Root(name = "result",strict = false)
public class PlayerFriendsResponseData extends BaseResponseData {
	/**
	 * The root is named result here, not r as in the other replies.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * f entries are wrapped in fl; without fl the list is null, not empty.
	 */
	@ElementList(entry="f", name="fl",required=false, type=Friend.class)
	private ArrayList<Friend> friendList;

	/**
	 * Questo metodo restituisce la lista degli amici
	 * 
	 * @return friendList
	 */
	public ArrayList<Friend> getFriendList() {
		return friendList;
	}

	/**
	 * Questo metodo imposta la lista degli amici 
	 * 
	 * @param friendlist
	 */
	public void setFriendList(ArrayList<Friend> friendlist) {
		this.friendList = friendlist;
	}
}
