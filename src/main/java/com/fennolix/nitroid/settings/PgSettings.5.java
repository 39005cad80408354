package com.fennolix.nitroid.settings;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.fennolix.contacthelpers.NDAccountManager;
import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.PolicyManager;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.Constants;
import com.fennolix.nitroid.IPINPrompterBase;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

/**
 * Settings screen that copies account fields between the UI and mAccountParams. bSettingsChanged
 * and bFoldersSelectionsChanged are only set to true by enableSaving; only saveData clears them.
 */
public class PgSettings extends AppCompatActivity implements IPINPrompterBase
{

    protected AccountParameters mAccountParams;

    boolean bSettingsChanged;
    boolean bFoldersSelectionsChanged;

    ///checks if a checkbox is enabled and then enables the dependent fields
    protected void UpdateCheckBoxDependentFields()
    {
        ((EditText) findViewById(R.id.txtPollInterval)).setEnabled(((CheckBox) findViewById(R.id.chkPoll)).isChecked());

        ((CheckBox) findViewById(R.id.chkSelfCert)).setEnabled(((CheckBox) findViewById(R.id.chkSSL)).isChecked());

        ((LinearLayout) findViewById(R.id.lay_offlinepoll)).setVisibility(((CheckBox) findViewById(R.id.chkPollAtNonPeak)).isChecked() ? View.VISIBLE : View.GONE);

        // Email visibility is set before the switch, because the default case overrides it and
        // always shows the email fields whatever chkUIDIsEmail says.
        if (((CheckBox) findViewById(R.id.chkUIDIsEmail)).isChecked())
        {
            ((TextView) findViewById(R.id.lbl_EmailAddress)).setVisibility(View.GONE);

            ((EditText) findViewById(R.id.txtEmailAddress)).setVisibility(View.GONE);
        }

        else
        {
            ((TextView) findViewById(R.id.lbl_EmailAddress)).setVisibility(View.VISIBLE);
            ((EditText) findViewById(R.id.txtEmailAddress)).setVisibility(View.VISIBLE);
        }

        // The 3LM server fields are hidden up front, and no case below shows them again. Offset 4,
        // which saveData reads them for, falls into default.
        findViewById(R.id.txtServerName3LM).setVisibility(View.GONE);
        findViewById(R.id.lbl_serverName3LM).setVisibility(View.GONE);

        int svrtype = getCurrentConnectionTypeOffset();

        switch(svrtype)
        {
            // Forcing chkASSame checked and hidden makes the check after the switch hide the
            // separate ActiveSync server field.
            case 0:
                findViewById(R.id.lay_additional1).setVisibility(View.VISIBLE);
                findViewById(R.id.lay_additional2).setVisibility(View.VISIBLE);
                findViewById(R.id.lay_additional3).setVisibility(View.VISIBLE);
                findViewById(R.id.lbl_NoAdditionalSettings2).setVisibility(View.GONE);

                ((EditText)findViewById(R.id.txtSMTP)).setVisibility(View.GONE);
                ((TextView)findViewById(R.id.lbl_SMTP)).setVisibility(View.GONE);

                ((CheckBox)findViewById(R.id.chk2003ISA)).setVisibility(View.GONE);

                ((EditText) findViewById(R.id.txtISAFlags)).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.lbl_ISAFlags)).setVisibility(View.GONE);

                ((CheckBox)findViewById(R.id.chkASSame)).setChecked(true);
                ((CheckBox)findViewById(R.id.chkASSame)).setVisibility(View.GONE);

                findViewById(R.id.btnConnectionActiveSync).setVisibility(View.VISIBLE);

                break;


            case 1:
                findViewById(R.id.lay_additional1).setVisibility(View.VISIBLE);
                findViewById(R.id.lay_additional2).setVisibility(View.VISIBLE);
                findViewById(R.id.lay_additional3).setVisibility(View.VISIBLE);
                findViewById(R.id.lbl_NoAdditionalSettings2).setVisibility(View.GONE);

