// Stand-in for the engage library (not served by any registry): the "continue watching" cluster, holding its entities and the sync flag.
package com.google.android.engage.common.datamodel;

import com.google.common.collect.ImmutableList;

public final class ContinuationCluster {
  private final ImmutableList<Entity> entities;
  private final boolean syncAcrossDevices;

  private ContinuationCluster(Builder builder) {
    entities = builder.entities.build();
    syncAcrossDevices = builder.syncAcrossDevices;
  }

  public static final class Builder {
    private final ImmutableList.Builder<Entity> entities = ImmutableList.builder();
    private boolean syncAcrossDevices;

    public Builder addEntity(Entity entity) {
      entities.add(entity);
      return this;
    }

    public Builder setSyncAcrossDevices(boolean syncAcrossDevices) {
      this.syncAcrossDevices = syncAcrossDevices;
      return this;
    }

    public ContinuationCluster build() {
      return new ContinuationCluster(this);
    }
  }
}
