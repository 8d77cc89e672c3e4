// Stand-in for the engage library (not served by any registry): the featured cluster type a publish request carries.
package com.google.android.engage.common.datamodel;

public final class FeaturedCluster {}
