/*
 * Stand-in for the permissions library's annotation: marks a no-argument method that
 * AppUtils.dispatchPermissionResult runs once every permission of the request code is granted.
 */
package pub.devrel.easypermissions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RunAfterPermissionGranted {
    int value();
}
