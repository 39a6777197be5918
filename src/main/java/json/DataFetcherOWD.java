/*
 * Static builders for the JSON calls of a thermostat web service, one method per call, all
 * following the same steps. Most first call validate() on the request object and, if it returns
 * false, log an error and pass a VolleyError straight to the listener without sending anything.
 * Otherwise each method picks the HTTP method and fills an endpoint template from BASEURL and, for
 * session calls, the session id passed through encoded(). It then gives the method, response
 * class, endpoint, headers() and the request object as body to the inherited requestJson, and the
 * parsed reply comes back through the listener. Four calls take no session id: assign validation,
 * user name validation, profile creation and sign-in.
 */
package json;

import java.util.Map;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.ResponseListener;
import com.android.volley.VolleyError;

import json.createProfile.OWDCreateProfile;
import json.energyUsage.OWDEnergy;
import json.fetch.DeleteOWDDeleteGroup;
import json.fetch.DeleteOWDDeleteProfile;
import json.fetch.DeleteOWDDeleteThermostat;
import json.fetch.PostOWDAssignThermostat;
import json.fetch.PostOWDAssignValidationThermostat;
import json.fetch.PostOWDChangePassword;
import json.fetch.PostOWDCreateGroup;
import json.fetch.PostOWDCreateProfile;
import json.fetch.PostOWDCreateRegroup;
import json.fetch.PostOWDEnergyUsage;
import json.fetch.PostOWDFlashThermostat;
import json.fetch.PostOWDRegroup;
import json.fetch.PostOWDRenameGroup;
import json.fetch.PostOWDSignIn;
import json.fetch.PostOWDSignOut;
import json.fetch.PostOWDUpdateGroup;
import json.fetch.PostOWDUpdateThermostat;
import json.fetch.PostOWDValidateUserName;
import json.groups.OWDGroup;
import json.shared.OWDStatus;
import json.signIn.OWDSignIn;

import valdalia.network.ADataFetcher;

/**
 * Extends ADataFetcher for its static helpers combinedString, encoded, headers and requestJson.
 * Every method here is static and returns void, so results reach the caller only through the
 * listener.
 */
public class DataFetcherOWD extends ADataFetcher {
	/**
	 * Every method reads this base address at call time. Because the field is public and
	 * non-final, reassigning it changes the address used by all later requests. Each template
	 * appends a path such as /Group/Create after it.
	 */
	public static String BASEURL = "https://thermostat-service.example/api";
	/**
	 * Only getGroups reads this, where it becomes the APIKEY query value.
	 */
	public static String APIKEY = "1";
	public static int CUSTOMERID = 1;
	
	/**
	 * Needs no session id. The post object itself is the request body, and the reply is parsed as
	 * OWDStatus.
	 */
	public static void postAssignValidationThermostat(final PostOWDAssignValidationThermostat post, final ResponseListener<OWDStatus> listener) {
		// If validate() fails, the error is logged under tag DataFetcherOWD and delivered
		// synchronously through listener.onErrorResponse, and no request is built or queued. Every
		// validated method below opens with the same guard.
		if (!post.validate()) {
			final String msg = "Invalid values in PostOWDAssignValidationThermostat";
			Log.e("DataFetcherOWD",msg);
			listener.onErrorResponse(new VolleyError(msg));
			return;
		}
		
		final int method = Request.Method.POST;
		final String format = "<baseUrl>/Thermostat/AssignValidationThermostat";
		// The template has a single placeholder, <baseUrl>, so BASEURL is the only value passed to
		// combinedString.
		final String endpoint = combinedString(format, DataFetcherOWD.BASEURL);
		final Class<OWDStatus> clazz = OWDStatus.class;
		final Map<String, String> headers = headers();
		final Object body = post;
		// Hands the request to the inherited requestJson. Any reply or failure reaches the caller
		// through listener, never as a return value.
		requestJson(method, clazz, endpoint, headers, body, listener);
	}
	
