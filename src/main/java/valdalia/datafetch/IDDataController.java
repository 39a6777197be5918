package valdalia.datafetch;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import valdalia.datafetch.IDAsyncDataFetcherContent.AsyncDataFetcherQueuePriority;
import valdalia.datafetch.IDAsyncDataFetcherContent.AsyncDataFetcherRequestMode;

/**
 * JSON/Image data fetcher
 * 
 * Subclasses implement the load callbacks. Data sources are registered with
 * registerDataSource; startGetData first loads the version source (if one is set)
 * and, once it has been parsed, fetches every registered data source whose
 * version is outdated.
 * 
 * The fetchFileIfNeededAndGetFilePathName returned filepathname IS NOT 
 * guaranteed to exist - on slow connections the file may not be saved to disk yet.
 */
public abstract class IDDataController implements IDDownloadDelegateI
{
	private HashMap<String, IDDataSource> dataSources;
	private IDAsyncDataFetcherQueue fetcherQueue;
	private int queuedDataSources;
	private IDDataControllerDelegateI callbackDelegate;
	
	//Versioning Support
	private IDDataSource versionSource = null;
	public static final String VERSION_TAG = "version";
	public static final String TEMP_FILE_TAG = "ideal_temp";
	
	private int sourcesFromCache;
	private boolean dataLoadedFromCache; //Did we load any data from cache at all?
	
	static RequestQueue requestQueue;
	static int timeout = 60000; // 60 second timeout


	/** datafile download datatype */
	public static enum IDDataControllerDataType {
		JSON, 
		IMAGE,
		SOUND,
		VIDEO,
		PDF
	}
	
	
	public IDDataController(){
		dataSources = new HashMap<String, IDDataSource>();
		fetcherQueue = IDAsyncDataFetcherQueue.getInstance();
		// -1 means startFetchData has not run yet, so no count has been set; it is distinct from
		// 0, which means every queued source has finished.
		queuedDataSources = -1;
		sourcesFromCache = 0;
		dataLoadedFromCache = false;
	}

	public abstract String getNewestVersionForDataSource(IDDataSource ds);
	
	public IDDataSource getDataSource(String DataID){
		return dataSources.get(DataID);
	}
	
	public void registerDataSource(IDDataSource ds, String dataId){
		dataSources.put(dataId, ds);
	}
	
	public int getQueuedDataSources(){
		return queuedDataSources;
	}
	
	public IDDataControllerDelegateI getCallbackDelegate() {
		return callbackDelegate;
	}

	public void setCallbackDelegate(IDDataControllerDelegateI callbackDelegate) {
		this.callbackDelegate = callbackDelegate;
	}
	
	public IDDataSource getVersionSource() {
		return versionSource;
	}

	public void setVersionSource(IDDataSource versionSource) {
		this.versionSource = versionSource;
	}

	private void startFetchData(){
		
		// The count is set before any fetch is pushed, because the version-match branch below
		// decrements it inside the same loop and may fire dataLoadComplete right away. With an
		// empty map it stays 0 and dataLoadComplete is never called.
		queuedDataSources = dataSources.size();

		if (dataSources.size() > 0){
			Iterator<Entry<String, IDDataSource>> iterator = dataSources.entrySet().iterator();
		       while (iterator.hasNext()){
		       		Map.Entry<String, IDDataSource> pairs = iterator.next();
		       		String dataID = pairs.getKey();
		       		IDDataSource ds = pairs.getValue();

				if (ds.hasData())
				{
					//Check version first, and if need be, redownload
		       			
		       		String currentVersion = ds.getDataVersion();
		       		if(currentVersion == null){
		       			currentVersion = "";
		       		}
		       		
		       		String serverVersion = getNewestVersionForDataSource(ds); //Grab the newest version
		       		if(serverVersion == null){
		       			serverVersion = "";
		       		}
		       		
					// With version checking off, a source that already has data is always
					// re-downloaded. Null versions were turned into "" above, so two missing
					// versions count as a match.
					if(!ds.GetVersionCheck() || currentVersion.compareTo(serverVersion) != 0) //The version is behind
					{       		    		  
						IDAsyncDataFetcherContent content = new IDAsyncDataFetcherContent(ds.getURL(),IDDataControllerDataType.JSON,dataID,AsyncDataFetcherQueuePriority.HIGH,this, ds.getRequestType());
						content.setHeaders(ds.getHeaders()); //Set custom header data
						fetcherQueue.push(content);
					}

					 else if (currentVersion.compareTo(serverVersion) == 0) //the version matches
					 {				 	 
						 queuedDataSources--;
						 OnDataLoadSuccesfull(dataID);
			    		 if(queuedDataSources == 0 && callbackDelegate != null){
			    			 callbackDelegate.dataLoadComplete();
			    		 }
					 }
				}
				else
				{
					// A source with no data is always downloaded, whatever its version.
					IDAsyncDataFetcherContent content = new IDAsyncDataFetcherContent(ds.getURL(),IDDataControllerDataType.JSON, dataID,AsyncDataFetcherQueuePriority.HIGH,this, ds.getRequestType());
					content.setHeaders(ds.getHeaders()); //Set custom header data
					fetcherQueue.push(content);
				}
			
		       }
		}
	}

