package com.amazon.cloudauth.client;

/**
 * A mapping function which maps an object to an implementation of the {@link ResourceIdentifier} interface.
 *
 * @param <T> the input type of the function
 * @param <R> the return type of the function
 */
@FunctionalInterface
public interface ResourceIdMapper<T,R extends ResourceIdentifier> {

    /**
     * Maps the given object into an implementation of the {@link ResourceIdentifier} interface.
     *
     * @param obj the object to be mapped
     * @return the mapped object
     */
    public R apply(T obj);

}
