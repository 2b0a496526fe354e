package com.fenriro.suzzle.datastore;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * In questa classe sono raccolti i dati provenienti dalla risposta 
 * alla richiesta di accesso dell'avversario random disponibile online.
 */
@Root(name = "r",strict = false)
public class RandomOpponentResponseData extends BaseResponseData{
	private static final long serialVersionUID = 1L;
		
	/**
	 * Returned when the random user has already been called; compare it to getStatus() with
	 * equals.
	 */
	public static String STATUS_RANDOM_USER_ALREADY_CALLED = "-107";

	/**
	 * ro is optional; getRandomOpponent() returns null when the reply has none.
	 */
	@Element(name="ro",required=false)
	private RandomOpponentData randomOpponent;

	/**
	 * Questo metodo restituisce i dati relativi all'avversario random
	 * chiamato.
	 * 
	 * @return randomOpponent
	 */
	public RandomOpponentData getRandomOpponent() {
		return randomOpponent;
	}

	/**
	 * Questo metodo imposta i dati relativi all'avversario random.
	 * 
	 * @param randomOpponentData
	 */
	public void setRandomOpponent(RandomOpponentData randomOpponentData) {
		this.randomOpponent = randomOpponentData;
	}
}
