/*
 * Base fragment that inflates a layout chosen from its class name and binds Layout annotations on
 * the subclass to it. Once the activity is created, it fills annotated fields from the fragment
 * arguments or the activity's intent extras and calls annotated methods with views from that
 * layout. addArg stores those arguments beforehand, using the matching typed Bundle setter. A
 * static flag shared by all instances is reset whenever any of them starts.
 */
package valdalia.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class IDFragment extends Fragment {
    public UUID id;
    /**
     * Static, so one value is shared by every IDFragment.
     */
    private static boolean animForward;

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface BundleObject {
        String value() default "";
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface IntentObject {
        String value() default "";
    }

    /**
     * Marks a one-parameter method that onActivityCreated calls with the view whose id is value;
     * the default -1 skips the method.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Init {
        int value() default -1;
    }

    protected UUID getFragmentId() {
        return id;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only fields declared by the concrete subclass are scanned, not inherited ones. An empty
        // annotation value is skipped; otherwise getArguments() must be non-null, and a value
        // whose type does not fit the field makes Field.set throw IllegalArgumentException, which
        // is not caught.
        Field[] fields = getClass().getDeclaredFields();
        for (Field field : fields) {
            BundleObject bundleName = field.getAnnotation(BundleObject.class);
            if (bundleName != null && bundleName.value().length() > 0)
                try {
                    if (!field.isAccessible()) {
                        field.setAccessible(true);
                        field.set(this, getArguments().get(bundleName.value()));
                        field.setAccessible(false);
                    } else
                        field.set(this, getArguments().get(bundleName.value()));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            IntentObject intentBundleName = field.getAnnotation(IntentObject.class);
            if (intentBundleName != null && intentBundleName.value().length() > 0)
                try {
                    if (!field.isAccessible()) {
                        field.setAccessible(true);
                        // The activity's intent must carry extras, because getExtras() returns
                        // null when it has none.
                        field.set(this, getActivity().getIntent().getExtras().get(intentBundleName.value()));
                        field.setAccessible(false);
                    } else
                        field.set(this, getActivity().getIntent().getExtras().get(intentBundleName.value()));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
        }
        // onActivityCreated follows onCreateView, so Layout.bindClass has already filled the view
        // fields when an Init method runs. Each such method must take one parameter that accepts
        // the found view.
        Method[] methods = getClass().getDeclaredMethods();
        for (Method method : methods) {
            Init init = method.getAnnotation(Init.class);
            if (init != null && init.value() != -1) {
                try {
                    if (!method.isAccessible()) {
                        method.setAccessible(true);
                        method.invoke(this, getView().findViewById(init.value()));
                        method.setAccessible(false);
                    } else
                        method.invoke(this, getView().findViewById(init.value()));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isForwardAnimation() {
        return animForward;
    }

    @Override
    public void onStart() {
        super.onStart();
        animForward = false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Zero means no layout was found; the fragment then has no view, and getView() returns
        // null later.
        int layoutId = getLayoutResource();
        if (layoutId != 0) {
            View rootView = inflater.inflate(layoutId, container, false);
            Layout.bindClass(this, rootView);
            return rootView;
        }
        return null;
    }

    /*** Resolves the layout from the class name: the class name is split into words at
     *   upper case letters, the first two words are skipped and the rest become
     *   '{@code layout/frg_<word>_<word>.xml}' in lower case ***/
    @LayoutRes
    protected int getLayoutResource() {
        // For example, a class named FrgMainLoginForm splits into Frg, Main, Login and Form and
        // resolves to frg_login_form. With no words past the second, cutting the trailing
        // character leaves just "frg".
        String[] modulePrefixStrings = getClass().getSimpleName().split("(?=\\p{Upper})");
        String layoutFileName = "frg_";
        for (int i = 2; i < modulePrefixStrings.length; i++) { //skip the first two words
            layoutFileName += modulePrefixStrings[i] + "_";
        }
        layoutFileName = layoutFileName.substring(0, layoutFileName.length() - 1);
        // The lookup uses the lower-cased name in the activity's package and yields 0 when no such
        // layout exists.
        int layoutId = getResources().getIdentifier(layoutFileName.toLowerCase(), "layout", getActivity().getPackageName());
        if(layoutId == 0){
            Log.e("IDFragment", "Missing xml file 'layout/" + layoutFileName.toLowerCase() + ".xml' from class " + getClass().getSimpleName());
        }
        return layoutId;
    }

    protected void showKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Creates the Bundle on first use and returns this for chaining. String and the boxed types
     * are tested before Serializable because they are Serializable too; null or any other type
     * throws IllegalArgumentException.
     */
    public IDFragment addArg(String accessor, Object value) {
        if (getArguments() == null)
            setArguments(new Bundle());
        if (value instanceof String)
            getArguments().putString(accessor, (String) value);
        else if (value instanceof Integer)
            getArguments().putInt(accessor, (Integer) value);
        else if (value instanceof Float)
            getArguments().putFloat(accessor, (Float) value);
        else if (value instanceof Double)
            getArguments().putDouble(accessor, (Double) value);
        else if (value instanceof Boolean)
            getArguments().putBoolean(accessor, (Boolean) value);
        else if (value instanceof Long)
            getArguments().putLong(accessor, (Long) value);
        else if (value instanceof Serializable)
            getArguments().putSerializable(accessor, (Serializable) value);
        else
            throw new IllegalArgumentException();
        return this;
    }
}
