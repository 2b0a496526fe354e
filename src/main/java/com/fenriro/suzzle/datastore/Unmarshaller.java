package com.fenriro.suzzle.datastore;

import android.util.Log;

import java.io.StringReader;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/** 
 * La classe in oggetto conterrà il riferimento al metodo statico
 * invocato per deserializzare il messaggio ricevuto 
 * in formato XML
 */
public class Unmarshaller {

	/**
	 * Questo metodo deserializza il flusso XML ricevuto 
	 * e lo converte nell'oggetto della classe indicata
	 * 
	 * @param xmlString flusso XML ricevuto
	 * @param servClass classe dell'oggetto da restituire
	 * 
	 * @return oggetto deserializzato, oppure null in caso di errore
	 */
	public static IServiceData deserialize(String xmlString , Class<? extends IServiceData> servClass) {
		Serializer serializer = new Persister();
		IServiceData result = null;
		StringReader xmlReader = new StringReader(xmlString);
		try {
			// strict=false skips any elements and attributes that servClass does not map.
			result = serializer.read(servClass, xmlReader,false);
		} catch(Exception ex) {
			// Any failure, including a missing required element, is logged and swallowed. Callers
			// get null and must check for it.
			Log.e("ERROR-SIMPLE XML FRAMEWORK", ex.getMessage());
		}
		return result;
	}
}
