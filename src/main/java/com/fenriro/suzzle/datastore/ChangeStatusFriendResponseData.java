package com.fenriro.suzzle.datastore;

/**
 * In questa classe sono raccolti i dati provenienti dalla risposta 
 * alla richiesta di modifica stato friend.
 */
public class ChangeStatusFriendResponseData extends BaseResponseData {
	private static final long serialVersionUID = 1L;
	// status di errore relativi alla modifica della lista amici
	public static String STATUS_ERRORE_INSERIMENTO_LISTA_AMICI = "-103";
	/**
	 * Failure codes for insert, update and delete on the friend list; success is still STATUS_OK.
	 */
	public static String STATUS_ERRORE_AGGIORNAMENTO_LISTA_AMICI = "-104";
	public static String STATUS_ERRORE_CANCELLAZIONE_LISTA_AMICI = "-105";
}
