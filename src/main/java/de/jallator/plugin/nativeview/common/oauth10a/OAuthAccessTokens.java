package de.jallator.plugin.nativeview.common.oauth10a;

/**
 * What an OAuth 1.0a exchange gave: the consumer's key and secret and the access token with its secret
 * (null for what the exchange did not reach).
 */
public class OAuthAccessTokens {

    private final String consumerKey;
    private final String consumerSecret;
    private final String token;
    private final String tokenSecret;

    /**
     * No argument is checked, so any of the four may be null. OAuthApiClient passes null token and
     * token secret whenever a step after the consumer token fails.
     */
    public OAuthAccessTokens(String consumerKey, String consumerSecret, String token, String tokenSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.token = token;
        this.tokenSecret = tokenSecret;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }

    public String getToken() {
        return token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }
}
