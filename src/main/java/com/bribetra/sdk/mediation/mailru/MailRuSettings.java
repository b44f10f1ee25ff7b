/*
 * Wraps MailRu network settings. All parsing, including any failure on invalid input, happens in
 * the base class, and no extra keys are read.
 */
package com.bribetra.sdk.mediation.mailru;

import com.bribetra.sdk.exception.config.InvalidNetworkSettingsException;
import com.bribetra.sdk.mediation.AdNetworkSettings;

import org.json.JSONObject;

public final class MailRuSettings extends AdNetworkSettings {

    public MailRuSettings(JSONObject adNetworkSettings) throws InvalidNetworkSettingsException {
        super(adNetworkSettings);
    }

    protected final String getNetworkName() {
        return null;
    }

}
