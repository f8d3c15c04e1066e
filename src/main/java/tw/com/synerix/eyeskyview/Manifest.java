/*
 * Holds the C2D_MESSAGE permission name as a compile-time string constant.
 */
package tw.com.synerix.eyeskyview;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "com.u.eyeskyview.permission.C2D_MESSAGE";
	}
}
