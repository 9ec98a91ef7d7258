package com.amazon.aaa.apollo;

/**
 * The stages an Apollo environment, and so an identity certificate, can belong to.
 */
public enum ApolloStage {
    Alpha, Beta, Gamma, Prod
}
