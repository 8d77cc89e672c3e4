// Stand-in for the engage library (not served by any registry): the internal publish-request holder; it keeps the cluster set on it.
package com.google.android.engage.service;

import com.google.android.engage.common.datamodel.ContinuationCluster;
import com.google.android.engage.common.datamodel.FeaturedCluster;
import com.google.android.engage.common.datamodel.SubscriptionCluster;

final class zzae {
  // One of the three cluster types, whichever was set last.
  private Object cluster;

  void zza(ContinuationCluster continuationCluster) {
    cluster = continuationCluster;
  }

  void zza(FeaturedCluster featuredCluster) {
    cluster = featuredCluster;
  }

  void zza(SubscriptionCluster subscriptionCluster) {
    cluster = subscriptionCluster;
  }
}
