package valdalia.datafetch;

import android.util.Log;

import java.io.InputStream;

import valdalia.datafetch.IDAsyncDataFetcherContent.AsyncDataFetcherRequestMode;
import valdalia.helpers.Helpers;

public class IDHelper {
	public static boolean validateRequestParams(IDRequestParams params, AsyncDataFetcherRequestMode requestType) {
		
		// Params and a post body cannot both be given.
		if(params.getParams().size() > 0 && Helpers.isSet(params.getPostBody())) {
			// Can't have both params and postBody
			Log.e("IDDataFetcher", "Params and postBody cannot both be supplied");
			return false;
		}
		
		// Only POST and PUT may carry a post body. A null requestType with a body is rejected too.
		if( (requestType != AsyncDataFetcherRequestMode.POST) && (requestType != AsyncDataFetcherRequestMode.PUT) && Helpers.isSet(params.getPostBody())) {
			// Only allow postBody in a POST or PUT request
			Log.e("IDDataFetcher", "postBody only allowed in POST or PUT requests");
			return false;
		}
		
		return params.validateRequestParams();
	}
	
	/**
	 * Returns a custom stream parser that passes the stream to the given parser,
	 * or null if no parser is given
	 * @param parser
	 */
	public static IDCustomStreamParser getCustomStreamParser(final IDDataParser parser) {
		// The wrapper ignores the content argument and the parser's boolean result.
		return parser != null ? new IDCustomStreamParser() {
    		
    		@Override
    		public void Parse(InputStream inputStream, IDAsyncDataFetcherContent content) {
    			parser.Parse(inputStream);
    		}
    	} : null;
	}
}
