package valdalia.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valdalia.R;

import java.lang.ref.SoftReference;
import java.util.Hashtable;

/**
 * The TextView class that displays a TrueType font based on a custom attribute provided in the layout.
 * To use this feature provide the following attribute within the textView resource node in the layout
 * file.<br /><pre>app:font_name="asapregular.ttf"</pre>
 */
public class IDTextView extends TextView {

	public static final String TAG = "ValdaLia.Font";
	public static final int NORMAL = 0;
	public static final int BOLD = 1;
	public static final int ITALIC = 2;
	public static final int BOLDITALIC = 3;
	/**
	 * Font file names indexed by NORMAL, BOLD, ITALIC and BOLDITALIC, shared by every instance;
	 * null until setDefaultFonts is called.
	 */
	static String[] defaultFonts;
	
    /**
     * This table contains the cached fonts that have been accessed with {@link #getFont(Context, String)}
     */
    private static final Hashtable<String, SoftReference<Typeface>> fontCache = new Hashtable<String, SoftReference<Typeface>>();	
	
    /**
     * The TextView class that displays a TrueType font based on a custom attribute provided in the layout.
     * To use this feature provide the following attribute within the textView resource node in the layout
     * file.<br /><pre>app:font_name="asapregular.ttf"</pre>
     * @param context The View context
     */
	public IDTextView(Context context) {
		super(context);
	}
	
    /**
     * The TextView class that displays a TrueType font based on a custom attribute provided in the layout.
     * To use this feature provide the following attribute within the textView resource node in the layout
     * file.<br /><pre>app:font_name="asapregular.ttf"</pre>
     * @param context The View context
     * @param attrs The View attributes
     */
	public IDTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCustomFont(this, context, attrs, R.styleable.com_valdalia_views_IDTextView, R.styleable.com_valdalia_views_IDTextView_font_name);
	}
	
    /**
     * The TextView class that displays a TrueType font based on a custom attribute provided in the layout.
     * To use this feature provide the following attribute within the textView resource node in the layout
     * file.<br /><pre>app:font_name="asapregular.ttf"</pre>
     * @param context The View context
     * @param attrs The View attributes
     * @param defStyle The View style
     */
	public IDTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCustomFont(this, context, attrs, R.styleable.com_valdalia_views_IDTextView, R.styleable.com_valdalia_views_IDTextView_font_name);
	}

    /**
     * Sets the default fonts of the library
     * @param context The View context
     * @param fontName The name of the font in assets/fonts
     * @return true if font was settable
     */
    public static boolean setDefaultFonts(Context context, String fontName) {
        return IDTextView.setDefaultFonts(context, fontName, fontName, fontName, fontName);
    }
	
    /**
     * Sets the default fonts of the library
     * @param context The View context
     * @param normal The name of the font in assets/fonts that should be set for the normal style
     * @param bold The name of the font in assets/fonts that should be set for the bold style
     * @param italic The name of the font in assets/fonts that should be set for the italic style
     * @param boldItalic The name of the font in assets/fonts that should be set for the boldItalic style
     * @return true if all fonts were settable
     */
	public static boolean setDefaultFonts(Context context, String normal, String bold, String italic, String boldItalic) {
		// A missing font throws, and then the earlier defaults stay as they were.
		try {
			boolean loaded = getFont(context, normal) != null & getFont(context, bold) != null & getFont(context, italic) != null & getFont(context, boldItalic) != null;
			defaultFonts = new String[]{ normal, bold, italic, boldItalic };
			return loaded;
		} catch (RuntimeException e) {
			Log.e(TAG, "Could not get default typefaces", e);
			return false;
		}
	}
	
    /**
     * Applies the font named in the attribute, and if none is named falls back to the default font
     * that matches the view's current bold and italic style.
     */
    public static void setCustomFont(View txt, Context context, AttributeSet attrs, int[] attributeSet, int attr) {
        TypedArray ta = context.obtainStyledAttributes(attrs, attributeSet);
        if(!setCustomFont(txt, context, ta.getString(attr))) {
        	if (defaultFonts != null) {
        		Typeface tf = null;
        		// Button is a subclass of TextView, so the else branch is reached only for other
        		// views, and there the cast throws.
        		if (txt instanceof TextView) {
        			tf = ((TextView)txt).getTypeface();
        		} else {
        			tf = ((Button)txt).getTypeface();
        		}
        		if (tf == null) {
        			setCustomFont(txt, context, defaultFonts[NORMAL]);
        		} else {
        			// Bold-italic is checked first because that typeface is both bold and italic
        			// and would match the narrower cases too.
        			if (defaultFonts[BOLDITALIC] != null && (tf.isBold() && tf.isItalic())) {
        				setCustomFont(txt, context, defaultFonts[BOLDITALIC]);
        			} else if (defaultFonts[ITALIC] != null && (tf.isItalic())) {
        				setCustomFont(txt, context, defaultFonts[ITALIC]);
        			} else if (defaultFonts[BOLD] != null && tf.isBold()) {
        				setCustomFont(txt, context, defaultFonts[BOLD]);
        			} else {
        				setCustomFont(txt, context, defaultFonts[NORMAL]);
        			}
        		}
        	}
        }
        // Returns the TypedArray to the shared pool; it must not be read after this.
        ta.recycle();
    }

    private static boolean setCustomFont(View txt, Context context, String font) {
        // A missing or empty name reports failure so that the defaults are used.
        if(TextUtils.isEmpty(font)) return false;

        try {
        	Typeface tf = getFont(context, font);
        	if(txt instanceof TextView) {
	            ((TextView) txt).setTypeface(tf);
        	}
        	return true;
        } catch (Exception e) {
        	Log.e(TAG, "Could not get typeface: " + font, e);
        	return false;
        }
    }
    
    /**
     * Returns the font specified by fontName<br />
     * The font could be loaded from assets/fonts and will be cached by this method for future accesses
     * @param context The View context
     * @param fontName The name of the font (including extension) as found in assets/fonts
     * @return The loaded typeface
     */
    public static Typeface getFont(Context context, String fontName) {
    	// Locking the cache stops two threads from loading the same font at once.
    	synchronized (fontCache) {
	        if(fontCache.get(fontName) != null) {
	            SoftReference<Typeface> ref = fontCache.get(fontName);
	            // SoftReference lets the system drop a cached Typeface under memory pressure, and
	            // it is loaded again on the next call.
	            if(ref.get() != null) {
	                return ref.get();
	            }
	        }
	
	        // Fonts are read from the assets/fonts folder; an unknown name throws here.
	        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
	        fontCache.put(fontName, new SoftReference<Typeface>(tf));
	        
	        return tf;   
    	}
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
		// Only a null typeface is replaced with a default, picked by the style number, which uses
		// the same values as the constants above.
		if (tf == null && defaultFonts != null) {
			if (defaultFonts[BOLDITALIC] != null && style == BOLDITALIC) {
				tf = getFont(this.getContext(), defaultFonts[BOLDITALIC]);
			} else if (defaultFonts[ITALIC] != null && style == ITALIC) {
				tf = getFont(this.getContext(), defaultFonts[ITALIC]);
			} else if (defaultFonts[BOLD] != null && style == BOLD) {
				tf = getFont(this.getContext(), defaultFonts[BOLD]);
			} else {
				tf = getFont(this.getContext(), defaultFonts[NORMAL]);
			}
		}
        // The style argument is not passed on, so it affects only which default font is chosen.
        super.setTypeface(tf);
    }
}