	/**
	 * Posts a user name to the UserProfile/ValidationUserName path, with no session in the URL.
	 */
	public static void postValidateUserName(final PostOWDValidateUserName post, final ResponseListener<OWDStatus> listener) {
		if (!post.validate()) {
			final String msg = "Invalid values in postValidateUserName";
			Log.e("DataFetcherOWD",msg);
			listener.onErrorResponse(new VolleyError(msg));
			return;
		}
		
		final int method = Request.Method.POST;
		final String format = "<baseUrl>/UserProfile/ValidationUserName";
		final String endpoint = combinedString(format, DataFetcherOWD.BASEURL);
		final Class<OWDStatus> clazz = OWDStatus.class;
		final Map<String, String> headers = headers();
		final Object body = post;
		requestJson(method, clazz, endpoint, headers, body, listener);
	}

	/**
	 * Creates a profile without a session id. Unlike the calls that return only a status, the
	 * reply is parsed into OWDCreateProfile, which carries its own SessionId field.
	 */
	public static void postCreateProfile(final PostOWDCreateProfile post, final ResponseListener<OWDCreateProfile> listener) {
		if (!post.validate()) {
			final String msg = "Invalid values in PostOWDCreateProfile";
			Log.e("DataFetcherOWD",msg);
			listener.onErrorResponse(new VolleyError(msg));
			return;
		}
		
		final int method = Request.Method.POST;
		final String format = "<baseUrl>/UserProfile/Create";
		final String endpoint = combinedString(format, DataFetcherOWD.BASEURL);
		final Class<OWDCreateProfile> clazz = OWDCreateProfile.class;
		final Map<String, String> headers = headers();
		final Object body = post;
		requestJson(method, clazz, endpoint, headers, body, listener);
	}
	
	/**
	 * Signs in without a session id, and the reply is parsed as OWDSignIn rather than a plain
	 * status.
	 */
	public static void postSignIn(final PostOWDSignIn post, final ResponseListener<OWDSignIn> listener) {
		if (!post.validate()) {
			final String msg = "Invalid values in PostOWDSignIn";
			Log.e("DataFetcherOWD",msg);
			listener.onErrorResponse(new VolleyError(msg));
			return;
		}
		
		final int method = Request.Method.POST;
		final String format = "<baseUrl>/UserProfile/SignIn";
		final String endpoint = combinedString(format, DataFetcherOWD.BASEURL);
		final Class<OWDSignIn> clazz = OWDSignIn.class;
		final Map<String, String> headers = headers();
		final Object body = post;
		requestJson(method, clazz, endpoint, headers, body, listener);
	}

	/**
	 * First of the session-scoped calls. The caller supplies sessionId, which goes into the URL
	 * query, while the post object remains the body.
	 */
	public static void postChangePassword(final String sessionId, final PostOWDChangePassword post, final ResponseListener<OWDStatus> listener) {
		if (!post.validate()) {
			final String msg = "Invalid values in PostOWDChangePassword";
			Log.e("DataFetcherOWD",msg);
			listener.onErrorResponse(new VolleyError(msg));
			return;
		}
		
		final int method = Request.Method.POST;
		final String format = "<baseUrl>/UserProfile/ChangePassword?sessionid=<sessionid>";
		// The session id passes through encoded() before it enters the query string. Values go to
		// combinedString in placeholder order: base URL first, then session id.
		final String sid = encoded(sessionId);
		final String endpoint = combinedString(format, DataFetcherOWD.BASEURL, sid);
		final Class<OWDStatus> clazz = OWDStatus.class;
		final Map<String, String> headers = headers();
		final Object body = post;
		requestJson(method, clazz, endpoint, headers, body, listener);
	}

	/**
	 * Creates a group under the given session, and the reply is parsed as OWDStatus.
	 */
	public static void postCreateGroup(final String sessionId, final PostOWDCreateGroup post, final ResponseListener<OWDStatus> listener) {
		if (!post.validate()) {
			final String msg = "Invalid values in PostOWDCreateGroup";
			Log.e("DataFetcherOWD",msg);
			listener.onErrorResponse(new VolleyError(msg));
			return;
		}
		
		final int method = Request.Method.POST;
		final String format = "<baseUrl>/Group/Create?sessionid=<sessionid>";
		final String sid = encoded(sessionId);
		final String endpoint = combinedString(format, DataFetcherOWD.BASEURL, sid);
		final Class<OWDStatus> clazz = OWDStatus.class;
		final Map<String, String> headers = headers();
		final Object body = post;
		requestJson(method, clazz, endpoint, headers, body, listener);
	}