	/**
	 * The VERSION_TAG id routes the version file through its own path. A registered data source
	 * with that id would be taken for the version file.
	 */
	public void OnSucces(IDAsyncDataFetcherContent content){
		//handle the version data source
		if(content.getDataID().compareTo(VERSION_TAG) == 0){
			if(content.getFileData() != null){
				// Saves the temp file; setData(true) parses it. It is renamed to the regular file only
				// after a good save and parse, so a corrupt download never replaces the stored copy.
				boolean didSetData = versionSource.saveToTempFile(content.getFileData()) && versionSource.setData(true);
				if(didSetData){
				
		    		if(versionSource.hasData()){ //The version file has been downloaded, parsed, and verified
		    			versionSource.renameTempFileToValidFile(); //Set the version file permanent
		    			startFetchData(); //Start loading the rest of the datasources
		    		}
				}
				else{
					OnFail(content); // file is corrupted
					return;
				}
			}
		}
		else{
	    	// A 304 answer or a body given to a stream parser comes here with no data.
	    	if(content.getDataType() == IDDataControllerDataType.JSON && content.getFileData() != null){
	    		
	    		IDDataSource ds = dataSources.get(content.getDataID());
	    		// A cache-satisfied source with no data yet is one that startGetData counted.
	    		boolean fromCache = ds.getSatisfiedWithCache() && !ds.hasData();
	    		
	    		// The server version is read before the save so the version recorded matches the
	    		// file being stored.
	    		String serverVersion = getNewestVersionForDataSource(ds); //Grab the newest version
	    		
	    		boolean didSetData = ds.saveToTempFile(content.getFileData()) && ds.setData(true); //Save the temp file
	    		
	    		if(didSetData){
		    		// The temp file is renamed and the new version is stored only after a good
		    		// parse, so a failed parse leaves the old file and version in place.
		    		ds.setDataAndSaveToFile(serverVersion);
		    		if(fromCache && --sourcesFromCache == 0){
		    			dataLoadedFromCache = true;
		    			if (callbackDelegate != null) callbackDelegate.dataLoadFromCacheComplete();
		    		}
		    		queuedDataSources--;
		    		if(queuedDataSources == 0 && callbackDelegate != null){
		    			callbackDelegate.dataLoadComplete();
		    		}
	    		}
	    		else{
					OnFail(content); // file is corrupted
					return;
				}
	    	}
	    	
	    	if(content.getDataType() == IDDataControllerDataType.IMAGE){
	    		//Dont set data on image types - they will have the fileData, and the set data functionality should
	    		//use the getFileData variable
		    }
		}
		// Runs for every content that did not fail, including the version file.
		OnDataLoadSuccesfull(content);
	}
	
	public void OnFail(IDAsyncDataFetcherContent content){
		if (callbackDelegate != null){
			callbackDelegate.dataLoadFailed();
		}
		OnDataLoadFail();
	}

	
	/**
	 * Call progress update, override by child class, passing the data to caller
	 * @param percentage
	 * @param dataID
	 */
	public void onProgressUpdate(IDAsyncDataFetcherContent content, int percentage, String dataID)
	{
		OnDataLoadProgressUpdate(percentage, dataID);
	}
	abstract public void OnDataLoadProgressUpdate(int percentage, String dataID);
	
