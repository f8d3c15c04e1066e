/*
 * Immutable holder for a single DeviceListAdapter reference.
 */
package tw.com.synerix.eyeskyview;

class DeviceListAdapterRef {
    final DeviceListAdapter adapter;

    DeviceListAdapterRef(DeviceListAdapter adapter) {
        this.adapter = adapter;
    }
}
