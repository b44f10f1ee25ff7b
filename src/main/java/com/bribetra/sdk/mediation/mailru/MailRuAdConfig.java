/*
 * Parses a MailRu ad unit's JSON config, adding to the base fields the numeric slot id that both
 * MailRu adapters pass to the SDK.
 */
package com.bribetra.sdk.mediation.mailru;

import com.bribetra.sdk.exception.config.InvalidAdUnitConfigException;
import com.bribetra.sdk.mediation.AdUnitConfig;

import org.json.JSONException;
import org.json.JSONObject;

public final class MailRuAdConfig extends AdUnitConfig {

    public long slotId;

    public MailRuAdConfig(JSONObject adNetworkConfig) throws InvalidAdUnitConfigException {
        super(adNetworkConfig);

        try {
            // If "si" is missing or not numeric, getLong throws, and the error is rethrown as an
            // invalid-config error for MailRu.
            this.slotId = adNetworkConfig.getLong("si");

        } catch (JSONException e) {
            throw new InvalidAdUnitConfigException("MailRu", e);

        }
    }

    protected final String getNetworkName() {
        return "MailRu";
    }

}
