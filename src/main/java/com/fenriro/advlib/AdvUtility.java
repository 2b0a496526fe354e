package com.fenriro.advlib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Classe con utility collegata alla pubblicita'
 *
 */
public final class AdvUtility {

	// Valori possibili per la risoluzione dello schermo
	public static final String RESOLUTION_SMALL = "SMALL" ;
	public static final String RESOLUTION_NORMAL = "NORMAL" ;
	public static final String RESOLUTION_LARGE = "LARGE" ;

	// Valori possibili per l'orientazione dello schermo
	public static final String ORIENTATION_PORTRAIT = "PORTRAIT" ;
	public static final String ORIENTATION_LANDSCAPE = "LANDSCAPE" ;

	// Valori possibili per la dimensione iniziale della Splash screen
	public static final String SPLASH_ORIGINAL_SMALL_CONST = "ORIGINAL_SMALL" ;
	public static final String SPLASH_ORIGINAL_BIG_CONST = "ORIGINAL_BIG" ;

	// Valore della costante per segnalare che non bisogna visualizzare la splash screen,
	// ma invece bisogna usare quella locale
	public static final String SPLASH_DEFAULT_CONST = "LOCAL" ;	
	
	// Valore della costante per segnalare che non bisogna visualizzare nessun banner
	public static final String BANNER_NOSHOW_CONST = "NOSHOW" ;
	public static final String BANNER_DEFAULT_CONST = "ADMOB" ;

	//
	// Tag for logging
	//
	public static final String TAG = "AdvUtility" ;

	/**
	 * Thread per leggere il contenuto testuale di una URL
	 */
	public static class ConnectionThread implements Runnable {
		/**
		 * Callers start the thread, wait on it with join for a bounded time, then call getResult.
		 * The fetch itself sets no timeout.
		 */
		private URL						url			= null ;
		private Thread					thread		= null ; 
		private StringBuffer			result 		= new StringBuffer() ;		
		private Exception				error		= null ;
		
		public ConnectionThread(URL url) {
			this.url = url ;
		}
		
		/**
		 * Starting again interrupts any previous thread but does not wait for it. Both threads
		 * write to the same result and error fields.
		 */
		public Thread start() {			
			if (thread!=null) {
				thread.interrupt() ;
			}	
			thread = new Thread(this) ;			
			thread.start() ;			
			return thread ;			
		}
		
		@Override
		public void run() {
			// Pre-set to a timeout error so that getResult, if called before run finishes, throws
			// instead of returning partial text. It is cleared only after the whole body has been
			// read.
			error = new Exception("Errore : Connection Timeout") ;
			result = new StringBuffer() ;
			BufferedReader in = null ;
			try {
				URLConnection conn = url.openConnection() ;
				in = new BufferedReader(new InputStreamReader(conn.getInputStream())) ;
				String inputLine;
				while ((inputLine = in.readLine()) != null)
					result.append(inputLine + "\n") ;
				in.close() ;
				error = null ;
			}
			catch (Exception e) {
				error = e ;
				if (in != null) {
					try { in.close() ; } catch (IOException ioe) {}
				}
			}
		}
		
		/**
		 * Only interrupts and forgets the thread. It does not wait for run to end.
		 */
		public void stop() {
			if (thread!=null) {
				thread.interrupt() ;
			}
			thread = null ;
		}
		
		/**
		 * The text has every line ending in \n. Any stored error is thrown, including the pre-set
		 * timeout one.
		 */
		public String getResult() throws Exception {	
			if (error!=null)
				throw error ;
			else
				return result.toString() ;			
		}		
	}
	
