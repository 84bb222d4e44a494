/*
 * Behaves as VacSession but is built with a VacVariantAdapter instead of the default VacAdapter.
 */
package com.zalrelia.session.auth;

import com.zalrelia.io.adapter.soap.VacVariantAdapter;

public final class VacSessionVariant extends VacSession {
    public VacSessionVariant(String sessionName, String sessionType) {
        super(sessionName, sessionType, new VacVariantAdapter());
    }
}
