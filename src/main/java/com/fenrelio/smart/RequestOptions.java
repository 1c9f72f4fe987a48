/*
 * Declares chainable request settings: each with-method returns a RequestOptions, alongside reset
 * and a limit query.
 */
package com.fenrelio.smart;

import java.util.UUID;

interface RequestOptions {
    RequestOptions withStrict(boolean strict);

    RequestOptions withAutoRetry(boolean autoRetry);

    RequestOptions withSessionId(UUID sessionId);

    void reset();

    RequestOptions withCompression(boolean compression);

    int getLimit();
}
