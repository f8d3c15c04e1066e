/*
 * Holds one CameraListAdapter, fixed at construction.
 */
package tw.com.synerix.eyeskyview;

	class CameraListAdapterRef
	{
		final CameraListAdapter adapter;
		
		CameraListAdapterRef(CameraListAdapter adapter)
		{
			this.adapter = adapter;		
		}
	}
