/*
 * Pairs an adapter with its mediation listener; both MailRu adapters set the listener here and
 * read it when the SDK reports a show or click.
 */
package com.bribetra.sdk.mediation.mailru;

import com.bribetra.sdk.mediation.MediationAdListener;
import com.bribetra.sdk.mediation.MediationAdapter;

public final class MailRuAdListenerHolder {

    private MediationAdapter owner = null;

    MediationAdListener listener = null;

    public MailRuAdListenerHolder(MediationAdapter adNetworkAdUnit) {
        this.owner = adNetworkAdUnit;
    }

}
