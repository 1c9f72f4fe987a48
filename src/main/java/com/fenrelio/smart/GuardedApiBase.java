/*
 * Makes construction of each subclass throw UnauthorizedApiAccessRuntimeException whenever
 * RuntimeGuard.isCompromised() reports true.
 */
package com.fenrelio.smart;

abstract class GuardedApiBase implements LocationCallback {
    GuardedApiBase() {
        if (RuntimeGuard.isCompromised()) {
            throw new UnauthorizedApiAccessRuntimeException();
        }
    }
}
