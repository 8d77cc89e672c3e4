// Stand-in for the engage library (not served by any registry): the subscription type a subscription request carries.
package com.google.android.engage.common.datamodel;

public final class SubscriptionEntity {}
