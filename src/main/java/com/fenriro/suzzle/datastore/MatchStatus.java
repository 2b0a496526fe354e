package com.fenriro.suzzle.datastore;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

/**
 * Questa è la classe che memorizza il dettaglio 
 * dello stato di una partita.
 */
@Element(name="ms")
public class MatchStatus implements Serializable{
	/**
	 * One ms entry of MatchesListResponseData. Only sid and lo are required; if either is missing,
	 * the entire list reply fails to parse.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Most fields are attributes of ms; lo, no, io and gc are child elements.
	 */
	@Attribute(name="sid", required=true)
	private String sessionId;
	
	// Login avversario
	@Element(data=true,name="lo",required=true)
	private String loginOpponent;

	// Nickname dell'avversario
	@Element(data=true,name="no",required=false)
	private String nicknameOpponent;
	
	// Nome del file relativo all'immagine dell'avversario
	@Element(data=true,name="io",required=false)
	private String imageProfileOpponent;

	// Stato dell'avversario a fronte della partita
	@Attribute(name="so", required=false)
	private String statusOpponent;
	
	// Stato della partita dalla parte del chiamante
	@Attribute(name="sc", required=false)
	private String statusCaller;

	// Cardinalità della griglia
	@Attribute(name="gs", required=false)
	private String gridCardinality;
	
	// Inizio della sessione di gioco associata all'utente
	@Attribute(name="is", required=false)
	private String inizioSessioneUtente;
	
	// Fine della sessione di gioco associata all'utente
	@Attribute(name="fs", required=false)
	private String fineSessioneUtente;
	
	// Punteggio dell'utente nella partita
	@Attribute(name="p", required=false)
	private String punteggioUtente;
	
	/**
	 * Unlike the other child elements, gc has no data=true, so it is written as plain escaped text
	 * rather than CDATA.
	 */
	@Element(name="gc", required=false)
	private String giocatoreCorrente;
	
	/**
	 * Questo metodo restituisce la login dell'avversario 
	 * collegato allo status della partira
	 * 
	 * @return loginOpponent
	 */
	public String getLoginOpponent() {
		return loginOpponent;
	}

	/**
	 * Questo metodo imposta la login dell'avversario col quale
	 * è avviata la partita
	 * 
	 * @param login
	 */
	public void setLoginOpponent(String login) {
		this.loginOpponent = login;
	}
	
	/**
	 * Questo metodo restituisce lo stato relativo all'avversario
	 * @return statusOpponent
	 */
	public String getStatusOpponent() {
		// Raw status text from so; this class defines no constants for its values.
		return statusOpponent;
	}

	/**
	 * Questo metodo imposta lo stato relativo all'avversario
	 * @param status
	 */
	public void setStatusOpponent(String status) {
		this.statusOpponent = status;
	}

	/**
	 * Questo metodo restituisce il sessionId associato alla partiya
	 * @return sessionId
	 */
	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Questo metodo imposta il sessionId associato alla partita
	 * @param sessionId
	 */
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * Questo metodo restituisce il nickname dell'avversario.
	 * 
	 * @return nickname
	 */
	public String getNicknameOpponent() {
		return nicknameOpponent;
	}

	/**
	 * Questo metodo imposta il nickname dell'avversario
	 * 
	 * @param nickname
	 */
	public void setNicknameOpponent(String nickname) {
		this.nicknameOpponent = nickname;
	}
	
	/**
	 * Questo metodo restituisce la cardinalità della tabella da gioco 
	 * della partita.
	 * 
	 * @return gridCardinality   
	 */
	public String getGridCardinality() {
		// Returned as sent, unparsed; null when gs is missing, so check before converting it to a
		// number.
		return gridCardinality;
	}

	/**
	 * Questo metodo imposta la cardinalità della tabella da gioco
	 * della partita.
	 * 
	 * @param gridCardinality   
	 */
	public void setGridCardinality(String gridCardinality) {
		this.gridCardinality = gridCardinality;
	}

	/**
	 * Questo metodo restituisce lo stato della partita col 
	 * giocatore chiamante
	 * 
	 * @return statusCaller
	 */
	public String getStatusCaller() {
		// Raw text from sc; null when the attribute is absent.
		return statusCaller;
	}

	/**
	 * Questo metodo imposta lo stato della partita col
	 * giocatore chiamante.
	 * 
	 * @param statusCaller
	 */
	public void setStatusCaller(String statusCaller) {
		this.statusCaller = statusCaller;
	}

	/**
	 * Questo metodo restituisce la data di inizio della
	 * sessione di gioco associata all'utente
	 * 
	 * @return inizioSessioneUtente
	 */
	public String getInizioSessioneUtente() {
		// Session start as raw text from is; no date format is enforced, and a missing attribute
		// gives null.
		return inizioSessioneUtente;
	}

	/**
	 * Questo metodo imposta la data di inizio della
	 * sessione di gioco associata all'utente.
	 * 
	 * @param inizioSessioneUtente
	 */
	public void setInizioSessioneUtente(String inizioSessioneUtente) {
		this.inizioSessioneUtente = inizioSessioneUtente;
	}

	/**
	 * Questo metodo restituisce la data di fine della
	 * sessione di gioco associata all'utente
	 * 
	 * @return fineSessioneUtente
	 */
	public String getFineSessioneUtente() {
		// Same for fs; start and end are not checked against each other.
		return fineSessioneUtente;
	}

	/**
	 * Questo metodo imposta la data di fine della
	 * sessione di gioco associata all'utente.
	 * 
	 * @param fineSessioneUtente
	 */
	public void setFineSessioneUtente(String fineSessioneUtente) {
		this.fineSessioneUtente = fineSessioneUtente;
	}

	/**
	 * Questo metodo restiuisce il punteggio dell'utente nella 
	 * partita in corso.
	 * 
	 * @return punteggioUtente
	 */
	public String getPunteggioUtente() {
		// Score as the text of p; it is not parsed, so a non-numeric value passes through
		// unchanged.
		return punteggioUtente;
	}

	/**
	 * Questo metodo imposta il punteggio dell'utente nella 
	 * partita in corso.
	 * 
	 * @param punteggioUtente
	 */
	public void setPunteggioUtente(String punteggioUtente) {
		this.punteggioUtente = punteggioUtente;
	}

	/**
	 * Questo metodo restiuisce il nome della sua immagine 
	 * locale.
	 * @return imageProfileOpponent
	 */
	public String getImageProfileOpponent() {
		// Null when io is absent.
		return imageProfileOpponent;
	}

	/**
	 * Questo metodo imposta il nome dell'immagine 
	 * del profilo dell'avversario.
	 * @param imageProfile
	 */
	public void setImageProfileOpponent(String imageProfile) {
		this.imageProfileOpponent = imageProfile;
	}

	/**
	 * Questo metodo restituisce il nome del giocatore corrente 
	 * relativo alla partita in corso.
	 * 
	 * @return giocatoreCorrente 
	 */
	public String getGiocatoreCorrente() {
		// Null when gc is absent.
		return giocatoreCorrente;
	}

	/**
	 * Questo metodo imposta il nome del giocatore corrente 
	 * relativo alla partita in corso.
	 * 
	 * @param giocatoreCorrente 
	 */
	public void setGiocatoreCorrente(String giocatoreCorrente) {
		this.giocatoreCorrente = giocatoreCorrente;
	}
}
