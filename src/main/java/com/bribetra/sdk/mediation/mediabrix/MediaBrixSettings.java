/*
 * Parses MediaBrix network settings, adding the client key that the network passes to the SDK when
 * it initializes.
 */
package com.bribetra.sdk.mediation.mediabrix;

import com.bribetra.sdk.exception.config.InvalidNetworkSettingsException;
import com.bribetra.sdk.mediation.AdNetworkSettings;

import org.json.JSONException;
import org.json.JSONObject;

public final class MediaBrixSettings extends AdNetworkSettings {

    public String key;

    public MediaBrixSettings(JSONObject adNetworkSettings) throws InvalidNetworkSettingsException {
        super(adNetworkSettings);

        try {
            // If "k" is missing, getString throws, and the error is rethrown as an
            // invalid-settings error for MediaBrix.
            this.key = adNetworkSettings.getString("k");

        } catch (JSONException e) {
            throw new InvalidNetworkSettingsException("MediaBrix", e);

        }
    }

    @Override
    protected final String getNetworkName() {
        return "MediaBrix";
    }

}
