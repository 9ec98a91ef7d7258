package com.amazon.cloudauth.client;

/**
 * A mapping function which maps an object to an implementation of the {@link Resource} interface.
 *
 * @param <T> the input type of the function
 * @param <R> the return type of the function
 *
 * @deprecated see {@link ResourceIdMapper}
 */
@Deprecated
@FunctionalInterface
public interface ResourceMapper<T, R extends Resource> extends ResourceIdMapper<T,R> {

}
