/*
 * Stand-in for the permissions library's result callbacks: AppUtils.dispatchPermissionResult
 * calls these with the granted and the denied permissions.
 */
package pub.devrel.easypermissions;

import java.util.List;

public interface PermissionResultListener {
    void onPermissionsGranted(int requestCode, List<String> perms);

    void onPermissionsDenied(int requestCode, List<String> perms);
}
