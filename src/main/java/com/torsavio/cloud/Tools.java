package com.torsavio.cloud;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared helpers of the app: leveled logging, exception logging, the one global waiting dialog,
 * worker threads with a UI-thread epilogue, and small system queries.
 */
public class Tools {
    private static final String TAG = "torsavio";

    private static final Handler _MainHandler = new Handler(Looper.getMainLooper());

    // The one waiting dialog. _WaitingVisible is the wanted state, set at once by Show and Close
    // on any thread (and cleared when the latest Show finds its activity going); the dialog itself
    // is changed on the UI thread in the same order.
    private static ProgressDialog _WaitingDialog = null;
    private static volatile boolean _WaitingVisible = false;
    // Counts the Show calls, so only the latest one may give up the wanted state.
    private static final AtomicInteger _WaitingShows = new AtomicInteger();

    private static final List<SafeThread> _Threads = new ArrayList<SafeThread>();
    private static boolean _HandlerInstalled = false;

    // ---------------------------------------------------------------------------------------------
    /** Level-tagged log lines: 0 verbose, 1 debug, 2 info, 3 milestone, 4 failure. */
    public static class Log {
        public static void Print(int level, String msg) {
            try {
                int priority;
                switch (level) {
                    case 0: priority = android.util.Log.VERBOSE; break;
                    case 1: priority = android.util.Log.DEBUG; break;
                    case 2: priority = android.util.Log.INFO; break;
                    case 3: priority = android.util.Log.WARN; break;
                    default: priority = android.util.Log.ERROR; break;
                }
                android.util.Log.println(priority, TAG, msg == null ? "null" : msg);
            } catch (Throwable t) {
                // Logging never fails the caller.
            }
        }
    }

    /**
     * Logs an exception with the class and, where the marker class is anonymous, the method in
     * which it was caught. Never throws.
     */
    public static void ExceptionMsgPrintOut(Exception e, Class<?> where) {
        try {
            String place = "?";
            if (where != null) {
                Method m = where.getEnclosingMethod();
                Class<?> owner = where.getEnclosingClass();
                if (m != null)
                    place = m.getDeclaringClass().getName() + "." + m.getName();
                else if (owner != null)
                    place = owner.getName();
                else
                    place = where.getName();
            }
            android.util.Log.e(TAG, "Exception in " + place + " : " + e, e);
        } catch (Throwable t) {
            // Logging never fails the caller.
        }
    }

    /** Name of the calling function, for logs and thread names. */
    public static String GetFunctionName(Class<?> c) {
        try {
            if (c != null && c.getEnclosingMethod() != null)
                return c.getEnclosingMethod().getDeclaringClass().getName() + "." + c.getEnclosingMethod().getName();
            StackTraceElement[] st = new Throwable().getStackTrace();
            if (st.length > 1)
                return st[1].getClassName() + "." + st[1].getMethodName();
        } catch (Throwable t) {
            // fall through
        }
        return c != null ? c.getName() : "?";
    }

    // ---------------------------------------------------------------------------------------------
    public static void ShowWaitingDialog(Activity a, String title, String message) {
        ShowWaitingDialog(a, title, message, false);
    }

