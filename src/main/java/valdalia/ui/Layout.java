/*
 * Binds annotated fields and methods of any object to views under a root view through reflection.
 * bindClass first assigns View fields, found by an explicit id or by an id resource named after
 * the field. It then attaches click, editor-action and text-change listeners that call the
 * annotated methods through callMethod. Only members declared by the object's own class are
 * scanned. A view missing for a listener is logged and skipped.
 */
package valdalia.ui;

import android.content.res.Resources;
import android.support.annotation.IdRes;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Component
 * class or object must have a {@link View} object to be initialized
 * 'InitAllViews' must have a {@link View} field with the same name as its identifier like 'frg_login' becomes '{@link R.id#frg_login}'
 *
 * @hide
 */

public class Layout {

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface InitView {
        //-1 uses the name of the field as identifier
        @IdRes
        int value() default -1;
    }

    /**
     * On a class, binds every declared View-typed field by its field name, with no annotation
     * needed on the field itself.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface InitAllViews {
    }
    /**
     * Unlike InitView, the three method annotations have no name fallback: the default -1 finds no
     * view, so the method is only logged as missing.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface OnClick {
        @IdRes
        int value() default -1;
    }
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface EditTextDone {
        @IdRes
        int value() default -1;
    }
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface EditTextChanged {
        @IdRes
        int value() default -1;
    }


    public static void bindClass(final Object target, View rootView) {
        boolean initAllViews = target.getClass().getAnnotation(InitAllViews.class) != null;
        Resources res = rootView.getContext().getResources();
        for (final Field field : target.getClass().getDeclaredFields()) {
            for (Annotation annotation : field.getAnnotations()) {
                // The found view is assigned even when it is null, and this path logs no error.
                if (annotation instanceof InitView) {
                    InitView initView = (InitView) annotation;
                    int id = 0;
                    if (initView.value() != -1)
                        id = initView.value();
                    else
                        id = res.getIdentifier(field.getName(), "id", rootView.getContext().getPackageName());
                    View view = rootView.findViewById(id);
                    viewToField(view, target, field);
                }
            }
            // Runs after any InitView handling, so a View field that also carries InitView ends up
            // bound by its name, not by its explicit id.
            if (initAllViews && View.class.isAssignableFrom(field.getType())) {
                int id = res.getIdentifier(field.getName(), "id", rootView.getContext().getPackageName());
                View view = rootView.findViewById(id);
                if(view == null){
                    Log.e("Layout", "Missing view identifier '" + field.getName() + "' from class '" + target.getClass().getSimpleName() + "'");
                }
                viewToField(view, target, field);
            }


        }

        for (final Method method : target.getClass().getDeclaredMethods()) {
            for (final Annotation annotation : method.getAnnotations()) {
                if (annotation instanceof OnClick) {
                    OnClick onClick = (OnClick) annotation;
                    View view = rootView.findViewById(onClick.value());
                    if(view == null){
                        Log.e("Layout", "Missing view from method '" + method.getName() + "' in class '" + target.getClass().getSimpleName() + "'");
                        // break leaves only this method's annotation loop, so any other
                        // annotations on the same method are skipped too, while later methods are
                        // still bound.
                        break;
                    }
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The click result is ignored; only editor actions use the boolean
                            // from callMethod.
                            callMethod(method, target, v);
                        }
                    });
                } else if (annotation instanceof EditTextDone) {
                    EditTextDone editTextDone = (EditTextDone) annotation;
                    EditText editText = rootView.findViewById(editTextDone.value());
                    if(editText == null){
                        Log.e("Layout", "Missing view from method '" + method.getName() + "' in class '" + target.getClass().getSimpleName() + "'");
                        break;
                    }
                    // The listener's boolean tells the framework whether the action was handled.
                    // It is true only when the annotated method returns Boolean true; any other
                    // IME action id returns false without calling the method.
                    editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                            switch (actionId) {
                                case EditorInfo.IME_ACTION_GO:
                                case EditorInfo.IME_ACTION_SEARCH:
                                case EditorInfo.IME_ACTION_SEND:
                                case EditorInfo.IME_ACTION_NEXT:
                                case EditorInfo.IME_ACTION_DONE:
                                    return callMethod(method, target, textView);
                                default:
                                    return false;
                            }
                        }
                    });
                } else if (annotation instanceof EditTextChanged) {
                    EditTextChanged editTextChanged = (EditTextChanged) annotation;
                    final EditText editText = rootView.findViewById(editTextChanged.value());
                    if(editText == null){
                        Log.e("Layout", "Missing view from method '" + method.getName() + "' in class '" + target.getClass().getSimpleName() + "'");
                        break;
                    }
                    // The method runs after every text change, including changes made from within
                    // the method to the same EditText.
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            callMethod(method, target, editText);
                        }
                    });
                }
            }
        }
    }

    /**
     * Only methods with zero or one parameter are invoked, with the view passed as the one
     * argument; with more parameters nothing runs and false is returned. Exceptions thrown by the
     * method arrive as InvocationTargetException, are printed, and also yield false.
     */
    private static boolean callMethod(Method method, Object target, View view) {
        boolean result = false;
        Object returned = null;
        try {
            // Methods that are already accessible are left untouched; others are made accessible
            // only around the invoke.
            if (method.isAccessible()) {
                switch (method.getGenericParameterTypes().length) {
                    case 0:
                        returned = method.invoke(target);
                        break;
                    case 1:
                        returned = method.invoke(target, view);
                        break;
                }
            } else {
                method.setAccessible(true);
                switch (method.getGenericParameterTypes().length) {
                    case 0:
                        returned = method.invoke(target);
                        break;
                    case 1:

                        returned = method.invoke(target, view);
                        break;
                }
                method.setAccessible(false);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        // only a Boolean return value is passed on
        if (returned instanceof Boolean)
            result = (Boolean) returned;
        return result;
    }

    /**
     * The field's declared type must accept the view. A mismatch makes Field.set throw
     * IllegalArgumentException, which is not caught here.
     */
    private static void viewToField(View view, Object target, Field field) {
        try {
            if (field.isAccessible()) {
                field.set(target, view);
            } else {
                field.setAccessible(true);
                field.set(target, view);
                field.setAccessible(false);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
