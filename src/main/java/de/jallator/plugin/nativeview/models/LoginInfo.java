package de.jallator.plugin.nativeview.models;

/**
 * What the account server says of an email address: whether an account exists and needs migration.
 */
public class LoginInfo {
    private String email;
    /**
     * Both flags default to false, so an answer that never sets them reads as "no account" and "no
     * migration".
     */
    private boolean exists = false;
    private boolean requiresMigration = false;

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isExists() {
        return exists;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    public boolean isRequiresMigration() {
        return requiresMigration;
    }

    public void setRequiresMigration(boolean requiresMigration) {
        this.requiresMigration = requiresMigration;
    }
}