	/**
	 * Recupera dal server la stringa per il banner 
	 * @param strBannerURL URL da cui leggere la configurazione del banner
	 * @param resolution
	 * @return [0] Immagine banner; [1] URL back del banner
	 */
	public static String[] getBanner(String strBannerURL, String resolution) {	
		// The first line starting with ADMOB, NOSHOW or the resolution decides the result. Any
		// failure, or no matching line, yields the one-element ADMOB default, so the result is
		// never null.
		String[] appoBanner ;
		try {
			// Chiamo il thread di recupero banner con un timeout di 5 secondi			
			URL url = new URL(strBannerURL) ;
			ConnectionThread ct = new ConnectionThread(url) ;
			Thread t = ct.start() ;
			// Waits at most 5000 ms. An interrupt only ends the wait early.
			try { t.join(5000) ; } catch (InterruptedException ie) {}
			ct.stop() ;			
			// Eseguo il parsing della stringa ottenuta dal server
			String[] array = ct.getResult().split(System.getProperty("line.separator")) ;
			// run joins lines with \n, so this split separates them when line.separator is \n, as
			// on Android.
			if (array!=null)
				for (String e : array) {
					if (e!=null) {
						if (e.startsWith(AdvUtility.BANNER_DEFAULT_CONST)) {
							appoBanner = new String[1] ;
							appoBanner[0] = AdvUtility.BANNER_DEFAULT_CONST ;
							return appoBanner ;
						}
						if (e.startsWith(AdvUtility.BANNER_NOSHOW_CONST)) {
							appoBanner = new String[1] ;
							appoBanner[0] = AdvUtility.BANNER_NOSHOW_CONST ;
							return appoBanner ;
						}
						// A resolution line must contain '#'. Without it substring throws, the
						// catch swallows it, and the next line is tried.
						appoBanner = new String[2] ;
						try {							
							// Verifico i dettagli del banner con la stessa risoluzione
							if (e.startsWith(resolution)) {					
								// Skips the resolution and one separator character. With
								// resolution NORMAL, 'NORMAL|img#link' gives 'img' and 'link',
								// split at the first '#'.
								e = e.substring(resolution.length()+1) ;
								appoBanner[0] = e.substring(0, e.indexOf("#")) ;
								appoBanner[1] = e.substring(e.indexOf("#")+1) ;
								return appoBanner ;								
							}
						} 
						catch (Exception e1) {} 
					}
				}	
		} 
		catch (Exception e) {
			Log.d(TAG,"getBanner() - Eccezione!",e) ;
		}
		// Non trovo la stringa con i dati di configurazione del banner 
		appoBanner = new String[1] ;
		appoBanner[0] = AdvUtility.BANNER_DEFAULT_CONST ;
		return appoBanner ;			
	}
	
