package com.fenriro.advlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gestione file delle immagini scaricate
 */
public class FileCache {

	/**
	 * Files not modified for more than this many days are deleted whenever a FileCache is built.
	 */
	private final int cacheDays = 30 ;							// Numero di giorni di validita' della cache
	private final String logTag = "FileCache" ;					// Tag per logging

	private Context context = null ;							// Context di chiamata
	private File cacheDir ;										// File associato all'unita' logica desiderata	
	
	/**
	 * Costruttore
	 * @param context Context chiamante
	 * @param directory File dell'unita' logica desiderata
	 */
	public FileCache(Context context, String directory) {	
		// Uses the named directory on external storage when it is mounted, otherwise the app's
		// internal cache directory.
		this.context = context;
		//Trovo la directory temporanea di sistema
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			cacheDir = new File(Environment.getExternalStorageDirectory(),directory);
		else
			cacheDir = context.getCacheDir() ;
		//Se la directory non esiste, e' creata
		if (cacheDir!=null && !cacheDir.exists()) {
			try {
				Log.d(logTag,"Risultato creazione " + cacheDir.getAbsolutePath() + " directory: " + cacheDir.mkdirs()) ;
			}
			catch (SecurityException e ) {
				// Returning here skips cleanCache for this instance.
				Log.d(logTag,"Errore mkdirs() directory " + cacheDir);	
				return ;				
			}
		}
		// Pulizia cache
		cleanCache() ;
	}
	
	/**
	 * Restituisce il file relativo ad una URL di riferimento
	 * @param url URL di riferimento
	 * @return Drawable associato alla URL. Null in caso di errori
	 */
	public BitmapDrawable getFile(String url) {	
		BitmapDrawable res = null ;
		// The cache key is the URL's hashCode in decimal, possibly with a leading minus. URLs with
		// equal hashes share one file.
		String filename = String.valueOf(url.hashCode()) ;
		File f = new File(cacheDir, filename) ;
		// A file that exists but does not decode as an image yields null.
		if (f!=null && f.exists()) {
			FileInputStream fis = null ;
			try { fis = new FileInputStream(f) ; }
			catch (FileNotFoundException e) { return res ; }
			if (fis==null)
				return res ;
			Bitmap bmp = BitmapFactory.decodeStream(fis);
			Log.d(logTag,"get file from cache - URL=" + url + " - bitmap="+bmp);
			if (bmp!=null)
				res = new BitmapDrawable(context.getResources(),bmp) ;
			try { fis.close(); } catch (IOException err) {}
		}
		return res ;
	}
	
	/**
	 * Dato un file scarica la risorsa
	 * @param url URL per scaricare il nuovo file
	 * @return Drawable scaricato. Null in caso di errori
	 */
	public BitmapDrawable writeFile(String url) {	
		BitmapDrawable res = null ;
		Log.d(logTag,"writeFile() on cache - URL=" + url);
		if (cacheDir!=null && url!=null) {
			String filename = String.valueOf(url.hashCode()) ;
			File f = new File(cacheDir, filename) ;
			FileOutputStream fos = null ;
			try {
				// The file is created or truncated before the download starts. If the download
				// fails, an empty file remains and getFile returns null for it; if the copy breaks
				// off, the partial file is deleted.
				fos = new FileOutputStream(f) ;
			} catch(FileNotFoundException ffe) {
				Log.d(logTag,"getFile() - FileOutputStream() - URL=" + url,ffe);
				return res ;
			}
			// Scarico l'immagine via HTTP
			InputStream is = AdvUtility.getImageStream(url) ;
			if (is==null) {
				if (fos!=null) {
					try { fos.close(); } catch (IOException err) {}
				}
			}
			else {
				boolean copied = copyStream(is, fos) ;
				try { fos.close(); } catch (IOException err) {}
				try { is.close(); } catch (IOException err) {}
				// Reads the bitmap back from the file just written rather than from the network
				// stream.
				if (copied)
					res = getFile(url) ;
				else
					f.delete() ;
			}
        }
		return res ;
	}
	
	/**
	 * Utility per la copia di un file da una InputStream ad una OutputStream 
	 * @param is
	 * @param os
	 * @return false se la copia si e' interrotta per un errore di lettura o scrittura
	 */
	private boolean copyStream(InputStream is, OutputStream os) {
		try {
			int bytesRead = 0;
			byte[] buffer = new byte[4096] ;
			while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1) {
				os.write(buffer, 0, bytesRead);
			}
		} 
		catch (Exception e) { return false ; } 
		return true ;
	}
	
	/**
	 * Esegue la pulizia dei file vecchi in cache
	 */
	private void cleanCache() {
		int cleaned = deleteOldFiles(cacheDir, cacheDays, true);
		Log.d(logTag,"Cleaned "+ cleaned +" files!");
	}
	
	/**
	 * Delete cached files older than a certain number of days.
	 * 
	 * @param cacheDir The cache directory to delete all files older than {@code numDays}
	 * @param numDays The day limit files which are older than this will be deleted
	 * @param recursive If this is true then all sub-directories will also be cleaned. And
	 *            if the sub-directory is empty then it will be deleted.
	 * @return The number of deleted files
	 */
	private int deleteOldFiles(File cacheDir, long numDays, boolean recursive) {
		int deletedFiles = 0;
		// numDays below 1, or a missing directory, deletes nothing.
		if (numDays < 1 || cacheDir == null || !cacheDir.exists() || !cacheDir.isDirectory()) {
			return deletedFiles;
		}
		// One day is 86,400,000 ms, and 30 days is 2,592,000,000 ms, which exceeds the int range.
		// The 1000L keeps the product in long.
		final long limit = (1000L * 60 * 60 * 24) * numDays;
		final long now = System.currentTimeMillis();
		for (final String filename : cacheDir.list()) {
			final File file = new File(cacheDir, filename);
			if (file != null && file.exists()) {
				if (file.isFile()) {
					if ((now - file.lastModified()) > limit) {
						if (file.delete()) {
							deletedFiles++;
						}
					}
				} else if (file.isDirectory() && recursive) {
					deletedFiles += deleteOldFiles(file, numDays, recursive);
					// Delete the sub-directory if it's empty
					if (file.list().length == 0) {
						file.delete();
					}
				}
			}
		}
		return deletedFiles;
	}
}
