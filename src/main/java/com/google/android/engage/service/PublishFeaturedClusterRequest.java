/*
 * Carries one featured cluster from its builder into a publish payload; after build, zza hands the
 * cluster to a new zzae and wraps that in a zzaf. If setFeaturedCluster is never called, build
 * still succeeds and null reaches zzae.
 */
package com.google.android.engage.service;

import com.google.android.engage.common.datamodel.FeaturedCluster;

public class PublishFeaturedClusterRequest {
  private final FeaturedCluster zza;

  public static class Builder {
    private FeaturedCluster zza;

    public Builder() {}

    static FeaturedCluster zza(Builder builder) {
      return builder.zza;
    }

    public com.google.android.engage.service.PublishFeaturedClusterRequest build() {
      return new PublishFeaturedClusterRequest(this, null);
    }

    public com.google.android.engage.service.PublishFeaturedClusterRequest.Builder
        setFeaturedCluster(
            com.google.android.engage.common.datamodel.FeaturedCluster featuredCluster) {
      this.zza = featuredCluster;
      return this;
    }
  }

  /**
   * Only the builder's cluster is read; the marker argument is ignored and arrives as null from
   * build.
   */
  PublishFeaturedClusterRequest(Builder builder, zzan marker) {
    zza = Builder.zza(builder);
  }

  public com.google.android.engage.common.datamodel.FeaturedCluster getFeaturedCluster() {
    return zza;
  }

  // Wraps the featured cluster into a publish request.
  public final com.google.android.engage.service.zzaf zza() {
    zzae request = new zzae();
    request.zza(zza);
    return new zzaf(request);
  }
}