	abstract public void OnDataLoadSuccesfull(String dataID);
	
	abstract public void OnDataLoadSuccesfull(IDAsyncDataFetcherContent content);
	
	abstract public void OnDataLoadFail();
	
	
	/**
	 * Returns the path at once, even while the download is still queued. A null URL gives null. An
	 * empty URL or dataID gives the path with no fetch. A non-null URL with a null dataID throws.
	 */
	public String fetchFileIfNeededAndGetFilePathName(String URL, String dataID, String fileNamePathName, IDDataControllerDataType type, AsyncDataFetcherRequestMode requestType, IDDownloadDelegateI delegate){
		
		if(URL == null){
			return null;
		}
		else if (URL.compareTo("") == 0 || dataID.compareTo("") == 0 ){
			return fileNamePathName;
		}
		
		
		if(!IDDataPersister.doesFileExistAtPath(fileNamePathName))
		{
			if (delegate == null)
			{
				// Requests passed to this controller are handled by OnSucces, which treats them as
				// registered sources only when their type is JSON.
				fetcherQueue.push(new IDAsyncDataFetcherContent(URL, fileNamePathName, type, dataID, AsyncDataFetcherQueuePriority.LOW, this));
			}
			else
			{
				//queue load with custom delegate
				fetcherQueue.push(new IDAsyncDataFetcherContent(URL, fileNamePathName, type, dataID, AsyncDataFetcherQueuePriority.LOW, delegate));
			}
		}	
		
		return fileNamePathName;
	}
	
	//WARNING: the file may not be saved to disk on slow connections when you return from this method
	public boolean fetchFileIfNeededAndGetBoolean(String URL, String dataID, String fileNamePathName, IDDataControllerDataType type, AsyncDataFetcherRequestMode requestType, IDDownloadDelegateI delegate){
		
		if(URL == null){
			return false;
		}
		else if (URL.compareTo("") == 0 || dataID.compareTo("") == 0 ){
			return false;
		}
		
		if(!IDDataPersister.doesFileExistAtPath(fileNamePathName))
		{
			IDAsyncDataFetcherContent content = new IDAsyncDataFetcherContent(URL, fileNamePathName, type, dataID, AsyncDataFetcherQueuePriority.LOW, (delegate == null ? this : delegate));
			fetcherQueue.push(content);
			return true;
		}	
	
		return (false);
	}
	
	public static void init(final Context context) {
		requestQueue = Volley.newRequestQueue(context);
	}
	
	/**
	 * Goes through the shared Volley queue, so init(Context) must have run first, or requestQueue
	 * is null. requestType must not be null, since switching on a null enum throws.
	 */
	@Deprecated
	public boolean fetchJsonAndGetBoolean(String URL, final String post_body, String dataID, String fileNamePathName, ArrayList<IDParam> argList, IDDataControllerDataType type, AsyncDataFetcherRequestMode requestType, IDDownloadDelegateI delegate, IDCustomStreamParser parser) {
		
		int method = 0;
		switch (requestType) {
    		case GET: 
    			method = Request.Method.GET;
    			break;
			case POST: 
				method = Request.Method.POST;
			break;	
			case PUT: 
				 method = Request.Method.PUT;
			break;
			case DELETE: 
	    		method = Request.Method.DELETE;
	    	break;
    	}
		
		JsonRequest<String> jsonRequest = new JsonRequest<String>(method, URL, post_body,
				new Response.Listener<String>() {
				      @Override
				      public void onResponse(String response) {
					    delegate.OnSucces(null);
				      }
				},
				new Response.ErrorListener() {
				      @Override
				      public void onErrorResponse(VolleyError error) {
				    	  // On error the delegate gets OnFail with null content.
				    	  delegate.OnFail(null);
				      }
				}
		) 
		{
		     @Override
		     protected Response<String> parseNetworkResponse(NetworkResponse response) {
		    	 try {
					// Parsing runs in parseNetworkResponse on Volley's worker thread. An
					// IOException is printed and the request fails.
					parser.Parse(new ByteArrayInputStream(response.data), null);
		    	 	} catch (IOException e) {
		    	 		e.printStackTrace();
		    	 		return Response.error(new ParseError(e));
		    	 	}
		    	 	return Response.success("", null);
		 		}
		};
		 
		// One retry with backoff multiplier 1.0, so both attempts use the 60000 ms timeout.
		jsonRequest.setRetryPolicy(new DefaultRetryPolicy(timeout, 1, (float) 1.0));
		requestQueue.add(jsonRequest);
		return true;
	}
	
