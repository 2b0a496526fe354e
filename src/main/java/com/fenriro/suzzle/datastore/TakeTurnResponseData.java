package com.fenriro.suzzle.datastore;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * In questa classe sono raccolti i dati provenienti dalla risposta 
 * alla richiesta di avvio di una nuova mossa
 */

@Root(name="r",strict=false)
public class TakeTurnResponseData extends BaseResponseData{
	private static final long serialVersionUID = 1L;

	/**
	 * required defaults to true, so a reply without td, even one carrying an error status, fails
	 * to parse and deserialize returns null.
	 */
	@Element(name="td")
	private TakeTurnData takeTurnData;

	/**
	 * Questo metodo restituisce i dati relativi alla 
	 * mossa confermata.
	 * @return takeTurnData
	 */
	public TakeTurnData getTakeTurnData() {
		return takeTurnData;
	}

	/**
	 * Questo metodo imposta i dati della
	 * mossa.
	 * 
	 * @param playMatchData
	 */
	public void setTakeTurnData(TakeTurnData playMatchData) {
		this.takeTurnData = playMatchData;
	}
}
