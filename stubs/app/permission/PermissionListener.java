// Stand-in for the runtime-permission helper library the push engine was built with (not served here): the answer to a permission request.
package app.permission;

import java.util.List;

public interface PermissionListener {
    /** Every permission asked for is granted. */
    void onPermissionGranted();

    /** Some are not; deniedPermissions lists them. */
    void onPermissionDenied(List<String> deniedPermissions);
}
