// Stand-in for the engage library (not served by any registry): the account profile type a subscription request carries.
package com.google.android.engage.common.datamodel;

public final class AccountProfile {}
