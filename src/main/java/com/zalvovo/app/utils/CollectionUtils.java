/*
 * Null-safe emptiness check; null counts as empty.
 */
package com.zalvovo.app.utils;

import java.util.Collection;

public class CollectionUtils
{
    private CollectionUtils()
    {
        //Not used
    }


    public static boolean isEmpty(Collection<?> collection)
    {
        return collection == null ? true : collection.isEmpty();
    }
}