                ((EditText)findViewById(R.id.txtSMTP)).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.lbl_SMTP)).setVisibility(View.VISIBLE);

                ((CheckBox)findViewById(R.id.chk2003ISA)).setVisibility(View.VISIBLE);
                ((CheckBox)findViewById(R.id.chkASSame)).setVisibility(View.VISIBLE);

                findViewById(R.id.btnConnectionActiveSync).setVisibility(View.VISIBLE);

                break;

            case 2:
                findViewById(R.id.lay_additional1).setVisibility(View.VISIBLE);
                findViewById(R.id.lay_additional2).setVisibility(View.VISIBLE);
                findViewById(R.id.lay_additional3).setVisibility(View.VISIBLE);
                findViewById(R.id.lbl_NoAdditionalSettings2).setVisibility(View.GONE);

                ((EditText)findViewById(R.id.txtSMTP)).setVisibility(View.GONE);
                ((TextView)findViewById(R.id.lbl_SMTP)).setVisibility(View.GONE);

                ((CheckBox)findViewById(R.id.chk2003ISA)).setVisibility(View.VISIBLE);
                ((CheckBox)findViewById(R.id.chkASSame)).setVisibility(View.VISIBLE);

                findViewById(R.id.btnConnectionActiveSync).setVisibility(View.VISIBLE);

            break;

            // This connection type hides the credential fields (user ID, password, login examples)
            // as well as the ActiveSync options.
            case 3:

                findViewById(R.id.lay_additional1).setVisibility(View.VISIBLE);

                findViewById(R.id.lay_additional2).setVisibility(View.GONE);
                findViewById(R.id.lay_additional3).setVisibility(View.GONE);
                findViewById(R.id.lbl_NoAdditionalSettings2).setVisibility(View.GONE);

                ((EditText)findViewById(R.id.txtSMTP)).setVisibility(View.GONE);
                ((TextView)findViewById(R.id.lbl_SMTP)).setVisibility(View.GONE);

                ((CheckBox)findViewById(R.id.chk2003ISA)).setVisibility(View.GONE);

                ((EditText) findViewById(R.id.txtISAFlags)).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.lbl_ISAFlags)).setVisibility(View.GONE);

                ((CheckBox)findViewById(R.id.chkASSame)).setChecked(true);
                ((CheckBox)findViewById(R.id.chkASSame)).setVisibility(View.GONE);

                findViewById(R.id.btnConnectionActiveSync).setVisibility(View.GONE);
                findViewById(R.id.lbl_LoginExamples).setVisibility(View.GONE);
                findViewById(R.id.chkUIDIsEmail).setVisibility(View.GONE);

                findViewById(R.id.lbl_password).setVisibility(View.GONE);
                findViewById(R.id.txtPassword).setVisibility(View.GONE);
                findViewById(R.id.txtServerName3LM).setVisibility(View.GONE);
                findViewById(R.id.lbl_serverName3LM).setVisibility(View.GONE);
                findViewById(R.id.txtUserID).setVisibility(View.GONE);
                findViewById(R.id.lbl_userID).setVisibility(View.GONE);


                ((CheckBox)findViewById(R.id.chkASSame)).setVisibility(View.GONE);

                break;


            // Any offset other than 0 to 3 hides all additional settings and shows the
            // no-additional-settings label.
            default:
                findViewById(R.id.lay_additional1).setVisibility(View.GONE);
                findViewById(R.id.lay_additional2).setVisibility(View.GONE);
                findViewById(R.id.lay_additional3).setVisibility(View.GONE);

                ((TextView) findViewById(R.id.lbl_EmailAddress)).setVisibility(View.VISIBLE);
                ((EditText) findViewById(R.id.txtEmailAddress)).setVisibility(View.VISIBLE);

                ((TextView) findViewById(R.id.lbl_PCSyncEmail)).setVisibility(View.VISIBLE);

                findViewById(R.id.lbl_NoAdditionalSettings2).setVisibility(View.VISIBLE);

                findViewById(R.id.btnConnectionActiveSync).setVisibility(View.GONE);

                break;
        }

        // Reads the visibility set by the switch, so it must stay after it. The AS server field
        // shows only when chkASSame is visible and unchecked.
        if (((CheckBox)findViewById(R.id.chkASSame)).getVisibility() == View.VISIBLE && !((CheckBox)findViewById(R.id.chkASSame)).isChecked())
        {
            ((TextView)findViewById(R.id.lbl_asserverName)).setVisibility(View.VISIBLE);
            ((EditText)findViewById(R.id.txtASServerName)).setVisibility(View.VISIBLE);
        }

        else
        {
            ((TextView)findViewById(R.id.lbl_asserverName)).setVisibility(View.GONE);
            ((EditText)findViewById(R.id.txtASServerName)).setVisibility(View.GONE);

        }


        // Also depends on the switch. The ISA flags show only while chk2003ISA is both visible and
        // checked.
        if (((CheckBox)findViewById(R.id.chk2003ISA)).getVisibility() == View.VISIBLE && ((CheckBox)findViewById(R.id.chk2003ISA)).isChecked())
        {
            ((EditText) findViewById(R.id.txtISAFlags)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.lbl_ISAFlags)).setVisibility(View.VISIBLE);
        }
        else
        {
            ((EditText) findViewById(R.id.txtISAFlags)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.lbl_ISAFlags)).setVisibility(View.GONE);
        }




        // Called last so that no visibility change in this method can overwrite what it sets.
        enforceSuppressions();

    }


    ///sets whether the save buttons are enabled
    public void enableSaving(boolean bEnable, boolean bFoldersChanged)
    {
        // Passing false does not clear bSettingsChanged. Only saveData resets it.
        if(bEnable == true)
            bSettingsChanged = bEnable;

        findViewById(R.id.btnAccountSave).setEnabled(bEnable);
        findViewById(R.id.btnAdvancedSave).setEnabled(bEnable);
        findViewById(R.id.btnConnectionSave).setEnabled(bEnable);

        // bFoldersSelectionsChanged is sticky until the next successful saveData.
        if(bFoldersChanged)
            bFoldersSelectionsChanged = true;

    }

    ///saves the data for the settings as they are selected in the ui
    public void saveData(boolean bdoASInit)
    {
        // Builds with MONKEY_BUILD set never save.
        if(Constants.MONKEY_BUILD)
            return;

        if(mAccountParams == null)
        {
            Log.e("WND-DBG", "Failed saving account parameters: No pre existing object found..");
            return;
        }

        // Read before OptionFlags is rebuilt, so the check at the end can tell whether SMS sync
        // was switched on or off by this save.
        boolean bWasSMSEnabled = mAccountParams.getEnableSMSSync();


        // Runs before any field is overwritten from the UI. Moving it below the assignments would
        // change what it compares.
        if(getAccountFieldsChanged() || bFoldersSelectionsChanged)
        {
            mAccountParams.LastWaterMark = null;
            mAccountParams.SubscriptionExpiration = null;
        }


        mAccountParams.Domain = getUIDomain();

        try
        {
            // A non-numeric or empty entry leaves the previous MaxDays in place.
            mAccountParams.MaxDays = Integer.parseInt(((EditText)findViewById(R.id.txtNDays)).getText().toString());
        } catch (Exception e1)
        {

        }

        mAccountParams.MaxDaysCalendar = getCalHistoryCode();

        try
        {
            Spinner spn = (Spinner)findViewById(R.id.spn_ScreenBG);
            int pos = spn.getSelectedItemPosition();
            mAccountParams.BackgroundName = AccountParameters.getBackgroundValue(pos);
        }
        catch(Exception e)
        {

        }

        //apply any policy elements
        mAccountParams.MaxDays = Math.min(mAccountParams.MaxDays, PolicyManager.polEmailHistoryInDays(mAccountParams.MaxDays));
        mAccountParams.MaxDaysCalendar = PolicyManager.polCalendarHistory(mAccountParams);

        mAccountParams.EASDeviceType = ((EditText)findViewById(R.id.txtDeviceType)).getText().toString().trim();


        try
        {
            mAccountParams.PollInterval = Integer.parseInt(((EditText)findViewById(R.id.txtPollInterval)).getText().toString());

            // Clamped to 1..1440. For example, 0 becomes 1 and 2000 becomes 1440.
            mAccountParams.PollInterval = Math.max(Math.min(mAccountParams.PollInterval, 1440), 1);

            // If the poll interval fails to parse, this line is skipped and both intervals keep
            // their previous values. If only this parse fails, PollInterval has already been
            // updated.
            mAccountParams.NonPeakPollInterval = Integer.parseInt(((EditText)findViewById(R.id.txtNonPeakPollInterval)).getText().toString());

            mAccountParams.NonPeakPollInterval = Math.max(Math.min(mAccountParams.NonPeakPollInterval, 1440), 1);

        }

        catch(Exception e)
        {
            //do nothing - will stick with the prev value
        }

        mAccountParams.StrPassword = ((EditText) findViewById(R.id.txtPassword)).getText().toString();

        // Offset 4 takes both server names from the 3LM field and ignores txtASServerName.
        if(getCurrentConnectionTypeOffset() == 4)
        {
            mAccountParams.ServerName = ((EditText) findViewById(R.id.txtServerName3LM)).getText().toString().trim();
            mAccountParams.ASServerName = ((EditText) findViewById(R.id.txtServerName3LM)).getText().toString().trim();
        }
        else
        {
            mAccountParams.ServerName = ((EditText) findViewById(R.id.txtServerName)).getText().toString().trim();
            mAccountParams.ASServerName = ((EditText)findViewById(R.id.txtASServerName)).getText().toString().trim();
        }

        mAccountParams.BodyStyle = ((EditText)findViewById(R.id.txtBodyStyle)).getText().toString().trim();

        mAccountParams.UserID = getUIUserID();

        mAccountParams.ReplyTo = ((EditText)findViewById(R.id.txtReplyTo)).getText().toString().trim().replace(" ", "");

        mAccountParams.EmailAddress = ((EditText) findViewById(R.id.txtEmailAddress)).getText().toString().trim();

        mAccountParams.IsSSL = ((CheckBox) findViewById(R.id.chkSSL)).isChecked();

        mAccountParams.IsPollingEnabled = ((CheckBox) findViewById(R.id.chkPoll)).isChecked();

        mAccountParams.SMTPAddress = ((EditText) findViewById(R.id.txtSMTP)).getText().toString().trim();

        boolean bIRMEnabled = mAccountParams.getEnableIRM();

        // This is a plain assignment, so every OptionFlags bit is rebuilt from the UI below. The
        // IRM bit (256) has no checkbox and is carried over from the stored value. Any bit not set
        // in this block is lost on save.
        mAccountParams.OptionFlags = (bIRMEnabled ? 256   : 0 );

        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkSelfCert)).isChecked() ? 65536       : 0);

        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkNotifyOnPollingSuccess)).isChecked() ? 32 : 0);
        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkNotifyOnNewMessages)).isChecked() ? 8 : 0);
        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkNotifyOnPollingFailure)).isChecked() ? 16 : 0);
        // This bit is inverted: it is set when chkNotifyOnPasswordFailure is unchecked.
        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkNotifyOnPasswordFailure)).isChecked() ? 0 : 33554432);
        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkEnableAppointmentReminder)).isChecked() ? 4 : 0);
        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkEnableHTMLEmail)).isChecked() ? 1 : 0);
        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkShowEmailAtStartup)).isChecked() ? 2 : 0);
        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chk2003ISA)).isChecked() ? 128 : 0);
        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkPush)).isChecked() ? 512 : 0);
        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkSuppressServerDelete)).isChecked() ? 1024 : 0);

        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkSuppressServerRead)).isChecked() ? 2048 : 0);

        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkDeferUpdates)).isChecked() ? 8192 : 0);
        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkDisableSmart)).isChecked() ? 16384 : 0);
        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkAlwaysBCC)).isChecked() ? 32768 : 0);
        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkNormalizePhoneNums)).isChecked() ? 524288 : 0);

        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkPollAtNonPeak)).isChecked() ? 1048576 : 0);

       mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkApptsAtNonPeak)).isChecked() ? 2097152 : 0);
        // Integer.MIN_VALUE is the sign bit (0x80000000), so when chkEmailAlertsAtNonPeak is
        // checked, OptionFlags is negative.
        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkEmailAlertsAtNonPeak)).isChecked() ? Integer.MIN_VALUE : 0);
        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkManualSyncRoaming)).isChecked() ? 262144 : 0);
        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkWipeSD)).isChecked() ? 8388608 : 0);
        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkFilterTasks)).isChecked() ? 16777216: 0);

        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkHonorBGData)).isChecked() ? 134217728 : 0);

        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkEnableSMSSync)).isChecked() ? 268435456 : 0);

        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkLongPush)).isChecked() ? 536870912 : 0);

        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkDisableTiltToScroll)).isChecked() ? 1073741824 : 0);

        mAccountParams.ISAFlags = ((EditText) findViewById(R.id.txtISAFlags)).getText().toString().trim();

        mAccountParams.OptionFlags|= (((CheckBox) findViewById(R.id.chkConstantContactSync)).isChecked() ? 4096: 0);

        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkIncludePhoneContacts)).isChecked() ? 4194304 : 0);
		
        mAccountParams.setShowCompactPIN(((CheckBox) findViewById(R.id.chkShowCompactPIN)).isChecked());

        // Returns before anything is written to the database. The UI values already copied into
        // mAccountParams stay in memory unsaved, and the save buttons stay enabled.
        if(mAccountParams != null && !mAccountParams.isEAS() && LicenseHelpers.isSecureAccount(mAccountParams))
        {

            UIHelpers.showMessage(getString(R.string.error), getString(R.string.server_allows_only_activesync_connections_please_contact_your_administrator), this);
            return;
        }

        SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);

        try
        {
            String error = "";

            if(LicenseHelpers.IsLite())
                overrideForLite(mAccountParams);

            if(mAccountParams.save(db, error) == false)
                Log.e("WND-DBG", "Failed saving account parameters: " + error);

        }

        finally
        {
        }


        //refresh our local copy of data from db
            loadInitialData();

        //clear out the cached accounts data (to force a reload when needed)
        BaseServiceProvider.clearAccountSettings();

        //make sure the pending intent for polling is refreshed
        StartupReceiver.setPollingParameters(this, mAccountParams.IsPollingEnabled, mAccountParams.PollInterval );

        LicenseHelpers.CheckLicensing(this);

        // This only disables the buttons. enableSaving never clears bSettingsChanged, so it is
        // reset explicitly below.
        enableSaving(false, false);

        // ActiveSync initialisation is skipped for these three server classes. It also runs only
        // when the caller passes bdoASInit.
        if(bdoASInit && !( mAccountParams.ServerClass.equals("com.fennolix.threelm.ThreeLMServiceProvider")
                || mAccountParams.ServerClass.equals("com.fennolix.exchange.e2003.Exchange2003ServiceProvider")
                || mAccountParams.ServerClass.equals("com.fennolix.exchange.Exchange2007SP1ServiceProvider")) )
            initializeActiveSync(mAccountParams.ASServerName, mAccountParams.UserID, mAccountParams.Domain, false, false, true);
        bSettingsChanged = false;

        bFoldersSelectionsChanged = false;

        enableSaving(bSettingsChanged, bFoldersSelectionsChanged);

        if(mAccountParams.isConstantContactSync())
            NDAccountManager.getOrCreateAccount(this, NDAccountManager.getAccountName());

        boolean bIsSMSEnabled = mAccountParams.getEnableSMSSync();

        // SMS syncing is switched only when the setting actually changed in this save.
        if(bWasSMSEnabled != bIsSMSEnabled)
        {
            enableSMSSyncing(bIsSMSEnabled);
        }
    }

}
