// The host's part for android.widget.Filter: Robolectric's own shadow runs performFiltering and publishResults at once
// on the calling thread; Android runs performFiltering on a worker thread of its own and hands the results to
// publishResults on the caller's looper. Here Android's own filter() runs.
package stubs.shadows;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.Filter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Filter.class)
public class ShadowWorkerFilter {
    @RealObject private Filter realFilter;

    @Implementation
    protected void filter(CharSequence constraint, Filter.FilterListener listener) {
        reflector(AndroidFilter.class, realFilter).filter(constraint, listener);
    }

    @ForType(Filter.class)
    interface AndroidFilter {
        @Direct
        void filter(CharSequence constraint, Filter.FilterListener listener);
    }
}
