/*
 * Carries a single continuation cluster from a builder into a publish payload: set the cluster,
 * call build, and zza then passes the stored cluster to a new zzae wrapped in a zzaf. build checks
 * nothing, so an unset cluster is passed on as null.
 */
package com.google.android.engage.service;

import com.google.android.engage.common.datamodel.ContinuationCluster;

public final class PublishContinuationClusterRequest {
  private final ContinuationCluster zza;

  public static final class Builder {
    private ContinuationCluster zza;

    public Builder() {}

    static ContinuationCluster zza(Builder builder) {
      return builder.zza;
    }

    public com.google.android.engage.service.PublishContinuationClusterRequest build() {
      return new PublishContinuationClusterRequest(this, null);
    }

    public com.google.android.engage.service.PublishContinuationClusterRequest.Builder
        setContinuationCluster(
            com.google.android.engage.common.datamodel.ContinuationCluster continuationCluster) {
      this.zza = continuationCluster;
      return this;
    }
  }

  /**
   * The marker is unused and build passes null for it; copying the reference here means later
   * setter calls on the same builder leave this request unchanged.
   */
  PublishContinuationClusterRequest(Builder builder, zzam marker) {
    zza = Builder.zza(builder);
  }

  public com.google.android.engage.common.datamodel.ContinuationCluster getContinuationCluster() {
    return zza;
  }

  // Wraps the continuation cluster into a publish request.
  public final com.google.android.engage.service.zzaf zza() {
    zzae request = new zzae();
    request.zza(zza);
    return new zzaf(request);
  }
}
