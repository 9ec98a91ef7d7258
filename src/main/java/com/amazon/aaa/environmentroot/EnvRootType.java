package com.amazon.aaa.environmentroot;

/**
 * The type of environment to use.
 *
 * @see EnvironmentRootProviderUtils#getEnvRoot()
 */
public enum EnvRootType {

    /**
     * Root path of an Apollo Environment.
     */
    APOLLO,
    /**
     * Root path of a Workspace
     */
    WORKSPACE,

}
