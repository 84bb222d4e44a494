/*
 * Constant strings only, with no behaviour: the first names the checking method, and the other
 * three give the reasons an access check can fail.
 */
package com.zalrelia.access;

/**
 * Log texts of the session access check.
 */
public final class Property
{
    public static final String SESSION_CHECK_ACCESS = "AuthenticatedSession.checkAccess";
    public static final String SESSION_ERROR_OWNER  = "invalid owner of session !";
    public static final String SESSION_UNKNOWN_USER = "unknown user !";
    public static final String SESSION_NO_PRIVILEGE = "user has no privilege !";
}
