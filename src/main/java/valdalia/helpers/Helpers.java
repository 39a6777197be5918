/*
 * Stateless static helpers for Android screens and strings. They cover word-boundary truncation,
 * emptiness and email-format checks, reading a stream into text, and writing formatted text into
 * views. They also cover toasts and alert dialogs, dip-to-pixel conversion, hiding the soft
 * keyboard and turning a class name into an underscore identifier. The toast and dialog helpers
 * post their work through Activity.runOnUiThread, so they may be called from a background thread.
 */
package valdalia.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("DefaultLocale")
public class Helpers {

	public static String cutOffString(String wholeString, int length) {
		return cutOffString(wholeString, length, "...");
	}
	
	/**
	 * Cuts at the last space at or before index length. For example, "hello world foo" with length
	 * 8 finds the space at 5 and gives "hello...". The postfix is not counted in length, so the
	 * result can be longer than length; a null wholeString throws.
	 */
	public static String cutOffString(String wholeString, int length, String postfix) {
		if(wholeString.length() > length) {
			int spaceIndex = wholeString.lastIndexOf(' ', length);
			// no space to break at: cut at the limit itself
			if(spaceIndex < 0) {
				// A negative length is clamped to 0, so the result is just the postfix.
				spaceIndex = Math.max(length, 0);
			}
			return wholeString.substring(0, spaceIndex) + postfix;
		} 
		return wholeString;
	}
	
	public static boolean isSet(String what) {
		if(what != null && what.length() != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Reads line by line and appends "\n" after each line, so any non-empty result ends with a
	 * newline and "\r\n" endings become "\n". The text is decoded with the platform default
	 * charset, and the reader is closed even if reading fails.
	 */
	public static String inputStreamAsString(InputStream is) throws IOException { 
	    BufferedReader br = new BufferedReader(new InputStreamReader(is)); 
	    String line; 
	    StringBuilder sb = new StringBuilder(); 
	    try {
	        while ((line = br.readLine()) != null) { 
	            sb.append(line+"\n"); 
	        } 
	    } finally {
	        br.close(); 
	    }
	    return sb.toString(); 
	}
	
	/**
	 * A null container does nothing and null text becomes "". The text always goes through
	 * String.format, so a literal percent sign must be written as "%%". Views that are not
	 * TextViews are left unchanged.
	 */
	public static void setTextOnView(View container, String text, Object... args) {
		if(container == null) {
			return;
		}
		if(text == null) {
			text = "";
		}
		if(container instanceof TextView) {
			((TextView)container).setText(String.format(text, args));
		} 
		else if(container instanceof EditText) {
			((EditText)container).setText(String.format(text, args));
		}
	}
	
	public static void setText(View viewParent, int viewcontainerId, String text, Object... args) {
		View viewContainer = viewParent.findViewById(viewcontainerId);
		setTextOnView(viewContainer, text, args);
	}
	
	/**
	 * The string resource is resolved through the parent view's context and then formatted with
	 * args like plain text.
	 */
	public static void setText(View viewParent, int viewcontainerId, int stringResourceLabel, Object... args) {
		View viewContainer = viewParent.findViewById(viewcontainerId);
		String text = viewParent.getContext().getString(stringResourceLabel);
		setTextOnView(viewContainer, text, args);
	}
	
	/**
	 * Returns true if the string is a valid email format
	 * @param email  The string to validate as an email
	 */
	public static boolean isEmailValid(String email) {
		boolean isValid = false;

		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
		CharSequence inputStr = email;

		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches() && email.length() > 0) {
			isValid = true;
		}
		return isValid;
	}
	
	public static void showMessage(final String whatToShow, final Activity act) {
		
		// The toast uses the application context and is shown on the UI thread whatever thread
		// calls this.
		act.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(act.getApplicationContext(), whatToShow, Toast.LENGTH_LONG).show();
			}
		});
		
	}
	
	public static void showShortMessage(final String whatToShow, final Activity act) {
		
		act.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(act.getApplicationContext(), whatToShow, Toast.LENGTH_SHORT).show();
			}
		});
		
	}
	
	public static int convertDipToPixels(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds positive results to the nearest pixel. For
		// example, 3dp at density 1.5 gives 4.5 + 0.5 = 5.0, which is 5.
		return (int) (dpValue * scale + 0.5f);
	}
	
	public static void showAlertDialog(String title, String msg, String btnCaption, Activity activity) {
		// The empty listener means the neutral button only dismisses the dialog.
		showAlertDialog(title, msg, btnCaption, activity, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
	}
	
	public static void showAlertDialog(int title, int msg, int btnCaption, Activity activity, DialogInterface.OnClickListener clickListener) {
		showAlertDialog(activity.getString(title), activity.getString(msg), activity.getString(btnCaption), activity, clickListener);
	}
	
	public static void showAlertDialog(final String title, final String msg, final String btnCaption, final Activity act, final DialogInterface.OnClickListener clickListener) {
		
		act.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				AlertDialog ad = new AlertDialog.Builder(act).create();
				ad.setTitle(title);
				ad.setMessage(msg);
				ad.setButton(DialogInterface.BUTTON_NEUTRAL, btnCaption, clickListener);
				// If show throws, the message alone is shown as a long toast, and the title and
				// button are dropped.
				try {
					ad.show();
				} catch (Exception e) {
					showMessage(msg, act);
				}
			}
		});
		
	}
	
	public static void hideKeyboard(Activity activity) {
		// The window token comes from the focused view, so with no activity or no focused view
		// there is nothing to hide.
		if(activity == null || activity.getCurrentFocus() == null) {
			return;
		}
		View v = activity.getCurrentFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	 /**
	  * Splits the simple class name before each uppercase letter, drops element 0, and joins the
	  * rest in lowercase with '_'. For example, "myViewHolder" splits into my, View and Holder and
	  * gives "view_holder". "myURL" gives "u_r_l", and a name with no capitals gives "".
	  */
	 public static String getIdentifierFromClass(Class<?> _class) { 
	     String[] words = _class.getSimpleName().split("(?=\\p{Upper})"); 
	     StringBuilder builder = new StringBuilder(); 
	     for (int i = 1; i < words.length; i++) { 
	         builder.append(words[i].toLowerCase()); 
	         builder.append('_'); 
	     } 
	     // drop the trailing separator, if any word was appended
	     if (builder.length() > 0) {
	         builder.setLength(builder.length() - 1); 
	     }
	     return builder.toString(); 
	 }

}