	/**
	 * Fetch JSON data. This is a convenience method for fetching JSON data. You can also use the
	 * various fetchFileIfNeededXXXX.
	 * @param url The URL string
	 * @param params The request params, post body, headers and timeouts
	 * @param dataID DataID
	 * @param filePathName The filepath name
	 * @param type The IDDataControllerDataType
	 * @param delegate The {@link IDDownloadDelegateI} which has OnSUccess and OnFail capabilities
	 * @return boolean indicating if the url param was valid. Load may still fail. OnSucces/OnFail in the delegate will get triggered.
	 */
	public boolean fetchJsonAndGetBoolean(String url, IDRequestParams params, String dataID, String filePathName, IDDataControllerDataType type, AsyncDataFetcherRequestMode requestType, IDDownloadDelegateI delegate, IDCustomStreamParser parser) {
		// params must not be null. Only url and delegate are checked here.
		if(url == null || url.compareTo("")==0 || delegate == null)
		{
			return false;
		}
	
		IDAsyncDataFetcherContent content = new IDAsyncDataFetcherContent(url, type, filePathName, AsyncDataFetcherQueuePriority.LOW, delegate, params.getParams(), dataID, requestType);
		content.setPostBody(params.getPostBody());
		content.setStreamParser(parser);
		content.setHeaders(params.getHeaders());
		content.setTimeout(params.getConnectionTimeout(), params.getSocketTimeout());
		
		fetcherQueue.push(content);
		return true;
	}
	
	public void setMaxConnections(int maxConnections) {
		// A value below 1 is ignored, so the queue always keeps at least one connection.
		if (maxConnections < 1)	return;
		fetcherQueue.MAX_CONNECTIONS = maxConnections;
	}
	
	public void setConnectionTimeout(int connectionTimeout, int socketTimeout) {
		fetcherQueue.CONNECTION_TIMEOUT = connectionTimeout;
		fetcherQueue.SO_TIMEOUT = socketTimeout;
	}
		
	public boolean hasDataLoadedFromCache(){
		return dataLoadedFromCache;
	}
	
	/**
	 * Resets the cache tracking. dataLoadFromCacheComplete fires right away when no
	 * cache-satisfied source is missing data, else once the last of them has been downloaded.
	 */
	public void startGetData(){
		dataLoadedFromCache = false;
		sourcesFromCache = 0;
		
		//Count the data sources that accept cached data but have no data set yet
		for(IDDataSource d : dataSources.values()){			
			if(d.getSatisfiedWithCache() == true && !d.hasData()){ //Has cache true, and the data is not yet set
				sourcesFromCache++;
			}
		}
		if (sourcesFromCache == 0){
			dataLoadedFromCache = true;
			if (callbackDelegate != null)  {
				callbackDelegate.dataLoadFromCacheComplete();
			}
		}
		
		// With a version source, startFetchData runs only after the version file parses.
		if(versionSource != null){
			//The version source must be loaded succesfully before any data sources are loaded
			IDAsyncDataFetcherContent content = new IDAsyncDataFetcherContent(versionSource.getURL(),IDDataControllerDataType.JSON, VERSION_TAG,AsyncDataFetcherQueuePriority.HIGH,this);
			 
			// Always true here; the outer check already holds.
			if(versionSource != null){
				content.setHeaders(versionSource.getHeaders()); //Set custom header data
			}
			fetcherQueue.push(content);
		}
		else{
			startFetchData();
		}
	}
}
