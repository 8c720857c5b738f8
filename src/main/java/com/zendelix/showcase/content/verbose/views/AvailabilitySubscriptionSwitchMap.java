package com.zendelix.showcase.content.verbose.views;

import com.zendelix.showcase.billing.IBillingViewModel;
import com.zendelix.showcase.billing.ProductIdentifier;

/**
 * Case number tables for IBillingViewModel.AvailabilityState and ProductIdentifier, indexed by ordinal. A
 * constant not listed keeps 0, which matches no case.
 */
public final class AvailabilitySubscriptionSwitchMap {
    public static final int[] $SwitchMap$com$zendelix$showcase$billing$BillingManager$Availability = new int[IBillingViewModel.AvailabilityState.values().length];
    public static final int[] $SwitchMap$com$zendelix$showcase$billing$SubscriptionType;

    static {
        // The four availability states map to cases 1 to 4.
        $SwitchMap$com$zendelix$showcase$billing$BillingManager$Availability[IBillingViewModel.AvailabilityState.AVAILABLE.ordinal()] = 1;
        $SwitchMap$com$zendelix$showcase$billing$BillingManager$Availability[IBillingViewModel.AvailabilityState.CURRENTLY_NOT_AVAILABLE.ordinal()] = 2;
        $SwitchMap$com$zendelix$showcase$billing$BillingManager$Availability[IBillingViewModel.AvailabilityState.NOT_SUPPORTED.ordinal()] = 3;
        $SwitchMap$com$zendelix$showcase$billing$BillingManager$Availability[IBillingViewModel.AvailabilityState.USER_NOT_LOGGED_IN.ordinal()] = 4;
        // Sized from ProductIdentifier.values(), so every constant has a slot even if it gets no
        // case.
        $SwitchMap$com$zendelix$showcase$billing$SubscriptionType = new int[ProductIdentifier.values().length];
        // Only these two subscription types get cases, 1 and 2.
        $SwitchMap$com$zendelix$showcase$billing$SubscriptionType[ProductIdentifier.SUBSCRIPTION_PRO.ordinal()] = 1;
        $SwitchMap$com$zendelix$showcase$billing$SubscriptionType[ProductIdentifier.SUBSCRIPTION_PRO_PLUS.ordinal()] = 2;
    }
}
