// Stand-in for Firebase's instance-id service (an outside server, reached through Google Play services, neither of
// which is here): getInstanceId answers at once with an id and a token made on this machine, random and the same
// for the rest of the run.
package stubs.shadows;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FirebaseInstanceId.class)
public class ShadowFirebaseInstanceId {
    private static final String ID = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
    private static final String TOKEN = ID + ":" + UUID.randomUUID().toString().replace("-", "");

    @Implementation
    protected Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return ID;
            }

            @Override
            public String getToken() {
                return TOKEN;
            }
        });
    }
}
