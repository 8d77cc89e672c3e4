/*
 * Pairs a subscription entity with an account profile collected by a builder. zza then assembles
 * them into a SubscriptionCluster holding exactly that one entity, hands it to a new zzae and
 * wraps that in a zzaf. build accepts unset fields, so either value can reach
 * SubscriptionCluster.Builder as null.
 */
package com.google.android.engage.service;

import com.google.android.engage.common.datamodel.AccountProfile;
import com.google.android.engage.common.datamodel.SubscriptionCluster;
import com.google.android.engage.common.datamodel.SubscriptionEntity;

public final class PublishSubscriptionRequest {
  private final SubscriptionEntity zza;
  private final AccountProfile zzb;

  public static final class Builder {
    private SubscriptionEntity zza;
    private AccountProfile zzb;

    public Builder() {}

    static AccountProfile zza(Builder builder) {
      return builder.zzb;
    }

    static SubscriptionEntity zzb(Builder builder) {
      return builder.zza;
    }

    public com.google.android.engage.service.PublishSubscriptionRequest build() {
      return new PublishSubscriptionRequest(this, null);
    }

    public com.google.android.engage.service.PublishSubscriptionRequest.Builder setAccountProfile(
        com.google.android.engage.common.datamodel.AccountProfile accountProfile) {
      this.zzb = accountProfile;
      return this;
    }

    public com.google.android.engage.service.PublishSubscriptionRequest.Builder setSubscription(
        com.google.android.engage.common.datamodel.SubscriptionEntity subscription) {
      this.zza = subscription;
      return this;
    }
  }

  /**
   * The builder's accessor names are crossed: Builder.zzb returns the subscription and Builder.zza
   * the account profile, so each field here still receives the matching value despite the swapped
   * letters.
   */
  PublishSubscriptionRequest(Builder builder, zzap marker) {
    zza = Builder.zzb(builder);
    zzb = Builder.zza(builder);
  }

  public com.google.android.engage.common.datamodel.AccountProfile getAccountProfile() {
    return zzb;
  }

  public com.google.android.engage.common.datamodel.SubscriptionEntity getSubscription() {
    return zza;
  }

  // Builds a subscription cluster from the account profile and subscription and wraps it into a publish request.
  final com.google.android.engage.service.zzaf zza() {
    zzae request = new zzae();
    // A new cluster is built on every call, so two calls give two distinct SubscriptionCluster
    // objects carrying the same profile and single entity.
    SubscriptionCluster.Builder builder = new SubscriptionCluster.Builder();
    builder.setAccountProfile(zzb);
    builder.addSubscriptionEntity(zza);
    request.zza(builder.build());
    return new zzaf(request);
  }
}
