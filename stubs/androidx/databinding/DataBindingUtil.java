// Stand-in for androidx.databinding.DataBindingUtil (data binding runtime, not served by Maven
// Central): inflates a data-bound layout and builds its binding through the mapper.
package androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {
    private static DataBinderMapper sMapper;
    private static DataBindingComponent sDefaultComponent;

    private DataBindingUtil() {
    }

    /**
     * Always null, since nothing here sets sDefaultComponent; the library has setDefaultComponent
     * for that.
     */
    public static DataBindingComponent getDefaultComponent() {
        return sDefaultComponent;
    }

    /**
     * Like the library, an attached layout is bound from the view added last to parent.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
                                                        boolean attachToParent, DataBindingComponent bindingComponent) {
        View view = inflater.inflate(layoutId, parent, attachToParent);
        // Binds only the last child added, whereas the library hands all views a merge layout
        // added to the View[] overload.
        if (parent != null && attachToParent) view = parent.getChildAt(parent.getChildCount() - 1);
        return (T) getMapper().getDataBinder(bindingComponent, view, layoutId);
    }

    public static <T extends ViewDataBinding> T getBinding(View view) {
        @SuppressWarnings("unchecked") T binding = (T) ViewDataBinding.BINDINGS.get(view);
        return binding;
    }

    private static synchronized DataBinderMapper getMapper() {
        if (sMapper == null) sMapper = new DataBinderMapperImpl();
        return sMapper;
    }
}
