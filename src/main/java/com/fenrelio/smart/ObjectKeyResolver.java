package com.fenrelio.smart;

/**
 * Resolves an object key from a query.
 */
interface ObjectKeyResolver {
    /**
     * Resolves the query to an object key.
     *
     * @param query the query to use
     * @return the object key
     */
    String resolve(SteerLocation query);
}
