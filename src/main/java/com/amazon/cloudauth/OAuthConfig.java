package com.amazon.cloudauth;

import com.amazon.cloudauth.token.ClaimsSetException;
import com.amazon.cloudauth.token.validation.rules.JwtStringOrUriValidationRule;

import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Immutable holder built only through OAuthConfigBuilder. Identity, issuer, subject and every
 * audience have passed the URI check. Any field whose setter was never called is null.
 */
public class OAuthConfig {

    private final String identity;
    private final String issuer;
    private final String subject;
    private final Set<String> audiences;
    private final URL identityBaseUrl;

    private OAuthConfig( String identity, String issuer, String subject, Set<String> audiences, URL identityBaseUrl )
    {
        this.identity = identity;
        this.issuer = issuer;
        this.subject = subject;
        this.audiences = Collections.unmodifiableSet( new HashSet<>( audiences ) );
        this.identityBaseUrl = identityBaseUrl;
    }

    public static OAuthConfigBuilder builder(){
        return new OAuthConfigBuilder();
    }

    public String getIdentity() {
        return identity;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getSubject() {
        return subject;
    }

    public Set<String> getAudiences() {
        return audiences;
    }

    public URL getIdentityBaseUrl() {
        return identityBaseUrl;
    }

    public static class OAuthConfigBuilder {
        private String identity;
        private String issuer;
        private String subject;
        /**
         * Starts empty, so a config built without audiences has an empty set rather than null.
         * Adding the same audience twice keeps one entry.
         */
        private Set<String> audiences = new HashSet<>();
        private URL identityBaseUrl;

        /**
         * One validator per builder, built with the rule's default settings.
         */
        private JwtStringOrUriValidationRule uriValidator = JwtStringOrUriValidationRule.builder().build();

        /**
         * OAuth Identity of the caller associated with this session.
         *
         * @param identity the identity of the caller.  The string contents of this must be a valid URI.
         * @return this instance
         * @throws IllegalArgumentException if the identity is not a valid URI string
         */
        public OAuthConfigBuilder withIdentity( String identity ) throws IllegalArgumentException {
            // Validation runs before assignment, so a rejected identity leaves any earlier value
            // in place. The other setters follow the same order.
            validateUri( identity, "Invalid Identity" );
            this.identity = identity;
            return this;
        }

        /**
         * OAuth Issuer. This should be a uri that identifies the OAuth server.
         *
         * @param issuer the issuer
         * @return this instance
         * @throws IllegalArgumentException if the issuer is not a valid URI string
         */
        public OAuthConfigBuilder withIssuer( String issuer ) throws IllegalArgumentException {
            validateUri( issuer, "Invalid Issuer" );
            this.issuer = issuer;
            return this;
        }

        /**
         * OAuth Subject. This should be a uri that identifies the subject.
         *
         * @param subject the subject
         * @return this instance
         * @throws IllegalArgumentException if the subject is not a valid URI string
         */
        public OAuthConfigBuilder withSubject( String subject ) throws IllegalArgumentException {
            validateUri( subject, "Invalid Subject" );
            this.subject = subject;
            return this;
        }

        /**
         * Adds an OAuth Audience.
         *
         * @param audience the target audience
         * @return this instance
         * @throws IllegalArgumentException if the audience is not a valid URI string
         */
        public OAuthConfigBuilder withAudience( String audience ) throws IllegalArgumentException {
            validateUri( audience, "Invalid Audience" );
            this.audiences.add( audience );
            return this;
        }

        /**
         * Adds several OAuth Audiences.
         *
         * @param audiences the target audiences
         * @return this instance
         * @throws IllegalArgumentException if the audience is not a valid URI string
         */
        public OAuthConfigBuilder withAudiences( Set<String> audiences ) throws IllegalArgumentException {
            // Every entry is checked before any is added. One bad audience therefore leaves the
            // builder's set unchanged.
            for( String aud : audiences ) {
                validateUri( aud, "Invalid Audience" );
            }

            this.audiences.addAll( audiences );
            return this;
        }

        /**
         * Base URL of the identity service.
         *
         * @param identityBaseUrl the base URL
         * @return this instance
         */
        public OAuthConfigBuilder withIdentityBaseUrl( URL identityBaseUrl ) throws IllegalArgumentException {
            // Not validated; null is accepted and passed on to the config.
            this.identityBaseUrl = identityBaseUrl;
            return this;
        }

        /**
         * No checks happen here; the config simply receives whatever the setters stored.
         */
        public OAuthConfig build() {

            return new OAuthConfig( identity, issuer, subject, audiences, identityBaseUrl );
        }

        /**
         * Converts the rule's checked ClaimsSetException into IllegalArgumentException. The
         * message includes the rejected value, and the original exception is kept as the cause.
         */
        private void validateUri( String value, String message ) throws IllegalArgumentException {
            try {
                uriValidator.validate( value );
            } catch( ClaimsSetException e ) {
                throw new IllegalArgumentException( message + ": " + value, e );
            }
        }
    }

}