    /**
     * Shows the waiting dialog, or updates the one already shown. Callable from any thread; the
     * last argument makes it cancelable with back.
     */
    public static void ShowWaitingDialog(final Activity a, final String title, final String message, final boolean cancelable) {
        final int show = _WaitingShows.incrementAndGet();
        _WaitingVisible = true;
        _MainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!_WaitingVisible)
                        return;
                    if (_WaitingDialog != null && (_WaitingDialog.getOwnerActivity() != a || !_WaitingDialog.isShowing())) {
                        DismissDialog();
                    }
                    if (a == null || a.isFinishing() || a.isDestroyed()) {
                        // No dialog is shown for an activity that is going.
                        if (show == _WaitingShows.get())
                            _WaitingVisible = false;
                        return;
                    }
                    if (_WaitingDialog == null) {
                        final ProgressDialog dlg = new ProgressDialog(a);
                        dlg.setOwnerActivity(a);
                        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (dialog == _WaitingDialog) {
                                    _WaitingVisible = false;
                                    _WaitingDialog = null;
                                }
                            }
                        });
                        _WaitingDialog = dlg;
                    }
                    _WaitingDialog.setTitle(title);
                    _WaitingDialog.setMessage(message);
                    _WaitingDialog.setCancelable(cancelable);
                    _WaitingDialog.setCanceledOnTouchOutside(false);
                    if (!_WaitingDialog.isShowing())
                        _WaitingDialog.show();
                } catch (Exception e) {
                    ExceptionMsgPrintOut(e, new Object() {}.getClass());
                }
            }
        });
    }

    /** Closes the waiting dialog; does nothing when none is shown. Callable from any thread. */
    public static void CloseWaitingDialog() {
        _WaitingVisible = false;
        _MainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!_WaitingVisible)
                    DismissDialog();
            }
        });
    }

    public static boolean IsWaitingDialogVisible() {
        return _WaitingVisible;
    }

    private static void DismissDialog() {
        ProgressDialog dlg = _WaitingDialog;
        _WaitingDialog = null;
        try {
            if (dlg != null && dlg.isShowing())
                dlg.dismiss();
        } catch (Exception e) {
            // The owner window may be gone already.
        }
    }

    // ---------------------------------------------------------------------------------------------
    /** Posts r to the UI thread's queue, also from the UI thread itself, so that no caller runs
     *  r inside itself; nothing happens when either is null, and what r throws is logged. */
    public static void runOnUiThreadSafe(Activity a, final Runnable r) {
        try {
            if (a == null || r == null)
                return;
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        r.run();
                    } catch (Exception e) {
                        ExceptionMsgPrintOut(e, new Object() {}.getClass());
                    }
                }
            });
        } catch (Exception e) {
            ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }

    /** The active network, or null when offline. */
    public static NetworkInfo IsNetworkAvailable(Context c) {
        try {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info != null && info.isConnected())
                return info;
        } catch (Exception e) {
            ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
        return null;
    }

    /** Language and country of the default locale, e.g. "de-DE". */
    public static String GetLocaleLanguage() {
        Locale l = Locale.getDefault();
        return l.getLanguage() + "-" + l.getCountry();
    }

    public static void HideSoftKeyboard(View v) {
        try {
            if (v == null)
                return;
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Exception e) {
            ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }

    /** Installs, once per process, a handler that logs uncaught exceptions and hands them on. */
    public static synchronized void EnableUncaughtExceptionHandler(Activity a) {
        if (_HandlerInstalled)
            return;
        _HandlerInstalled = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable ex) {
                try {
                    android.util.Log.e(TAG, "Uncaught exception in thread " + t.getName(), ex);
                } catch (Throwable ignored) {
                    // hand on below
                }
                if (previous != null)
                    previous.uncaughtException(t, ex);
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    /** Interrupts (when asked) every running SafeThread and waits up to waitMs in all for them. */
    public static void StopAllThreads(boolean interrupt, int waitMs) {
        List<SafeThread> list;
        synchronized (_Threads) {
            list = new ArrayList<SafeThread>(_Threads);
        }
        Thread self = Thread.currentThread();
        for (SafeThread t : list) {
            if (t == self)
                continue;
            t.mStopped = true;
            if (interrupt)
                t.interrupt();
        }
        long end = System.currentTimeMillis() + Math.max(0, waitMs);
        for (SafeThread t : list) {
            if (t == self)
                continue;
            long left = end - System.currentTimeMillis();
            if (left <= 0)
                break;
            try {
                t.join(left);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * A worker: Processor runs on its own thread, then PostProcessor on the same thread, then
     * PostProcessorUI on the UI thread. A thread stopped by StopAllThreads skips the later steps.
     */
    public static class SafeThread extends Thread {
        private volatile boolean mStopped = false;

        public SafeThread() {
            super();
        }

        public SafeThread(Activity owner, String name) {
            super();
            if (name != null)
                setName(name);
        }

        public void Processor() {
        }

        public void PostProcessor() {
        }

        public void PostProcessorUI() {
        }

        /** Sleeps, swallowing an interrupt. */
        protected void Sleep(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                // swallowed on purpose
            }
        }

        @Override
        public synchronized void start() {
            synchronized (_Threads) {
                _Threads.add(this);
            }
            super.start();
        }

        @Override
        public final void run() {
            try {
                Processor();
                if (!mStopped)
                    PostProcessor();
                if (!mStopped) {
                    _MainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                PostProcessorUI();
                            } catch (Exception e) {
                                ExceptionMsgPrintOut(e, new Object() {}.getClass());
                            }
                        }
                    });
                }
            } catch (Exception e) {
                ExceptionMsgPrintOut(e, new Object() {}.getClass());
            } finally {
                synchronized (_Threads) {
                    _Threads.remove(this);
                }
            }
        }
    }
}
