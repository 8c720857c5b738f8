package com.zendelix.sdk.paging;

/**
 * A query for ids that can be asked for one block at a time.
 */
public interface IdBlockQuery<Q extends IdBlockQuery<Q>> {

    /**
     * How many ids the query asks for; -1 for no limit.
     */
    int getCount();

    /**
     * A copy of this query asking for <code>count</code> ids from <code>startIndex</code> on.
     */
    Q newBlockQuery(int count, int startIndex);
}
