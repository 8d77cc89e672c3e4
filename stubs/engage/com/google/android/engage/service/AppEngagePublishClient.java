// Stand-in for the engage library (not served by any registry): a publish client that publishes nothing, answers that no launcher host is available and returns completed tasks.
package com.google.android.engage.service;

import android.content.Context;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class AppEngagePublishClient {
  public AppEngagePublishClient(Context context) {}

  /** There is no launcher host here, so the service is never available. */
  public Task<Boolean> isServiceAvailable() {
    return Tasks.forResult(false);
  }

  public Task<Void> publishContinuationCluster(PublishContinuationClusterRequest request) {
    return Tasks.forResult(null);
  }

  public Task<Void> deleteContinuationCluster() {
    return Tasks.forResult(null);
  }
}
