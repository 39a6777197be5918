package valdalia.datafetch;

/** Callbacks for asynchronous downloads,
 * implemented by the data controller
 *
 */
public interface IDDownloadDelegateI 
{
		/**
		 * Passes progress as a percentage together with the download's dataID.
		 */
		public void onProgressUpdate(IDAsyncDataFetcherContent content, int percentage, String dataID);
		public void OnSucces(IDAsyncDataFetcherContent content);
		public void OnFail(IDAsyncDataFetcherContent content);
}
