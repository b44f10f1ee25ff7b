/*
 * Parses a MediaBrix ad unit config, adding the string tag that the adapters use to load and show
 * ads and that the event hub matches close events against.
 */
package com.bribetra.sdk.mediation.mediabrix;

import com.bribetra.sdk.exception.config.InvalidAdUnitConfigException;
import com.bribetra.sdk.mediation.AdUnitConfig;

import org.json.JSONException;
import org.json.JSONObject;

public final class MediaBrixAdConfig extends AdUnitConfig {

    public String tag;

    public MediaBrixAdConfig(JSONObject adNetworkConfig) throws InvalidAdUnitConfigException {
        super(adNetworkConfig);

        try {
            // If "t" is missing, getString throws, and the error is rethrown as an invalid-config
            // error for MediaBrix.
            this.tag = adNetworkConfig.getString("t");

        } catch (JSONException e) {
            throw new InvalidAdUnitConfigException("MediaBrix", e);

        }
    }

    @Override
    protected final String getNetworkName() {
        return "MediaBrix";

    }

}
