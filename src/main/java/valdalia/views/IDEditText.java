/*
 * EditText that, when built from XML, applies the font named in its font_name attribute through
 * IDTextView.setCustomFont.
 */
package valdalia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.valdalia.R;

public class IDEditText extends EditText {

    /**
     * Without attributes, no custom font is applied.
     */
    public IDEditText(Context context) {
        super(context);
    }

    public IDEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        IDTextView.setCustomFont(this, context, attrs, R.styleable.com_valdalia_views_IDEditText, R.styleable.com_valdalia_views_IDEditText_font_name);
    }

    public IDEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        IDTextView.setCustomFont(this, context, attrs, R.styleable.com_valdalia_views_IDEditText, R.styleable.com_valdalia_views_IDEditText_font_name);
    }
}
