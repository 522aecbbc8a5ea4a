/*
 * Lets a bridge call go on, or stop, after the user answers a permission prompt.
 */
package l4;

/**
 * Answer to a runtime permission request made for a bridge call.
 */
public interface PermissionCallback {
    void permissionGranted();

    void permissionDenied();
}
