// The host's part for an activity's managed dialogs: Robolectric's ShadowActivity prepares a dialog before the
// dialog's own onCreate and only at its first showing; Android's Activity creates it once (onCreateDialog, then the
// dialog's onCreate) and calls onPrepareDialog before each show(). Here Android's own showDialog, dismissDialog and
// removeDialog run; the rest of ShadowActivity stays.
package stubs.shadows;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Activity.class)
public class ShadowManagedDialogActivity extends ShadowActivity {

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(AndroidActivity.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(AndroidActivity.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(AndroidActivity.class, realActivity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface AndroidActivity {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
