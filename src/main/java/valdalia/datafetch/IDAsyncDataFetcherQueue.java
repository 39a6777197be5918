/*
 * Queues HTTP requests and runs at most MAX_CONNECTIONS of them at once as background AsyncTasks.
 * push adds a request to a priority queue and calls startNext while there is a free slot;
 * startNext moves the head request into activeTasks and launches a DownloadTask for it. The task
 * builds the request with default headers, unwraps gzip or deflate bodies, merges the response
 * headers into the content, and then hands the body to a stream parser, a file, or a byte array.
 * When the task finishes, it frees its slot, reports to the content's handler and starts the next
 * queued request.
 */
package valdalia.datafetch;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class IDAsyncDataFetcherQueue {

	private static IDAsyncDataFetcherQueue asyncDataFetcher = null;
	
	private static String mAcceptEncoding = "Accept-Encoding";
	private static String mAcceptEncodingValue = "gzip, deflate";
	private static String mContentType = "Content-Type";
	private static String mContentTypeValue = "application/json";
	
	private IDAsyncDataFetcherQueue() { }
	
	/**
	 * Creates the instance on the first call and returns that same one afterwards, so all callers
	 * share one pair of queues and one connection limit.
	 */
	public static IDAsyncDataFetcherQueue getInstance() { 
		if (asyncDataFetcher == null) {
			asyncDataFetcher = new IDAsyncDataFetcherQueue(); 
		}
		return asyncDataFetcher; 
	}

	/**
	 * Only push checks this limit: with 3 requests active, a fourth push only queues its request,
	 * and it starts when a finishing task calls startNext.
	 */
	protected int MAX_CONNECTIONS = 3;
	protected int CONNECTION_TIMEOUT = 20000;
	protected int SO_TIMEOUT = 20000;

	/**
	 * One task serves one request; content is set in doInBackground and read again in
	 * onPostExecute, and failed decides which handler callback runs.
	 */
	private class DownloadTask extends AsyncTask<IDAsyncDataFetcherContent, Integer, byte[]> {
		HttpClient httpClient;
		IDAsyncDataFetcherContent content;
		boolean failed;
		
		private HttpUriRequest getRequest() {
			// insert content-type to headers
			if (content.getHeaders() == null)
				content.setHeaders(new ArrayList<IDParam>());
			// The lookup ignores case, so a Content-Type or Accept-Encoding header the caller
			// already set is kept rather than duplicated; the defaults are added to the content's
			// own list, not to a copy.
			if (!headerExists(content.getHeaders(), mContentType))
				content.getHeaders().add(new IDParam(mContentType, mContentTypeValue, IDParam.IDParamType.STRING, IDParam.IDParamRequestType.HEADER));
			// insert accept-encoding to headers -> support for gzip / deflate of the server response
			if (!headerExists(content.getHeaders(), mAcceptEncoding))
				content.getHeaders().add(new IDParam(mAcceptEncoding, mAcceptEncodingValue, IDParam.IDParamType.STRING, IDParam.IDParamRequestType.HEADER));
			try {
				// GET and DELETE carry no body while POST and PUT take the content's entity; if
				// building the request throws, the stack trace is printed and null is returned.
				switch (content.getRequestMode()) {
					case GET: {
						return new HttpGet(content.getUrlConnection());
					}
					case POST: {
						HttpPost req = new HttpPost(content.getUrlConnection());
						req.setEntity(content.getEntity());
						return req;
					}
					case PUT: {
						HttpPut req = new HttpPut(content.getUrlConnection());
						req.setEntity(content.getEntity());
						return req;
					}
					case DELETE: return new HttpDelete(content.getUrlConnection());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected byte[] doInBackground(IDAsyncDataFetcherContent... params) {
			BasicHttpParams httpParams = new BasicHttpParams();

			// connection and socket timeouts are taken from the content
			content = params[0];
			HttpConnectionParams.setConnectionTimeout(httpParams, content.getConnectionTimeout());
			HttpConnectionParams.setSoTimeout(httpParams, content.getSocketTimeout());
			httpClient = new DefaultHttpClient(httpParams);

			// t first holds the start time and is reset once execute returns, so the Download log
			// measures only the time spent reading the body, while the failure logs measure from
			// whichever of those two points was last set.
			long t = System.currentTimeMillis();
			HttpUriRequest request = null;
			try {
				// build the request and add headers
				request = getRequest();
				for (IDParam p : content.getHeaders()) {
					request.addHeader(p.getName(), p.getStringValue()); 
				}
				HttpResponse resp = httpClient.execute(request);
				t = System.currentTimeMillis();
				
				if (resp == null) {
					return null;
				}
				int statusCode = resp.getStatusLine().getStatusCode();
				content.setStatusCode(statusCode); 
				// A 304 leaves failed false and returns null, so OnSucces runs with null file
				// data, and the status code stored just above lets the handler tell this case
				// apart from an empty body.
				if (statusCode == HttpStatus.SC_NOT_MODIFIED) {
					return null;
				}
				boolean gzip = false, deflate = false;
				Header encodingHeader = resp.getFirstHeader("Content-Encoding");
				if (encodingHeader != null) {
					// Both advertised encodings are unwrapped.
					gzip = encodingHeader.getValue().equalsIgnoreCase("gzip");
					deflate = encodingHeader.getValue().equalsIgnoreCase("deflate");
				}
				
				String etag = null;
				Header etagHeader = resp.getFirstHeader("ETag");
				if (etagHeader != null) { etag = etagHeader.getValue(); }
				
				HttpEntity e = resp.getEntity(); 
				long fileSize = e.getContentLength();
				InputStream s = e.getContent();
				InputStream is = gzip ? new GZIPInputStream(s) : deflate ? new InflaterInputStream(s) : s; 
				
				// copy the response headers into the content's headers
				for(Header h : resp.getAllHeaders()) {
					// A stored header whose name matches exactly, with case counting, is replaced
					// by the response value; the break ends the scan right after the removal,
					// before the for-each could throw ConcurrentModificationException.
					for( IDParam p : content.getHeaders()) {
						if (p.getName().equals(h.getName())) {
							content.getHeaders().remove(p);
							break;
						}
					}
					content.getHeaders().add(new IDParam(h.getName(), h.getValue(), IDParam.IDParamType.STRING, IDParam.IDParamRequestType.HEADER));
				}
				content.setETag(etag);
				byte[] result = null;
				// Only the last branch fills result, so after a stream parser or a disk write,
				// onPostExecute stores null as the file data.
				if (content.hasStreamParser()) {
					content.getStreamParser().Parse(is,content);
				} else if (content.getPermissions().contains(IDAsyncDataFetcherContent.ContentPermissions.WRITE_FILE_TO_DISK)) {
					writeFileToDisk(is,fileSize,content.getPath());
				} else {
					result = inputstreamToByteArray(is,fileSize);
				}
				
				Log.d("iDealNeeds","Download: " + (System.currentTimeMillis() - t) + "ms @ " + String.valueOf(request.getURI()));
				return result;
			} catch (SocketTimeoutException e) {
				Log.w("iDealNeeds","Timeout: " + (System.currentTimeMillis() - t) + "ms @ " + String.valueOf(request.getURI()));
				// onPostExecute reports the failure through OnFail on the UI thread.
				failed = true;
			} catch (Exception e) {
				if (request != null) {
					Log.w("iDealNeeds","Error: " + (System.currentTimeMillis() - t) + "ms @ " + String.valueOf(request.getURI()));
				}
				e.printStackTrace();
				failed = true;
			} finally {
				// Each task creates its own client, so shutting it down here, after success or
				// failure, closes only this request's connections.
				httpClient.getConnectionManager().shutdown();
			}
			return null;			
		}
		
	    protected void onProgressUpdate(Integer... values) {
	        super.onProgressUpdate(values);
	        content.getDownloadHandler().onProgressUpdate(content,values[0],content.getViewTag());
	    }
	        
		/**
		 * Runs on the UI thread and calls OnFail for a failed download, else OnSucces. Removing the
		 * finished task before startNext frees its slot, so one queued task starts for each
		 * finished one.
		 */
		protected void onPostExecute(byte[] result) {
			super.onPostExecute(result);
			content.setFileData(result);
			// The finished content leaves activeTasks before the handler runs, so activeTasksCount
			// already excludes it inside OnSucces or OnFail.
			activeTasks.remove(content);
			if (failed) content.getDownloadHandler().OnFail(content);
			else content.getDownloadHandler().OnSucces(content);

			Log.i("TASK FINISHED", "timestamp: " );
			Log.i( "DataFetcherQueue", "Active: " + activeTasks.size() + ", Queued: " + queuedTasks.size());

			startNext();
		}

		/**
		 * Copies the stream to the path in 8 KB chunks; the output is closed in the finally block
		 * even when a write fails, but the input is closed only after a complete copy.
		 */
		private void writeFileToDisk(InputStream is, long fileSize, String path) throws IOException {
			File outputFile = new File(path);
			OutputStream output = new FileOutputStream(outputFile);
			try {
				byte data[] = new byte[8192];
				int count = 0;
				while ((count = is.read(data)) != -1) {
					output.write(data, 0, count);
				}
				output.flush();
			} finally {
				output.close();
			}
			is.close();
		}
	}

	////////////////////////////////////////////////////////////
	//////////////////// Private Properties ////////////////////
	////////////////////////////////////////////////////////////
		
	private PriorityQueue<IDAsyncDataFetcherContent> queuedTasks = new PriorityQueue<IDAsyncDataFetcherContent>();
	/**
	 * queuedTasks orders requests by the content's natural ordering, which PriorityQueue needs in
	 * order to poll the head; activeTasks holds the contents of running tasks and is used only for
	 * counting and removal.
	 */
	private Queue<IDAsyncDataFetcherContent> activeTasks = new LinkedBlockingQueue<IDAsyncDataFetcherContent>();

	////////////////////////////////////////////////////////////
	///////////////////// Public Methods ///////////////////////
	////////////////////////////////////////////////////////////
	
	public void cancelAll() {
		// Only requests still waiting are dropped; running tasks still complete and call their
		// handlers, and each one then finds nothing left to start.
		queuedTasks.clear();
	}
	public int activeTasksCount() {
		return activeTasks.size();
	}
	
	public void push(IDAsyncDataFetcherContent request) {
		queuedTasks.add(request);

		if (activeTasks.size() < MAX_CONNECTIONS) { startNext(); }
	}
	
	@SuppressLint("NewApi")
	public void startNext() {
		// At most one request starts per call, so each push or finished task adds at most one to
		// activeTasks.
		if (!queuedTasks.isEmpty()) {
			IDAsyncDataFetcherContent task = queuedTasks.poll();
			if (activeTasks != null && task != null) { 
				activeTasks.add(task);
				
				DownloadTask dTask = new DownloadTask();
				// From Honeycomb on, plain execute runs AsyncTasks one at a time, so the thread
				// pool executor is needed for requests to run in parallel.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					dTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
				} else {
					dTask.execute(task);
				}
			}
		}
	}
	
	private boolean headerExists(ArrayList<IDParam> headers, String headerName) {
		for (IDParam p : headers) {
			if (p.getName().equalsIgnoreCase(headerName))
				return true;
		}
		return false;
	}
	
	////////////////////////////////////////////////////////////
	////////////////////// Public Statics //////////////////////
	////////////////////////////////////////////////////////////

	/**
	 * Get the content type from the given list of headers. 
	 *  
	 * @param headers the list to get the content type from
	 * @return  the content type or the standard content type mContentTypeValue
	 */
	public static String getContentType(ArrayList<IDParam> headers) {
		// Returns the first header whose name matches ignoring case, so a caller's "content-type:
		// text/xml" yields text/xml, and an empty list yields application/json.
		for (IDParam p : headers) {
			if (p.getName().equalsIgnoreCase(mContentType)) {
				return p.getStringValue();
			}
		}
		return mContentTypeValue;
	}

	////////////////////////////////////////////////////////////
	////////////////////// Private Methods /////////////////////
	////////////////////////////////////////////////////////////
		
	private View getViewByTag(ListView listView, String tag) {
		// Child indices count from the first visible row, so with rows 10 to 14 visible, i runs 0
		// to 4 and covers all five rows on screen.
		for (int i = 0; i<=listView.getLastVisiblePosition()-listView.getFirstVisiblePosition(); i++)
		{
		View listItem = listView.getChildAt(i);
		String s = (String)listItem.getTag();
			if ((s != null) && (tag.compareTo(s) == 0 ))
			{
				return listItem;
			}
		}
		return null;
	}

	/**
	 * Reads until end of stream in 8 KB chunks, so the array length is whatever was actually read,
	 * whether or not the response declared a length.
	 */
	private byte[] inputstreamToByteArray(InputStream is, final long fileSize) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192]; 
		int nRead;
		while ((nRead = is.read(buffer, 0, buffer.length)) != -1) {
			baos.write(buffer, 0, nRead); 
		} 
		is.close();
		baos.flush(); 
		return baos.toByteArray();
	}
}
