package com.fenriro.suzzle.datastore;

/**
 * Questa classe è un'interfaccia marker che viene implementata da tutte
 * quelle classi che contengono i dati da registrare o recuperare 
 * dal web service
 */
public interface IServiceData {

}
