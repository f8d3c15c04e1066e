package com.torsavio.partial;

import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;

/**
 * Device settings read and written through a tunnel, each by a listener whose answers come back
 * through its overridable methods.
 */
public class P2PTunnelSetting {
    /** Reply wait of each request, in ms. */
    private static final int TIMEOUT_MS = 3000;

    public ArmSchduleListener _ArmSchduleListener = null;

    public P2PTunnelSetting() {
    }

    /** The arm schedule: four bytes, one per channel slot. */
    public class ArmSchduleListener {
        private final P2PTunnel _Tunnel;
        private final int _Channel;

        public ArmSchduleListener(P2PTunnel tunnel, int channel) {
            _Tunnel = tunnel;
            _Channel = channel;
        }

        /** Asks the device and waits for the reply, then answers through GetValue (null when none came). */
        public void Get() {
            byte[] value = null;
            try {
                if (_Tunnel != null)
                    value = _Tunnel.GetArmSchedule(_Channel, TIMEOUT_MS);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
            }
            GetValue(value);
        }

        /** Sends the four bytes, then answers through SetValue with what was sent, or null when the device refused it. */
        public void Set(byte[] value) {
            boolean done = false;
            try {
                if (_Tunnel != null && value != null)
                    done = _Tunnel.SetArmSchedule(_Channel, value, TIMEOUT_MS);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
            }
            SetValue(done ? value : null);
        }

        /** The device's schedule, or null when it did not answer. */
        public void GetValue(byte[] defences) {
        }

        /** The schedule the device took, or null when it did not. */
        public void SetValue(byte[] defences) {
        }
    }
}
