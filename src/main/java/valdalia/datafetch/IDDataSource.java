package valdalia.datafetch;

import java.io.File;
import java.util.ArrayList;

import valdalia.datafetch.IDAsyncDataFetcherContent.AsyncDataFetcherRequestMode;

/**
 * Identifies a data source: its URL, parser, id and the version of the
 * data stored on disk. The version is kept in shared preferences.
 *
 */
public class IDDataSource {
	
	
	private boolean versionCheck = true; //Should we perform a version check 
	private boolean satisfiedWithCache; //Should we try to load data from cache without waiting for the call to fetch version info
    private String URL; //The URL
    private IDDataParser parser; //The parser to pass the file stream to
    private String sourceId; //A string ID, to look up the data source by
    /**
     * Set only by setData, and reflects the most recent parse result.
     */
    private boolean hasData;
    
	private String dataVersion; //The current version of the data
	
	private ArrayList<IDParam> headerData;
	private static final String PREFIX_VERSION_KEY = "IDDataSrc";
	private static final String PREFIX_FILENAME = "IDDataSrc";
	
	private AsyncDataFetcherRequestMode requestType = AsyncDataFetcherRequestMode.GET;
    
    public IDDataSource(String URL, IDDataParser parser, String sourceId, boolean satisfiedWithCache){
	  init(URL, parser, sourceId, satisfiedWithCache);
    }
  
    private void init(String URL, IDDataParser parser, String sourceId, boolean satisfiedWithCache){
        this.URL = URL;
        this.parser = parser;
        this.sourceId = sourceId;	
        this.dataVersion = "";
       
        this.satisfiedWithCache = satisfiedWithCache;
        
    	// The constructor touches the persister, so IDDataPersister.init must run before any
    	// IDDataSource is built, or this throws.
    	loadDataFromFile(); //Try to load data from the file first
    }
    
    public boolean getSatisfiedWithCache(){
    	return satisfiedWithCache;
    }
    
    public String getURL(){
    	return URL;
    }
    
    public IDDataParser getParser(){
    	return parser;
    }
    
    public String getSourceId(){
    	return sourceId;
    }
    
    public String getDataVersion()
    {
    	return dataVersion;
    }
    
    public boolean GetVersionCheck(){
    	return versionCheck;
    }
    
    public void SetVersionCheck(boolean check){
    	versionCheck = check;
    }
    
    public ArrayList<IDParam> getHeaders() {
		return headerData;
	}

	public void setHeaders(ArrayList<IDParam> headerData) {
		this.headerData = headerData;
	}
    
    //----------HELPER FUNCTIONS

    /**
     * Returns true if the data source has a file associated with it
     */
    public boolean hasData()
    {
    	return hasData;
    }
    
    /**
     * Returns the string used to lookup the version of the data
     */
    public String getVersionKey()
    {
    	// The version key and the file name share the prefix and sourceId, giving for example
    	// IDDataSrc_news for sourceId "news".
    	return PREFIX_VERSION_KEY + "_" + sourceId;
    }
    
    /**
     * Returns the filename to be used by the data source
     */
    public String getFileName()
    {
    	return PREFIX_FILENAME + "_" + sourceId;
    }
    
    /**
     * Renames the temp file to the regular file and saves the version in shared prefs
     * @param newVersion
     */
    public void setDataAndSaveToFile(String newVersion){
    	// A failed rename keeps the old version, so the data is downloaded again.
    	if (!renameTempFileToValidFile()) return;
    	IDDataPersister.saveToSharedPreferences(getVersionKey(), newVersion);
    	// Saved to preferences before the field is set.
    	this.dataVersion = newVersion;
    }
    
    /**
     * Set the data source from either the temp file or the regular file
     * @param isTempFile - if true, the data source will try to load the temp file
     * @return - true if the data was set correctly
     */
    public boolean setData(boolean isTempFile){
    	
    	if(isTempFile){
    		File tempFile = new File(IDDataPersister.getDirectoryForPathType(IDDataPersister.getStorageType()), 
					IDDataController.TEMP_FILE_TAG + "_" + sourceId);
			// A failed parse of the temp file sets hasData to false, even if the source held valid
			// data before.
			hasData = parser.ReadFromFile(tempFile.toString());
    	}
    	else{
			File regularFile = new File(IDDataPersister.getDirectoryForPathType(IDDataPersister.getStorageType()), 
					getFileName());
			hasData = parser.ReadFromFile(regularFile.toString());
		}
    	return hasData;
    }
    
    private boolean loadDataFromFile(){
    	
    	File dataFile = new File(IDDataPersister.getDirectoryForPathType(IDDataPersister.getStorageType()), 
				getFileName());
     		
 		// A file with no stored version keeps version "", so the next check against a non-empty
 		// server version downloads it again.
 		String storedDataVersion = IDDataPersister.getFromSharedPreferences(getVersionKey()); //Grab the version key
 		
 		// Check data here
 		if(dataFile.exists()){
 			
 			// The parse result is ignored here; hasData records it.
 			setData(false);
 			
 			if(storedDataVersion != null)
 			{
 				dataVersion = storedDataVersion;
 			}

 			return true;
 		}
 		return false;
    }
    
    
    /**
     * Save to a temp file
     * @param content
     */
    public boolean saveToTempFile(byte[] content)
    {
    	return IDDataPersister.saveDataToFile(IDDataController.TEMP_FILE_TAG + "_" + sourceId, content);
    }

    public boolean renameTempFileToValidFile()
    {
    	String basePath = IDDataPersister.getDirectoryForPathType(IDDataPersister.getStorageType());
    	File tempFilePathName = new File(basePath, IDDataController.TEMP_FILE_TAG + "_" + sourceId);
    	File validFile = new File(basePath, getFileName());
    	// If the rename fails the temp file stays and the regular file keeps its old contents.
    	return tempFilePathName.renameTo(validFile);
    }
    
    public AsyncDataFetcherRequestMode getRequestType() {
		return requestType;
	}

	public void setRequestType(AsyncDataFetcherRequestMode requestType) {
		this.requestType = requestType;
	}
}
