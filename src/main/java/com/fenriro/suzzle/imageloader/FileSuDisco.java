/*
 * Keeps a disk cache of bitmaps in an "img" folder under the app's external cache directory, or
 * under the internal cache directory when the external one is unavailable. Each URL maps to a file
 * named after its hashCode, so salva writes to the same path that getFile returns. All three
 * methods lock on imageDir, so writes, lookups and the cleanup pass do not interleave.
 */
package com.fenriro.suzzle.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class FileSuDisco
{
	private File imageDir = null;
	
	public FileSuDisco(Context context)
	{
		// crea Directory
		File baseDir = context.getExternalCacheDir();
		
		if (baseDir == null)
		{
			baseDir = context.getCacheDir();
		}
		
		if (!baseDir.exists())
		{
			baseDir.mkdirs();
		}
		
		imageDir = new File(baseDir,"img");
		
		if (!imageDir.exists())
		{
			imageDir.mkdirs();
		}
	}// costruttore
	
	public void salva(Bitmap bm,String url)
	{
		FileOutputStream fileOutputStream = null;
		try
		{
			synchronized (imageDir)
			{
				// Example: a URL whose hashCode is -42 is stored as img/-42, so two URLs with
				// equal hashCodes share one file.
				File file = new File(imageDir,String.valueOf(url.hashCode()));
				fileOutputStream = new FileOutputStream(file);
				// PNG is lossless, so the quality value 70 has no effect.
				bm.compress(Bitmap.CompressFormat.PNG,70,fileOutputStream);
			}
		}
		catch (Exception e)
		{
			Log.e("FileSuDisco",e.getMessage());
			e.printStackTrace();
		}
		finally
		{
			if (fileOutputStream != null)
			{
				try
				{
					fileOutputStream.close();
				}
				catch (IOException e)
				{
					Log.e("FileSuDisco",e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}// salva
	
	public File getFile(String url)
	{
		try
		{
			synchronized (imageDir)
			{
				return new File(imageDir,String.valueOf(url.hashCode()));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}// getFile

	public void cancella()
	{
		synchronized (imageDir)
		{
			File[] files = imageDir.listFiles();
			
			if (files != null)
			{
				for (File file : files)
				{
					// The cutoff is now minus 86,400,000 ms, compared with each file's
					// last-modified time.
					if (file.lastModified() < (new Date().getTime() - 1000 * 60 * 60 * 24))
					{
						// cancella file se piu vecchio di un giorno
						file.delete();
					}
				}
			}
		}
	}// cancella
}
