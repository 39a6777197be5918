package valdalia.datafetch;

import java.io.IOException;
import java.io.InputStream;

/**
 * Lets a request consume the response body itself instead of having it buffered or written to
 * disk.
 */
public interface IDCustomStreamParser { 
	
	/**
	 * Parses the server response directly from the HTTP stream, without first reading it into memory.
	 * 
	 * @param is the response stream
	 * @param content the content the response belongs to
	 * @throws IOException if reading the stream fails
	 */
	void Parse(InputStream is, IDAsyncDataFetcherContent content) throws IOException;
}