	/**
	 * Renames a group through Group/Rename under the given session; same guard and same status
	 * reply as group creation.
	 */
	public static void postRenameGroup(final String sessionId, final PostOWDRenameGroup post, final ResponseListener<OWDStatus> listener) {
		if (!post.validate()) {
			final String msg = "Invalid values in PostOWDRenameGroup";
			Log.e("DataFetcherOWD",msg);
			listener.onErrorResponse(new VolleyError(msg));
			return;
		}
		
		final int method = Request.Method.POST;
		final String format = "<baseUrl>/Group/Rename?sessionid=<sessionid>";
		final String sid = encoded(sessionId);
		final String endpoint = combinedString(format, DataFetcherOWD.BASEURL, sid);
		final Class<OWDStatus> clazz = OWDStatus.class;
		final Map<String, String> headers = headers();
		final Object body = post;
		requestJson(method, clazz, endpoint, headers, body, listener);
	}


	/**
	 * Posts a regroup request to Group/Regroup under the session.
	 */
	public static void postRegroup(final String sessionId, final PostOWDRegroup post, final ResponseListener<OWDStatus> listener) {
		if (!post.validate()) {
			final String msg = "Invalid values in PostOWDRegroup";
			Log.e("DataFetcherOWD",msg);
			listener.onErrorResponse(new VolleyError(msg));
			return;
		}
		
		final int method = Request.Method.POST;
		final String format = "<baseUrl>/Group/Regroup?sessionid=<sessionid>";
		final String sid = encoded(sessionId);
		final String endpoint = combinedString(format, DataFetcherOWD.BASEURL, sid);
		final Class<OWDStatus> clazz = OWDStatus.class;
		final Map<String, String> headers = headers();
		final Object body = post;
		requestJson(method, clazz, endpoint, headers, body, listener);
	}

	/**
	 * Posts to a separate CreateRegroup path, with its own request type PostOWDCreateRegroup, and
	 * gets a status reply.
	 */
	public static void postCreateRegroup(final String sessionId, final PostOWDCreateRegroup post, final ResponseListener<OWDStatus> listener) {
		if (!post.validate()) {
			final String msg = "Invalid values in PostOWDRegroup";
			Log.e("DataFetcherOWD",msg);
			listener.onErrorResponse(new VolleyError(msg));
			return;
		}
		
		final int method = Request.Method.POST;
		final String format = "<baseUrl>/Group/CreateRegroup?sessionid=<sessionid>";
		final String sid = encoded(sessionId);
		final String endpoint = combinedString(format, DataFetcherOWD.BASEURL, sid);
		final Class<OWDStatus> clazz = OWDStatus.class;
		final Map<String, String> headers = headers();
		final Object body = post;
		requestJson(method, clazz, endpoint, headers, body, listener);
	}

