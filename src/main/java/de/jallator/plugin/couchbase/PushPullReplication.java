/*
 * Runs a push and a pull replication against one sync server URL, both authenticated by the same
 * session cookie and either both one-shot or both continuous. start first probes the server, then
 * hooks change listeners to both replicators and starts them. Each change event is forwarded to
 * the listener with its direction and counts. updateState folds the two replicator statuses into
 * one status, reported only when either status changes. The last statuses seen sit in fields
 * shared by both callbacks.
 */
package de.jallator.plugin.couchbase;

import com.couchbase.lite.Database;
import com.couchbase.lite.replicator.RemoteRequestResponseException;
import com.couchbase.lite.replicator.Replication;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

public class PushPullReplication {
    private URL url;
    Replication pull;
    Replication push;
    private PushPullReplicationListener listener;
    private Replication.ReplicationStatus pushStatus;
    private Replication.ReplicationStatus pullStatus;

    /**
     * Only builds and configures the replicators; nothing contacts the server until start. A
     * malformed serverUrl throws here, before any replicator is created.
     */
    public PushPullReplication(Database database, String serverUrl, String session, boolean continuous, PushPullReplicationListener listener) throws MalformedURLException {
        this.listener = listener;
        this.url = new URL(serverUrl);

        push = database.createPushReplication(url);
        // The session goes into a cookie named SyncGatewaySession on path "/", set identically on
        // both directions so push and pull present the same credentials; the expiry argument is
        // 60*60*24*1000 = 86,400,000.
        push.setCookie("SyncGatewaySession", session, "/", 60*60*24*1000, false, false);
        push.setContinuous(continuous);

        pull = database.createPullReplication(url);
        pull.setCookie("SyncGatewaySession", session, "/", 60*60*24*1000, false, false);
        pull.setContinuous(continuous);
    };

    public void start() throws CouchbasePluginException {
        try {
            // Reachability probe with 2-second connect and read timeouts; a server that cannot be
            // reached or does not answer in time fails start.
            HttpURLConnection serverConnection = (HttpURLConnection) url.openConnection();
            serverConnection.setRequestMethod("HEAD");
            serverConnection.setConnectTimeout(2*1000);
            serverConnection.setReadTimeout(2*1000);
            int responseCode = serverConnection.getResponseCode();
            serverConnection.disconnect();
            // Only a 401 answer passes; any other status, 200 included, becomes an exception and
            // is reported like an unreachable host.
            if (responseCode != HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new UnknownHostException();
            }
        } catch (Exception e) {
            // Every probe failure ends here, so no listeners are attached and neither replicator
            // starts.
            throw new CouchbasePluginException(CouchbasePluginException.SYNC_CONNECTION_ERROR, e.getMessage());
        }

        push.addChangeListener(new Replication.ChangeListener() {
            @Override
            public void changed(Replication.ChangeEvent pushChangeEvent) {
                // A RemoteRequestResponseException goes to onError and ends handling of this
                // event, skipping onChange and updateState; other errors fall through and are
                // reported as an ordinary change.
                if (pushChangeEvent.getError() != null) {
                    Throwable lastError = pushChangeEvent.getError();
                    if (lastError instanceof RemoteRequestResponseException) {
                        listener.onError((RemoteRequestResponseException) lastError);
                        return;
                    }
                }
                listener.onChange("push", pushChangeEvent.getChangeCount(), pushChangeEvent.getCompletedChangeCount());
                // Called from both directions' listeners, so the merged status reflects whichever
                // replicator moved last.
                updateState();
            }
        });

        pull.addChangeListener(new Replication.ChangeListener() {
            @Override
            public void changed(Replication.ChangeEvent pullChangeEvent) {
                if (pullChangeEvent.getError() != null) {
                    Throwable lastError = pullChangeEvent.getError();
                    if (lastError instanceof RemoteRequestResponseException) {
                        listener.onError((RemoteRequestResponseException) lastError);
                        return;
                    }
                }
                listener.onChange("pull", pullChangeEvent.getChangeCount(), pullChangeEvent.getCompletedChangeCount());
                updateState();
            }
        });

        // Listeners are attached before start so the first status events are not missed.
        push.start();
        pull.start();
    }

    private void updateState() {
        // Both cached statuses start as null, so the first event always reports; later events with
        // both statuses unchanged report nothing.
        if (push.getStatus() != pushStatus || pull.getStatus() != pullStatus) {
            pushStatus = push.getStatus();
            pullStatus = pull.getStatus();
            if (pushStatus == pullStatus) {
                listener.onStatusChange(pushStatus);
            } else {
                // Differing statuses merge by priority: offline on either side wins, then active
                // on either side; e.g. push IDLE and pull ACTIVE reports ACTIVE.
                if (pushStatus == Replication.ReplicationStatus.REPLICATION_OFFLINE || pullStatus == Replication.ReplicationStatus.REPLICATION_OFFLINE) {
                    listener.onStatusChange(Replication.ReplicationStatus.REPLICATION_OFFLINE);
                } else {
                    if (pushStatus == Replication.ReplicationStatus.REPLICATION_ACTIVE || pullStatus == Replication.ReplicationStatus.REPLICATION_ACTIVE) {
                        listener.onStatusChange(Replication.ReplicationStatus.REPLICATION_ACTIVE);
                    } else {
                        if (pushStatus == Replication.ReplicationStatus.REPLICATION_STOPPED && pullStatus == Replication.ReplicationStatus.REPLICATION_STOPPED) {
                            listener.onStatusChange(Replication.ReplicationStatus.REPLICATION_STOPPED);
                        } else {
                            if (pushStatus == Replication.ReplicationStatus.REPLICATION_IDLE && pullStatus == Replication.ReplicationStatus.REPLICATION_IDLE) {
                                listener.onStatusChange(Replication.ReplicationStatus.REPLICATION_IDLE);
                            } else {
                                // Reached for any other mismatched pair, e.g. push IDLE with pull
                                // STOPPED, which reports code 21 with the message "push:
                                // REPLICATION_IDLE pull: REPLICATION_STOPPED".
                                listener.onError(new CouchbasePluginException(CouchbasePluginException.SYNC_INVALID_STATE, "push: " + pushStatus.toString() + " pull: " + pullStatus.toString()));
                            }
                        }
                    }
                }
            }
        }
    }
}
