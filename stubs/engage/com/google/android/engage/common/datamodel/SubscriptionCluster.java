// Stand-in for the engage library (not served by any registry): the subscription cluster, holding an account profile and its subscriptions.
package com.google.android.engage.common.datamodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SubscriptionCluster {
  private final AccountProfile accountProfile;
  private final List<SubscriptionEntity> subscriptionEntities;

  private SubscriptionCluster(Builder builder) {
    accountProfile = builder.accountProfile;
    // PublishSubscriptionRequest may pass a null subscription, which ImmutableList would refuse.
    subscriptionEntities = Collections.unmodifiableList(new ArrayList<>(builder.subscriptionEntities));
  }

  public static final class Builder {
    private AccountProfile accountProfile;
    private final List<SubscriptionEntity> subscriptionEntities = new ArrayList<>();

    public Builder setAccountProfile(AccountProfile accountProfile) {
      this.accountProfile = accountProfile;
      return this;
    }

    public Builder addSubscriptionEntity(SubscriptionEntity subscriptionEntity) {
      subscriptionEntities.add(subscriptionEntity);
      return this;
    }

    public SubscriptionCluster build() {
      return new SubscriptionCluster(this);
    }
  }
}
