/*
 * Callbacks for PushPullReplication: per-direction change counts, the merged status of both
 * directions, and errors.
 */
package de.jallator.plugin.couchbase;

import com.couchbase.lite.replicator.Replication;

public interface PushPullReplicationListener {
    void onChange(String target, int changesCount, int changesCountCompleted);
    void onStatusChange(Replication.ReplicationStatus status);
    void onError(Exception exception);
}
