package valdalia.datafetch;

import java.io.InputStream;

/**
 * Interfata pentru dezvoltatorii de data parsers
 *
 */
public interface IDDataParser 
{
		/**
		 * Parseaza datele
		 * return true daca parsarea a avut succes
		 * @param data
		 */
		public boolean Parse(String data);
		
		/**
		 * Citeste dintr-un fisier
		 * @param filePathName
		 */
		public boolean ReadFromFile(String filePathName);

		/**
		 * Returneaza true daca a reusit sa scrie in fisier
		 * @param fileName
		 */
		public boolean WriteToFile(String fileName);
		
		/**
		 * Parse function for streams
		 * @param stream
		 */	
		public boolean Parse(InputStream stream);	

}
