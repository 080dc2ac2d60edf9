/*
 * Stand-in for the log bridge of the IDE the app was written in (AIDE). The IDE is absent here,
 * so onContext does nothing.
 */
package adrt;

import android.content.Context;

public class ADRTLogCatReader
{
	public static void onContext(Context context, String ide_package)
	{
	}
}
