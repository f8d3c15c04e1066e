/*
 * Holds one final reference to a MainActivity instance.
 */
package tw.com.synerix.eyeskyview;

class MainActivityRef {
    final MainActivity activity;

    MainActivityRef(MainActivity activity) {
        this.activity = activity;
    }
}
