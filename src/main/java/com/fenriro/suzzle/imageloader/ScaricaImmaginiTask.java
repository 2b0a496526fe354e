/*
 * Loads one image for an ImageView off the UI thread. It tries a shared in-memory map first, then
 * the disk cache in FirstActivity.s_fileSuDisco, and finally an HTTP download, which it scales and
 * saves to disk. The view's tag acts as the request marker and is checked before and after the
 * work and again in onPostExecute, so a view reused for another URL is not given this result.
 * Images found on disk or saved after download go into the memory cache, which is trimmed when
 * heap use is high or when it holds too many entries.
 */
package com.fenriro.suzzle.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.fenriro.suzzle.FirstActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedHashMap;

public class ScaricaImmaginiTask extends AsyncTask<String,Void,Bitmap>
{
	ImageView imageView;
	String		currentUrl;
	/**
	 * Half the VM's maximum heap; putInCache compares used heap (total minus free) against it.
	 */
	static long	cacheLimit					= (Runtime.getRuntime().maxMemory() / 2);
	
	/**
	 * Access order is true, so iteration starts at the least recently used entry, and trimCache
	 * evicts from there. The map is shared by all tasks, so every access locks on it.
	 */
	private static final LinkedHashMap<String,Bitmap> memoryCache = new LinkedHashMap<String,Bitmap>(25,0.75f,true);
	
	public ScaricaImmaginiTask(ImageView imageView)
	{
		this.imageView = imageView;
	}
	
	@Override
	protected Bitmap doInBackground(String... params)
	{
		if (isCancelled()) return null;
		currentUrl = params[0];
		Bitmap bitmap = null;
		// vero solo se la bitmap viene dal file o da un download salvato con successo
		boolean storeInCache = false;
		
		try
		{
			// A null tag throws here, and the outer catch turns that into a null result.
			if (imageView.getTag().equals(currentUrl) == false) return null;
			bitmap = getFromCache(currentUrl);
			if (bitmap == null)
			{
				bitmap = loadFromFile(currentUrl);
				if (bitmap != null)
				{
					storeInCache = true;
				}
				else
				{
					// download e redimensionamento immagini URL
					try
					{
						URL url = new URL(currentUrl);
						URLConnection urlConnection = url.openConnection();
						urlConnection.setConnectTimeout(3000);
						urlConnection.setReadTimeout(5000);
						InputStream in = urlConnection.getInputStream();
						bitmap = BitmapFactory.decodeStream(in);
						in.close();
					}
					catch (Exception e)
					{
						Log.e("ScaricaImmaginiTask","Errore download "+e.getMessage()+" - "+e.toString());
					}
					catch (Throwable ex)
					{
						// Catches Errors during the download and decode. On OutOfMemoryError the
						// cache is halved, for example from 40 entries to 20, and the task then
						// returns null.
						Log.e("ScaricaImmaginiTask","Errore download "+ex.getMessage());
						if (ex instanceof OutOfMemoryError)
						{
							synchronized (memoryCache)
							{
								trimCache(memoryCache.size() / 2); // dimezza la cache
							}
						}
					}
					
					if (bitmap == null) return null;
					
					// Example: a 400x300 image becomes 186x140, since 400*140/300 is 186 after
					// integer division. Images 140 pixels high or less are kept unchanged.
					int bitmapHeight = 140;
					if (bitmap.getHeight() > bitmapHeight)
					{
						Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,bitmap.getWidth() * bitmapHeight / bitmap.getHeight(),bitmapHeight,false);
						
						if (scaledBitmap != null)
						{
							bitmap = scaledBitmap;
						}
					}
					
					try
					{
						// salva catches its own I/O errors, so storeInCache becomes true once the
						// call returns.
						FirstActivity.s_fileSuDisco.salva(bitmap,currentUrl);
						storeInCache = true;
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}
		catch (Exception ex)
		{
			bitmap = null;
			ex.printStackTrace();
		}
		if (storeInCache)
		{
			try
			{
				putInCache(currentUrl,bitmap);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		// Checked again because the view may have been bound to another URL while the work ran.
		if (isCancelled()) return null;
		if (imageView.getTag().equals(currentUrl) == false) return null;
		
		return bitmap;
	}// doInBackground
	
	@Override
	protected void onPostExecute(Bitmap bitmap)
	{
		if (isCancelled()) return;
		if (imageView.getTag().equals(currentUrl) == false) return;
		if (bitmap != null)
		{
			TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] { new ColorDrawable(Color.TRANSPARENT),new BitmapDrawable(imageView.getContext().getResources(),bitmap) });
			this.imageView.setImageDrawable(transitionDrawable);
			transitionDrawable.startTransition(10);
		}
		imageView.requestLayout();
	}// onPostExecute
	
	private Bitmap loadFromFile(String currentUrl)
	{
		File file = null;
		Bitmap ris = null;
		file = FirstActivity.s_fileSuDisco.getFile(currentUrl);
		if (file != null && file.exists())
		{
			try
			{
				FileInputStream in = new FileInputStream(file);
				// An unreadable file decodes to null, which sends the caller on to the download.
				ris = BitmapFactory.decodeStream(in,null,null);
				in.close();
			}
			catch (FileNotFoundException ex1)
			{
				Log.e("ScaricaImmaginiTask","ERRORE getBitmapFromFile, url: "+currentUrl);
				ex1.printStackTrace();
			}
			catch (Exception ex2)
			{
				Log.e("ScaricaImmaginiTask","ERRORE getBitmapFromFile, url: "+currentUrl);
				ex2.printStackTrace();
			}
		}

		return ris;
	}// loadFromFile

	private void putInCache(String currentUrl,Bitmap b)
	{
		if (b != null)
		{
			synchronized (memoryCache)
			{
				if (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() > cacheLimit)
				{
					trimCache(memoryCache.size() / 2); // dimezza la cache
				}
				memoryCache.put(currentUrl,b);
				// At 100 entries the cache keeps only the 25 most recently used.
				if (memoryCache.size() >= 100)
				{
					trimCache(25);
				}
			}
		}
	}// putInCache

	private void trimCache(int size)
	{
		try
		{
			// Callers already hold the memoryCache lock.
			while (memoryCache.size() > size)
			{
				Object key = memoryCache.keySet().iterator().next();
				if (key != null) memoryCache.remove(key);
			}
		}
		catch (Exception e)
		{
			Log.e("ScaricaImmaginiTask","ERRORE aggiungiBitmapInCache: "+e.getMessage());
		}
	}// trimCache

	private Bitmap getFromCache(String key)
	{
		synchronized (memoryCache)
		{
			Bitmap ris = memoryCache.get(key);
			if (ris == null) return null;
			return ris;
		}
	}// getFromCache

	/**
	 * Clears only the memory map; files on disk are kept.
	 */
	public static void clearCache()
	{
		synchronized (memoryCache)
		{
			memoryCache.clear();
		}
	}// clearCache
}
