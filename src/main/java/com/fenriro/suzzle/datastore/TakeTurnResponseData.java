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
	 * Optional, so a reply with an error status can leave getTakeTurnData() null.
	 */
	@Element(name="td",required=false)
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
	 * @param takeTurnData
	 */
	public void setTakeTurnData(TakeTurnData takeTurnData) {
		this.takeTurnData = takeTurnData;
	}
}