	/**
	 * The only GET here. There is no request object, so no validate() guard runs, and the template
	 * takes a third value, APIKEY, after the session id. The reply is parsed as OWDGroup.
	 */
	public static void getGroups(final String sessionId, final ResponseListener<OWDGroup> listener) {
		final int method = Request.Method.GET;
		final String format = "<baseUrl>/Group/GroupContents?sessionid=<sessionid>&APIKEY=<apiKey>";
		final String sid = encoded(sessionId);
		final String endpoint = combinedString(format, DataFetcherOWD.BASEURL, sid, DataFetcherOWD.APIKEY);
		final Class<OWDGroup> clazz = OWDGroup.class;
		final Map<String, String> headers = headers();
		// A GET sends no body, so null is passed to requestJson.
		final Object body = null;
		requestJson(method, clazz, endpoint, headers, body, listener);
	}

	
	/**
	 * Posts group changes to Group/UpdateGroup under the session and gets a status reply.
	 */
	public static void postUpdateGroup(final String sessionId, final PostOWDUpdateGroup post, final ResponseListener<OWDStatus> listener) {
		if (!post.validate()) {
			final String msg = "Invalid values in PostOWDUpdateGroup";
			Log.e("DataFetcherOWD",msg);
			listener.onErrorResponse(new VolleyError(msg));
			return;
		}
		
		final int method = Request.Method.POST;
		final String format = "<baseUrl>/Group/UpdateGroup?sessionid=<sessionid>";
		final String sid = encoded(sessionId);
		final String endpoint = combinedString(format, DataFetcherOWD.BASEURL, sid);
		final Class<OWDStatus> clazz = OWDStatus.class;
		final Map<String, String> headers = headers();
		final Object body = post;
		requestJson(method, clazz, endpoint, headers, body, listener);
	}

	/**
	 * Despite the delete prefix, this sends a POST to Group/Delete with the delete object as the
	 * body. It has no validate() guard, so the object is sent as given.
	 */
	public static void deleteDeleteGroup(final String sessionId, final DeleteOWDDeleteGroup delete, final ResponseListener<OWDStatus> listener) {
		final int method = Request.Method.POST;
		final String format = "<baseUrl>/Group/Delete?sessionid=<sessionid>";
		final String sid = encoded(sessionId);
		final String endpoint = combinedString(format, DataFetcherOWD.BASEURL, sid);
		final Class<OWDStatus> clazz = OWDStatus.class;
		final Map<String, String> headers = headers();
		final Object body = delete;
		requestJson(method, clazz, endpoint, headers, body, listener);
	}


	
	/**
	 * Sends thermostat changes to Thermostat/UpdateThermostat under the session, after validating
	 * the post.
	 */
	public static void postUpdateThermostat(final String sessionId, final PostOWDUpdateThermostat post, final ResponseListener<OWDStatus> listener) {
		if (!post.validate()) {
			final String msg = "Invalid values in PostOWDUpdateThermostat";
			Log.e("DataFetcherOWD",msg);
			listener.onErrorResponse(new VolleyError(msg));
			return;
		}
		
		final int method = Request.Method.POST;
		final String format = "<baseUrl>/Thermostat/UpdateThermostat?sessionid=<sessionid>";
		final String sid = encoded(sessionId);
		final String endpoint = combinedString(format, DataFetcherOWD.BASEURL, sid);
		final Class<OWDStatus> clazz = OWDStatus.class;
		final Map<String, String> headers = headers();
		final Object body = post;
		requestJson(method, clazz, endpoint, headers, body, listener);
	}


	
	/**
	 * Posts a flash request for a thermostat under the session and gets a status reply.
	 */
	public static void postFlashThermostat(final String sessionId, final PostOWDFlashThermostat post, final ResponseListener<OWDStatus> listener) {
		if (!post.validate()) {
			final String msg = "Invalid values in PostOWDFlashThermostat";
			Log.e("DataFetcherOWD",msg);
			listener.onErrorResponse(new VolleyError(msg));
			return;
		}
		
		final int method = Request.Method.POST;
		final String format = "<baseUrl>/Thermostat/FlashThermostat?sessionid=<sessionid>";
		final String sid = encoded(sessionId);
		final String endpoint = combinedString(format, DataFetcherOWD.BASEURL, sid);
		final Class<OWDStatus> clazz = OWDStatus.class;
		final Map<String, String> headers = headers();
		final Object body = post;
		requestJson(method, clazz, endpoint, headers, body, listener);
	}

