/*
 * availabe ignores its context and always returns false.
 */
package com.mirovex.directlinkgenerator;

import android.content.Context;

public class Network
{
    boolean availabe(Context context)
    {
        return false;
    }
}
