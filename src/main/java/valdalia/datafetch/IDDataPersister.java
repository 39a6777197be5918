package valdalia.datafetch;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;

/** 
 * Stores data files and version strings; only cache storage is supported
 *
 */
public class IDDataPersister 
{

	
	//The directory where cache data is saved and loaded from
	private static File _cacheDir;
	private static boolean hasBeenInitialized = false;
	private static IDDataPersisterPath path;

	private static SharedPreferences sharedPreferences;
	
	private IDDataPersister() {}
	
	public static void init(IDDataPersisterPath initPath, File cacheDir, SharedPreferences sharedPreferencesRef, Context context){
		switch(initPath){
		
		case CACHE:
			_cacheDir = cacheDir;
			hasBeenInitialized = true;
			path = IDDataPersisterPath.CACHE;
			sharedPreferences = sharedPreferencesRef;
			break;
		
		}
	}
	
	/**
	 * @param storageWhere
	 * @return The path as a string
	 */
	public static String getDirectoryForPathType(IDDataPersisterPath storageWhere){
		
		// Every file path depends on init having run; before that this method throws.
		if(!hasBeenInitialized) throw new UnsupportedOperationException("The data persister has not been initialized");
		
		switch(storageWhere){
		
		case CACHE:
			return _cacheDir.getAbsolutePath();
		}
		return _cacheDir.getAbsolutePath();
	}
	
	/**
	 * Saves the data to the file (Only valid for cache data)
	 * @param filename
	 * @param data
	 * @return true if the data was written
	 */
	public static boolean saveDataToFile(String filename, byte[] data){

		if(!hasBeenInitialized) throw new UnsupportedOperationException("The data persister has not been initialized");
		
		// With CACHE as the only path, every save goes to the cache directory.
		switch(path){
		
		case CACHE:
			return saveDataToCache(filename, data);
		}
		return false;
	}
	
	public static String loadDataFromFile(String filename){
		
		if(!hasBeenInitialized) throw new UnsupportedOperationException("The data persister has not been initialized");
		
		String data = null;
		 
		switch(path){
		
		case CACHE:
			data = loadDataFromCache(filename);
			break;
		}
		return data;
	}
	
	
	/**
	 * Save any data to shared preferences
	 * @param key A key to save the data to
	 * @param data The data to save
	 */
	public static void saveToSharedPreferences(String key, String data)
	{
	    SharedPreferences.Editor prefEditor = sharedPreferences.edit();
	    prefEditor.putString(key, data);
	    // commit() writes synchronously, so the version is stored before the method returns.
	    prefEditor.commit();
	}
	
	/**
	 * Get string data from shared preferences
	 * @param key The key to retrive the data
	 * @return The data as a string, or null if they key does not exist
	 */
	public static String getFromSharedPreferences(String key)
	{
		return sharedPreferences.getString(key, null);
	}
	
	public static IDDataPersisterPath getStorageType(){
		return path;
	}

	private static String loadDataFromCache(String filename){
		try
		{

			StringBuilder stringBuilder = new StringBuilder();
		    
		    File file = new File(_cacheDir, filename);

			// Always true; when the file is missing or a read fails, null is returned.
			if (file != null)
			{
				try {
					BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
					try {
						String line;
						while ((line = bufferedReader.readLine()) != null) 
						{
						   // Lines are joined without their line breaks.
						   stringBuilder.append(line);
						}
					} finally {
						bufferedReader.close();
					}
				}
				catch (IOException e)
				{
					return null;
				}
			}
	        
	        return stringBuilder.toString();
		}
		catch(Exception e)
		{
			
		}
		
	        
	    return null;
	}
	
	/**Saves data to the cache
	 * @param filename
	 * @param data
	 * @return true if the data was written
	 */
	private static boolean saveDataToCache(String filename, byte[] data) {
		
		 try {
			 File file = new File(_cacheDir, filename);
			 
			 OutputStream output = new FileOutputStream(file);
			 try {
				 output.write(data);
			 } finally {
				 output.close();
			 }
			 
				 return true;
			} catch (IOException e) {
				return false;
			}
	    }
	
	/**checks if a file at a given path exists 
	 * @param pathName
	 */
	public static boolean doesFileExistAtPath(String pathName)
	{
			// pathName is taken as given, not resolved against the cache directory.
			File file = new File(pathName);
			
			return file.exists();
	}
	
	/**Not supported. */
	public void deleteAllFilesInDirectory(IDDataPersisterPath directoryPath)
	{
		throw new UnsupportedOperationException();
	}
	
	/**Not supported. */
	public  void deleteAllFilesInDirectory(IDDataPersisterPath directoryPath, int verbose)
	{
		throw new UnsupportedOperationException();
	}
	
	public static boolean hasBeenInitialized()
	{
		return hasBeenInitialized;
	}


	/**
	 * Describes where data is stored.
	 * CACHE: the cache directory passed to init
	 */
	public static enum IDDataPersisterPath 
	{
		CACHE,
	}
}