	/**
	 * Recupera l'InputStream di una risorsa
	 * @param strBannerURL URL della risorsa
	 * @return Lo stream della risorsa, null in caso di errori
	 */
	public static InputStream getImageStream(String strBannerURL) {	
		// Connect and read timeouts are both 5000 ms. The caller owns the returned stream and must
		// close it. null means the request failed.
		InputStream is = null ;
		try {
			HttpGet httpRequest = new HttpGet(strBannerURL) ;
			HttpParams httpParameters = new BasicHttpParams() ;
			int timeoutConnection = 5000 ;		
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection) ;
			int timeoutSocket = 5000 ;
	        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket) ;
	        HttpClient httpclient = new DefaultHttpClient(httpParameters) ;
	        HttpResponse httpResponse = httpclient.execute(httpRequest) ;
	        HttpEntity httpEntity = httpResponse.getEntity() ;
	        is = httpEntity.getContent() ;
	        if (is == null)
	        	is = null ;
		} 
		catch (Exception e) {
			Log.d(TAG,"getImageStream()",e) ;
		}		
		return is ;
	}
	
	/**
	 * Display.getSize exists only from API 13. On older platforms the call throws
	 * NoSuchMethodError, and the deprecated width and height getters are used instead.
	 */
	@TargetApi(13)
	private static Point getDisplaySize(final Display display) {

	    final Point point = new Point(0, 0);
	    try {
	        display.getSize(point);	      
	    } catch (NoSuchMethodError e) {
	        point.x = display.getWidth();
	        point.y = display.getHeight();
	    }
	    return point;
	
	}
	
	/**
	 * Recupera le informazioni relative allo schermo del device
	 * @param activity Activity attiva
	 * @return Un array di String con [0] Risoluzione ; [1] Orientazione ; [2] Dimensione della splash screen
	 */
	public static String[] getScreenData(Activity activity) {	
		// Falls back to 320x480 when there is no display or the reported size has a zero side.
		Display mydisplay = activity.getWindowManager().getDefaultDisplay() ;
		int mywidth = 320 ;
		int myheight = 480 ;
		if (mydisplay!=null) {
			Point size =  getDisplaySize(mydisplay);
			if (size.x != 0 && size.y != 0) {
				mywidth = size.x;
				myheight = size.y;	
			}
		}
		// Height up to 480 is SMALL, 481 to 799 is NORMAL, and 800 or more is LARGE. A square
		// screen counts as landscape. A width over 320 selects the big splash.
		String[] myScreen = new String[3] ;
		// Individuazione della risoluzione in base all'altezza
		myScreen[0] = myheight < 800 ?
				(myheight <= 480 ? RESOLUTION_SMALL : RESOLUTION_NORMAL) : 
				RESOLUTION_LARGE ;
		// Individuazione orientazione dello schermo
		myScreen[1] = mywidth >= myheight ? ORIENTATION_LANDSCAPE : ORIENTATION_PORTRAIT ;
		myScreen[2] = mywidth > 320 ? SPLASH_ORIGINAL_BIG_CONST : SPLASH_ORIGINAL_SMALL_CONST ;
		return myScreen ;	
	}

	/**
	 * Recupera il nome del campo della splash screen da visualizzare
	 */
	public static String getSplashScreen(String strBannerURL, String resolution) {	
		// Returns the text after the resolution and one separator character from the first
		// matching line. It returns null if a LOCAL line comes first, nothing matches, the 3000 ms
		// wait runs out or any error occurs.
		String result = null ;
		try {		
			// Chiamo il thread di recupero splash screen con un timeout di 3 secondi			
			URL url = new URL(strBannerURL) ;
			ConnectionThread ct = new ConnectionThread(url) ;
			Thread t = ct.start() ;
			try { t.join(3000) ; } catch (InterruptedException ie) {}
			ct.stop() ;
			String buffer = ct.getResult() ;
			if (buffer!=null) {
				String[] array = buffer.split(System.getProperty("line.separator")) ;
				if (array==null)
					return result ;
				for (String e : array) {
					if (e!=null) {
						if (e.startsWith(AdvUtility.SPLASH_DEFAULT_CONST)) 
							return result ;
						if (e.startsWith(resolution)) {
							e = e.substring(resolution.length()+1) ;
							result = e ;
							break;
						}					
					}
				}	
			}
		} 
		catch (Exception e) {
			Log.d(TAG,"getSplashScreen() - Eccezione!",e) ;
		}			
		return result ;
	}
	
	/**
	 * Costruisce l'oggetto che mostra il banner
	 * @param activity Activity che visualizza il banner
	 * @param resolution Risoluzione dello schermo
	 * @param strBannerURL URL da usare per recuperare le informazioni per il banner
	 * @param adUnitId Id dell'unita' pubblicitaria AdMob
	 * @param testEmulator Flag per gestione dello sviluppo
	 * @param deviceId Gestione test device per Admob
	 * @return [0] Widget del banner (null se non va mostrato); [1] URL dell'immagine; [2] URL del sito
	 */
	public static Object[] getBannerView(Activity activity, String resolution, String strBannerURL, String adUnitId, String testEmulator, String deviceId) {

		// Recupero dati banner da usare
		String[] strImgBanner = AdvUtility.getBanner(strBannerURL, resolution) ;
		// Creo l'immagine relativa
		if (strImgBanner!=null && strImgBanner[0].compareTo(AdvUtility.BANNER_NOSHOW_CONST)==0) {
			// Non c'e' nulla da mostrare
			return new Object[] { null } ;
		}
		else {
			// Returns one element for NOSHOW and three otherwise. The AdMob view starts loading at
			// once and leaves both URL slots null. In the ImageView case the caller draws the
			// image from slot 1 and opens the site from slot 2.
			if (strImgBanner[0].compareTo(AdvUtility.BANNER_DEFAULT_CONST)==0) {
				AdView myAd = new AdView(activity) ;
				myAd.setAdUnitId(adUnitId) ;
				myAd.setAdSize(AdSize.SMART_BANNER) ;
				AdRequest.Builder builder = new AdRequest.Builder();
				// testEmulator must not be null. Only the exact string true adds the emulator as a
				// test device.
				if (testEmulator.equals("true")) {
					builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
				}
				// deviceId is a comma-separated list. StringTokenizer skips empty tokens.
				if (deviceId != null) {
					StringTokenizer parsedDeviceIds = new StringTokenizer(deviceId, ",");
					while (parsedDeviceIds.hasMoreTokens()) {
					 String AdMobDeviceId = parsedDeviceIds.nextToken();
					 	builder.addTestDevice(AdMobDeviceId);
					}
				}
				AdRequest adRequest = builder.build();
				myAd.loadAd(adRequest) ;
				return new Object[] {
					 myAd,
					 null,
					 null
				 } ;
			}
			else
				return new Object[] {
					 new ImageView(activity),// Widget per mostrare il banner
					 strImgBanner[0],		 // URL per disegnare l'immagine
					 strImgBanner[1]		 // URL per visualizzare il sito
				 } ;
		}		
	}
	
	/**
	 * Task specializzato per il fetch di una URL
	 *
	 */
	public static class FetchURLTask extends AsyncTask<String, Void, Void> {

        /**
         * Fire-and-forget GET of data[0] with 5000 ms connect and read timeouts. The response body
         * is discarded and failures are only logged.
         */
        @Override
        protected Void doInBackground(String... data) {
        	HttpClient client = new DefaultHttpClient() ;
        	try {
        		HttpGet request = new HttpGet(data[0]) ; 
        		HttpParams httpParameters = new BasicHttpParams() ;
        		int timeout = 5000 ;        		
        		HttpConnectionParams.setConnectionTimeout(httpParameters, timeout) ;
        		int timeoutSocket = 5000 ;
        		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket) ;
        		client = new DefaultHttpClient(httpParameters) ;
				ResponseHandler<String> responseHandler = new BasicResponseHandler() ;
				client.execute(request, responseHandler) ;
				
        	}
        	catch (Exception e) {
        		Log.d(TAG,"FetchURLTask()",e) ;
        	}
	        // Runs after both success and failure, releasing the client's connections.
	        if (client!=null) 
        		if (client.getConnectionManager()!=null) 
        			client.getConnectionManager().shutdown() ;
			return null;
        }
        
    }
}
