/*
 * Stands in for the XXPermissions library (com.hjq.permissions), which is not served: the callback
 * of XXPermissions.request.
 */
package com.hjq.permissions;

import java.util.List;

public interface OnPermission {

    /**
     * Some or all of the permissions are granted; isAll is true when none was denied.
     */
    void hasPermission(List<String> granted, boolean isAll);

    /**
     * Some permissions are denied; quick is true when one of them was denied for good, so the
     * system no longer asks for it.
     */
    void noPermission(List<String> denied, boolean quick);
}