	/**
	 * Like deleteDeleteGroup, this is a POST with no validate() step, sent to Thermostat/Delete
	 * with the delete object as the body.
	 */
	public static void deleteDeleteThermostat(final String sessionId, final DeleteOWDDeleteThermostat delete, final ResponseListener<OWDStatus> listener) {
		final int method = Request.Method.POST;
		final String format = "<baseUrl>/Thermostat/Delete?sessionid=<sessionid>";
		final String sid = encoded(sessionId);
		final String endpoint = combinedString(format, DataFetcherOWD.BASEURL, sid);
		final Class<OWDStatus> clazz = OWDStatus.class;
		final Map<String, String> headers = headers();
		final Object body = delete;
		requestJson(method, clazz, endpoint, headers, body, listener);
	}

	
	/**
	 * Signs out by posting to UserProfile/SignOut, with the session id in the query as for the
	 * other session calls.
	 */
	public static void postSignOut(final String sessionId, final PostOWDSignOut post, final ResponseListener<OWDStatus> listener) {
		if (!post.validate()) {
			final String msg = "Invalid values in PostOWDSignOut";
			Log.e("DataFetcherOWD",msg);
			listener.onErrorResponse(new VolleyError(msg));
			return;
		}
		
		final int method = Request.Method.POST;
		final String format = "<baseUrl>/UserProfile/SignOut?sessionid=<sessionid>";
		final String sid = encoded(sessionId);
		final String endpoint = combinedString(format, DataFetcherOWD.BASEURL, sid);
		final Class<OWDStatus> clazz = OWDStatus.class;
		final Map<String, String> headers = headers();
		final Object body = post;
		requestJson(method, clazz, endpoint, headers, body, listener);
	}

	/**
	 * Deletes the profile through a POST to UserProfile/Delete. Like the other delete methods, it
	 * skips validation.
	 */
	public static void deleteDeleteProfile(final String sessionId, final DeleteOWDDeleteProfile delete, final ResponseListener<OWDStatus> listener) {
		final int method = Request.Method.POST;
		final String format = "<baseUrl>/UserProfile/Delete?sessionid=<sessionid>";
		final String sid = encoded(sessionId);
		final String endpoint = combinedString(format, DataFetcherOWD.BASEURL, sid);
		final Class<OWDStatus> clazz = OWDStatus.class;
		final Map<String, String> headers = headers();
		final Object body = delete;
		requestJson(method, clazz, endpoint, headers, body, listener);
	}

	/**
	 * The only session call whose reply is parsed as OWDEnergy, not as a status. The post object
	 * carries the query parameters in its body.
	 */
	public static void postEnergyUsage(final String sessionId, final PostOWDEnergyUsage post, final ResponseListener<OWDEnergy> listener) {
		if (!post.validate()) {
			final String msg = "Invalid values in PostOWDEnergyUsage";
			Log.e("DataFetcherOWD",msg);
			listener.onErrorResponse(new VolleyError(msg));
			return;
		}
		
		final int method = Request.Method.POST;
		final String format = "<baseUrl>/EnergyUsage/GetEnergyUsage?sessionid=<sessionid>";
		final String sid = encoded(sessionId);
		final String endpoint = combinedString(format, DataFetcherOWD.BASEURL, sid);
		final Class<OWDEnergy> clazz = OWDEnergy.class;
		final Map<String, String> headers = headers();
		final Object body = post;
		requestJson(method, clazz, endpoint, headers, body, listener);
	}


	
	
	/**
	 * Assigns a thermostat under the session, which distinguishes it from
	 * postAssignValidationThermostat, which sends no session id.
	 */
	public static void postAssignThermostat(final String sessionId, final PostOWDAssignThermostat post, final ResponseListener<OWDStatus> listener) {
		if (!post.validate()) {
			final String msg = "Invalid values in PostOWDAssignThermostat";
			Log.e("DataFetcherOWD",msg);
			listener.onErrorResponse(new VolleyError(msg));
			return;
		}
		
		final int method = Request.Method.POST;
		final String format = "<baseUrl>/Thermostat/AssignThermostat?sessionid=<sessionid>";
		final String sid = encoded(sessionId);
		final String endpoint = combinedString(format, DataFetcherOWD.BASEURL, sid);
		final Class<OWDStatus> clazz = OWDStatus.class;
		final Map<String, String> headers = headers();
		final Object body = post;
		requestJson(method, clazz, endpoint, headers, body, listener);
	}

}
