/*
 * Settings screen for the connected camera: onCreateView inflates the layout and routes every
 * setting row, both its text and its button, to one ClickListener, which opens a settings
 * activity, runs a MainActivity action or shows the SD-format dialog. The three-way schedule-mode
 * radio group is synced with the device through mSetting's ArmSchduleListener. onResume clears the
 * selection and calls GetArmSchduleettingValues, which installs that listener and polls on a
 * background thread until the GetValue callback stores the mode in _DisplayModeStatus.
 * DisplayScheduleMode then checks the matching radio. A user tap on a radio sends the mode back
 * through SaveScheduleEvent. The device link comes from MainActivity's static _Tunnel and _Device,
 * and the static _this must be set by onCreateView before the loading dialog or the format toasts
 * use it.
 */
package tw.com.synerix.eyeskyview;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.torsavio.cloud.P2PCommand;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.P2PTunnelSetting;

import java.util.Arrays;

public class ModeFragment extends Fragment
{
    //--------------------------------------------------------------------------------------------------------------------------
    @SuppressLint("StaticFieldLeak")
    private static ModeFragment _this = null;
    private TextView tvNewVersion;

    protected ImageButton armed_button  , schedule_button, viewDeviceInfoButton,
            basicSetting_Password,formatSDButton ,fwupdateButton,
            setNameButton,			setTimezoneButton,	setDaylightButton ,
            setDurationButton,		setOverwriteButton , setRECaudioButton,
            setMDButton,			setPIRButton ,  		setBrightnessButtton,
            setTPNSIntervaButton,	setVideoQualityButton,	setEnvironmentButton ;
    private RadioGroup radioGroup=null;
    //--------------------------------------------------------------------------------------------------------------------------
    protected TextView nameText,		passwordText,	daylightText,	timezoneText,formatSdText,
            deviceInfoText,	fwupdateText,		recordDurationText,		recordOverwriteText,
            recordMDText,	recordPIRText,		recordRECAudioText,		brightnessText,
            TPNSIntervalText ,videoQualityText,	environmentText;
    //--------------------------------------------------------------------------------------------------------------------------
    private ClickListener clickListener = new ClickListener();
    //--------------------------------------------------------------------------------------------------------------------------
    private P2PTunnelSetting mSetting = new P2PTunnelSetting();
    /**
     * Schedule mode last reported by the device. -1 means no value has arrived yet, and the
     * polling loop keeps asking while it stays -1. Each refresh resets it to -1 before it polls.
     */
    public volatile int _DisplayModeStatus=-1;
    private byte[] _Is_SDcard_Server=null;
    private  boolean enabled = true;
    //--------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        try {
            super.onActivityCreated(savedInstanceState);
        }catch (Exception e){ Tools.ExceptionMsgPrintOut(e, new Object(){} .getClass());}
    }

    /**
     * Each message delivered to this handler runs SendScheduleData on the handler's thread, and
     * any exception is logged rather than thrown.
     */
    public Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            try {
                SendScheduleData();
            }  catch ( Exception e)            {Tools.ExceptionMsgPrintOut(e, new Object(){} .getClass());}
        };
    };
    //-----------------------------------------------------------------------------------------------------------------------
    @Override
    public void onResume()
    {
        try {
            super.onResume();
            // The selection is cleared first, so the radio group shows nothing checked until the
            // device reports its current mode.
            if(radioGroup !=null) radioGroup.clearCheck();
            // Requests the mode again on every resume, so a change made in another screen is shown
            // when the user returns here.
            GetArmSchduleettingValues();
        }catch (Exception e){ Tools.ExceptionMsgPrintOut(e, new Object(){} .getClass());}
    }
    //-----------------------------------------------------------------------------------------------------------------------
    private void SendGetCheckFWCommand()
    {
        try {
            _Is_SDcard_Server[0]=1;
            MainActivity._Tunnel.SendCommand( 0, P2PCommand.IOTYPE_CHECK_FW_REQ, _Is_SDcard_Server, 2);
        }catch (Exception e){ Tools.ExceptionMsgPrintOut(e, new Object(){} .getClass());}
    }
    //--------------------------------------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        try
        {
            // Kept in a static field so that the loading dialog and the format toasts can reach
            // getString and getActivity through it.
            _this = this;
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            View view = inflater.inflate(R.layout.fragment_mode, container, false);

            //---------------------------------------------------------------------------------------
            //------- basicSettingLayout -----------------------
            nameText = (TextView) view.findViewById(R.id.nameText);
            setNameButton     = (ImageButton) view.findViewById(R.id.setNameButton);
            // Each setting has a text and a button that share one listener, and ClickListener maps
            // both ids to the same action, so a tap on either does the same thing.
            nameText.setOnClickListener(clickListener);
            setNameButton.setOnClickListener(clickListener);

            passwordText = (TextView) view.findViewById(R.id.passwordText);
            basicSetting_Password = (ImageButton) view.findViewById(R.id.basicSetting_Password);
            passwordText.setOnClickListener(clickListener);
            basicSetting_Password.setOnClickListener(clickListener);

            TPNSIntervalText = (TextView) view.findViewById(R.id.TPNSIntervalText);
            setTPNSIntervaButton     = (ImageButton) view.findViewById(R.id.setTPNSIntervalButton);
            TPNSIntervalText.setOnClickListener(clickListener);
            setTPNSIntervaButton.setOnClickListener(clickListener);

            videoQualityText = (TextView) view.findViewById(R.id.videoQualityText);
            setVideoQualityButton     = (ImageButton) view.findViewById(R.id.setVideoQualityButton);
            videoQualityText.setOnClickListener(clickListener);
            setVideoQualityButton.setOnClickListener(clickListener);

            environmentText = (TextView) view.findViewById(R.id.environmentText);
            setEnvironmentButton     = (ImageButton) view.findViewById(R.id.setEnvironmentButton);
            environmentText.setOnClickListener(clickListener);
            setEnvironmentButton.setOnClickListener(clickListener);

            timezoneText = (TextView) view.findViewById(R.id.timezoneText);
            setTimezoneButton     = (ImageButton) view.findViewById(R.id.setTimezoneButton);
            timezoneText.setOnClickListener(clickListener);
            setTimezoneButton.setOnClickListener(clickListener);

            daylightText = (TextView) view.findViewById(R.id.DaylightText);
            setDaylightButton     = (ImageButton) view.findViewById(R.id.setDaylightButton);
            daylightText.setOnClickListener(clickListener);
            setDaylightButton.setOnClickListener(clickListener);

            formatSdText = (TextView) view.findViewById(R.id.formatSdText);
            formatSDButton     = (ImageButton) view.findViewById(R.id.formatSDButton);
            formatSdText.setOnClickListener(clickListener);
            formatSDButton.setOnClickListener(clickListener);

            //LCD設定
            brightnessText = (TextView) view.findViewById(R.id.brightnessText);
            setBrightnessButtton = (ImageButton) view.findViewById(R.id.setBrightnessButton);
            brightnessText.setOnClickListener(clickListener);
            setBrightnessButtton.setOnClickListener(clickListener);

            //--------  Advanced   -------------------
            deviceInfoText = (TextView) view.findViewById(R.id.deviceInfoText);
            viewDeviceInfoButton = (ImageButton) view.findViewById(R.id.viewDeviceInfoButton);
            deviceInfoText.setOnClickListener(clickListener);
            viewDeviceInfoButton.setOnClickListener(clickListener);

            //--------  排程通知   -------------------
            armed_button   =   (ImageButton)view.findViewById(R.id.armed_button);
            // armed_button gets the shared listener, but its case in ClickListener leaves intent
            // null, so tapping it opens nothing.
            armed_button.setOnClickListener(clickListener);

            schedule_button   =   (ImageButton)view.findViewById(R.id.schedule_button);
            schedule_button.setOnClickListener(clickListener);

            //-------- 回放設定   ----------------------
            recordDurationText = (TextView) view.findViewById(R.id.recordDurationText);
            recordDurationText.setOnClickListener(clickListener);
            recordMDText = (TextView)view.findViewById(R.id.recordMDText);
            recordMDText.setOnClickListener(clickListener);
            recordPIRText = (TextView)view.findViewById(R.id.recordPIRText);
            recordPIRText.setOnClickListener(clickListener);
            recordOverwriteText = (TextView)view.findViewById(R.id.recordOverwriteText);
            recordOverwriteText.setOnClickListener(clickListener);
            recordRECAudioText   =   (TextView)view.findViewById(R.id.recordRECAudioText);
            recordRECAudioText.setOnClickListener(clickListener);

            setDurationButton = (ImageButton) view.findViewById(R.id.setDurationButton);
            setDurationButton.setOnClickListener(clickListener);

            setOverwriteButton = (ImageButton) view.findViewById(R.id.setOverwriteButton);
            setOverwriteButton.setOnClickListener(clickListener);

            setMDButton = (ImageButton) view.findViewById(R.id.setMDButton);
            setMDButton.setOnClickListener(clickListener);

            setPIRButton = (ImageButton) view.findViewById(R.id.setPIRButton);
            setPIRButton.setOnClickListener(clickListener);

            setRECaudioButton = (ImageButton) view.findViewById(R.id.setRECaudioButton);
            setRECaudioButton.setOnClickListener(clickListener);

            //----------  韌體升級 -------------------
            fwupdateText = (TextView) view.findViewById(R.id.fwupdateText);
            fwupdateButton     = (ImageButton) view.findViewById(R.id.fwupdateButton);
            fwupdateText.setOnClickListener(clickListener);
            fwupdateButton.setOnClickListener(clickListener);

            //---------------------------------------------------------------------------------------------------
            // Radio children: 0 = mode 1, 1 = mode 0, 2 = mode 2
            View.OnClickListener listener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // Click listeners fire only for user taps, not for setChecked calls made
                        // in code, so DisplayScheduleMode showing the device's mode never sends
                        // that mode back.
                        if(radioGroup !=null)
                        {
                            {
                                // Without a tunnel there is no device to send to, so the tap only
                                // changes the radio shown.
                                if(MainActivity._Tunnel==null) return;

                                // A RadioGroup keeps at most one child checked, so at most one of
                                // these three calls runs. The child-to-mode order here must stay
                                // the reverse of the switch in DisplayScheduleMode, or the screen
                                // and the device will disagree.
                                if(((RadioButton)radioGroup.getChildAt(0)).isChecked())
                                    SaveScheduleEvent(mSetting,1);
                                if(((RadioButton)radioGroup.getChildAt(1)).isChecked())
                                    SaveScheduleEvent(mSetting,0);
                                if(((RadioButton)radioGroup.getChildAt(2)).isChecked())
                                    SaveScheduleEvent(mSetting,2);
                            }
                        }
                    }
                    catch (Exception e){ Tools.ExceptionMsgPrintOut(e, new Object(){} .getClass());}
                }
            };
            // The group is looked up only after the listener is built. Its first three children
            // are cast to RadioButton, so the layout must keep exactly these three radios first,
            // in this order.
            radioGroup=(RadioGroup) view.findViewById(R.id.radioGroup);
            radioGroup.getChildAt(0).setOnClickListener(listener);
            radioGroup.getChildAt(1).setOnClickListener(listener);
            radioGroup.getChildAt(2).setOnClickListener(listener);

            //---------------------------------------------------------------------------------------------------
            tvNewVersion = (TextView) view.findViewById(R.id.tvNewVersion);

            // On any exception the error is logged and null is returned, so the fragment gets no
            // view and the widget fields set so far stay partly filled.
            return view;
        }catch (Exception e){ Tools.ExceptionMsgPrintOut(e, new Object(){} .getClass());}
        return null;
    }
    //--------------------------------------------------------------------------------------------------------------------------
    public void GetArmSchduleettingValues()
    {
        try
        {
            // Without a tunnel no listener is installed. A later radio tap then reaches
            // SaveScheduleEvent with a null listener and is only logged.
            if (MainActivity._Tunnel == null) return;
            mSetting._ArmSchduleListener = null;
            // A fresh listener bound to the current tunnel and channel replaces the old one on
            // each refresh, so a reconnected tunnel is picked up.
            mSetting._ArmSchduleListener = mSetting. new ArmSchduleListener(MainActivity._Tunnel, MainActivity._Device.ChannelIndex)
            {
                @Override
                public void GetValue(byte[] defences)
                {
                    // A null reply leaves _DisplayModeStatus at -1, which keeps the polling loop
                    // asking.
                    if (defences == null) return;
                    // Only the first byte is used, widened from byte to int. Values 0, 1 and 2
                    // select a radio, and anything else leaves the group unchecked.
                    ModeFragment.this._DisplayModeStatus = defences[0];
                    Tools.Log.Print(2, "Get Arm Event : " + Arrays.toString(defences));
                    // This callback may arrive off the UI thread, and DisplayScheduleMode posts
                    // the radio update to the UI thread.
                    ModeFragment.this.DisplayScheduleMode();
                    // Closes the loading dialog as soon as a value arrives, without waiting for
                    // the polling thread to finish.
                    Tools.CloseWaitingDialog();
                }

                @Override
                public void SetValue(byte[] defences)
                {
                    Tools.Log.Print(2, "Set Arm Event : " + Arrays.toString(defences));
                }
            };

            // Reset to -1 before polling starts, so a value left over from an earlier refresh
            // cannot end the loop early.
            _DisplayModeStatus = -1;
            // The dialog is closed either by GetValue or by PostProcessorUI once polling ends.
            Tools.ShowWaitingDialog(getActivity(), "", _this.getString(R.string.loading));
            new Tools.SafeThread(getActivity(), new Object() {}.getClass().getName())
            {
                @Override
                public void Processor()
                {
                    // Poll up to 10 times until a mode value arrives
                    int _count = 1;
                    // Get is called at most 11 times. _count is 1 through 11 before each call, and
                    // after the eleventh call it becomes 12 and the loop ends. If a reply sets
                    // _DisplayModeStatus after the first call, the check stops it after that one
                    // call.
                    do
                    {
                        mSetting._ArmSchduleListener.Get();
                        _count++;
                    } while (_DisplayModeStatus == -1 && _count <= 11);

                }

                @Override
                public void PostProcessorUI()
                {
                    // Runs after the loop ends with or without a reply, so the dialog does not
                    // stay open when the device never answers.
                    Tools.CloseWaitingDialog();
                }
            }.start();
        }
        catch (Exception e){ Tools.ExceptionMsgPrintOut(e, new Object(){} .getClass());}
    }

    /**
     * Static, so it works only through the P2PTunnelSetting it is given. The listener in that
     * setting must first have been installed by GetArmSchduleettingValues, or nothing is sent.
     */
    public static void SaveScheduleEvent(P2PTunnelSetting mSettings,int mode)
    {
        try
        {
            if(MainActivity._Tunnel==null) return;
            // The same mode is written into all four bytes. For example, mode 2 gives {2, 2, 2,
            // 2}.
            byte[] defences=new byte[4];
            for(int i=0;i<defences.length;i++) defences[i]=(byte) mode;

            // With no listener yet, the mode is not sent, but the log line below still records it.
            if(mSettings._ArmSchduleListener!=null)
                mSettings._ArmSchduleListener.Set(defences);

            Tools.Log.Print(2, "Save Arm Event : " +  mode);
        }
        catch (Exception e){ Tools.ExceptionMsgPrintOut(e, new Object(){} .getClass());}
    }

    private void DisplayScheduleMode()
    {
        Tools.runOnUiThreadSafe(getActivity(), new Runnable()
        {
            @Override
            public void run()
            {
                // This runs on the UI thread, so both the switch and setChecked operate on the
                // live widgets. The lock is on the radioGroup instance itself.
                synchronized (radioGroup)
                {
                    try
                    {
                        Tools.Log.Print(2, "displayScheduleMode : "+_DisplayModeStatus);
                        RadioButton tempD=null;
                        // Reverse of the tap mapping. Device mode 1 selects child 0, mode 0
                        // selects child 1, and mode 2 selects child 2. Any other value leaves
                        // tempD null.
                        switch(_DisplayModeStatus)
                        {
                            case 1:
                                tempD=(RadioButton)radioGroup.getChildAt(0);
                                break;
                            case 0:
                                tempD=(RadioButton)radioGroup.getChildAt(1);
                                break;
                            case 2:
                                tempD=(RadioButton)radioGroup.getChildAt(2);
                                break;
                        }
                        // setChecked is skipped when the radio is already checked. Because
                        // setChecked does not raise onClick, this only changes the display and
                        // never calls SaveScheduleEvent.
                        if (tempD != null && !tempD.isChecked())
                            tempD .setChecked(true);
                    }catch (Exception e){ Tools.ExceptionMsgPrintOut(e, new Object(){} .getClass());}
                }
            }
        });
    }

    private void SendScheduleData()
    {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    //----------------------------------------------------------------------------------------------------------------------------
    private class ClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                Intent intent = null;
                // Cases that open a screen only fill intent, and one startActivity call below
                // launches it. Cases that handle the tap themselves leave intent null.
                switch(v.getId())
                {
                    case R.id.nameText:
                    case R.id.setNameButton:

                        // Nickname reset is done by MainActivity, so no intent is made here.
                        MainActivity._this.ResetNickName();
                        break;

                    case R.id.passwordText:
                    case R.id.basicSetting_Password:
                        gotoPassword();
                        break;

                    case R.id.setVideoQualityButton:
                    case R.id.videoQualityText:
                        intent = new Intent(getActivity(), SetVideoQualityActivity.class);
                        break;
                    case R.id.environmentText:
                    case R.id.setEnvironmentButton:
                        intent = new Intent(getActivity(), SetEnvironmentAcvitity.class);
                        break;
                    case R.id.setTPNSIntervalButton:
                    case R.id.TPNSIntervalText:
                        intent = new Intent(getActivity(), SetTPNSAcvitity.class);
                        break;
                    case R.id.setDaylightButton:
                    case R.id.DaylightText:
                        intent = new Intent(getActivity(), SetDaylightAcvitity.class);
                        break;
                    case R.id.setTimezoneButton:
                    case R.id.timezoneText:
                        intent = new Intent(getActivity(), SetTimezoneActivity.class);
                        break;
                    case R.id.formatSdText:
                    case R.id.formatSDButton:
                        ShowFormatAlertDialog();
                        break;
                    case R.id.setBrightnessButton:
                    case R.id.brightnessText:
                        intent = new Intent(getActivity(), SetBrightnessActivity.class);
                        break;
                    case R.id.viewDeviceInfoButton:
                    case R.id.deviceInfoText:
                        intent = new Intent(getActivity(), ViewDeviceInfoActivity.class);
                        break;

                    // Matched on purpose so the tap falls through with a null intent and does
                    // nothing.
                    case R.id.armed_button:
                        break;
                    case R.id.schedule_button:
                        intent = new Intent(getActivity(), WeeklyActivity.class);
                        break;
                    case R.id.fwupdateButton:
                    case R.id.fwupdateText:
                        intent = new Intent(getActivity(), FwUpdateActivity.class);
                        break;

                    case R.id.setDurationButton:
                    case R.id.recordDurationText:
                        intent = new Intent(getActivity(), ArmedActivity.class);
                        break;
                    case R.id.setOverwriteButton:
                    case R.id.recordOverwriteText:
                        intent = new Intent(getActivity(), SetRecordOverwriteActivity.class);
                        break;
                    case R.id.setMDButton:
                    case R.id.recordMDText:
                        intent = new Intent(getActivity(), MDSensitivityActivity.class);
                        break;
                    case R.id.setPIRButton:
                    case R.id.recordPIRText:
                        intent = new Intent(getActivity(), PIRSensitivityActivity.class);
                        break;
                    case R.id.setRECaudioButton:
                    case R.id.recordRECAudioText:
                        intent = new Intent(getActivity(), SetRECaudioActivity.class);
                        break;
                }
                // Null for the nickname, password, format and armed cases, and for any id that
                // matches no case.
                if(intent!=null)
                {
                    getActivity().startActivity(intent);
                }
            }catch (Exception e){ Tools.ExceptionMsgPrintOut(e, new Object(){} .getClass());}
        }

        private void ShowFormatAlertDialog()
        {
            try
            {
                // The dialog is built on the fragment's activity. Only the OK button formats the
                // card, and Cancel just dismisses it.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.format_sd_mesage));
                builder.setMessage(getResources().getString(R.string.format_mesage));
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        try
                        {
                            // Runs on the UI thread inside the button callback with the current
                            // device channel. A true result is treated as failure and false as
                            // success, as the toasts below show.
                            boolean error = MainActivity._Tunnel.SetFormatStorage(MainActivity._Device.ChannelIndex, (byte) 1, 3000);
                            if (error)
                            {
                                Toast.makeText(_this.getActivity(), getString(R.string.tips_format_sdcard_failed), Toast.LENGTH_LONG).show();
                            } else
                                Toast.makeText(_this.getActivity(), getString(R.string.tips_format_sdcard_success), Toast.LENGTH_LONG).show();
                        } catch (Exception e)
                        {
                            Tools.ExceptionMsgPrintOut(e, new Object()
                            {
                            }.getClass());
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }catch (Exception e){ Tools.ExceptionMsgPrintOut(e, new Object(){} .getClass());}
        }

        private void gotoPassword()
        {
            try
            {
                // Password change is handed to MainActivity together with the current device and
                // tunnel.
                MainActivity._this.ReplacePassword(getActivity(), MainActivity._Device, MainActivity._Tunnel);
            }catch (Exception e){ Tools.ExceptionMsgPrintOut(e, new Object(){} .getClass());}
        }

    }
    //----------------------------------------------------------------------------------------------------------------------------
}
