package com.fennolix.nitroid.settings;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.PolicyManager;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.helpers.language.LanguageHelpers;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.IPINPrompterBase;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;
import java.util.ArrayList;

public class PgSettings extends AppCompatActivity implements IPINPrompterBase {
    protected AccountParameters mAccountParams;
    protected ArrayList<Folder> mFolderSelList;
    boolean bSettingsChanged;
    boolean bFoldersSelectionsChanged;

    /**
     * Maps the stored ServerClass to a connection-type spinner offset: 0 is ActiveSync, 1 is
     * Exchange 2003, 2 is Exchange 2007 SP1, 3 is ThreeLM. A secure account always reports 0, and
     * a class that matches none of the names also falls back to 0. Names are compared ignoring
     * case.
     */
    protected int getCurrentConnectionTypeOffset() {
        int iCurSel = 0;
        if (LicenseHelpers.isSecureAccount(mAccountParams)) iCurSel = 0;
        else {

            // Every ActiveSync protocol version shares offset 0, so the spinner does not show
            // which version is in use.
            if (mAccountParams.ServerClass.equalsIgnoreCase("com.fennolix.activesync.ActiveSyncServiceProvider25"))
                iCurSel = 0;
            else if (mAccountParams.ServerClass.equalsIgnoreCase("com.fennolix.activesync.ActiveSyncServiceProvider121"))
                iCurSel = 0;
            else if (mAccountParams.ServerClass.equalsIgnoreCase("com.fennolix.activesync.ActiveSyncServiceProvider140"))
                iCurSel = 0;
            else if (mAccountParams.ServerClass.equalsIgnoreCase("com.fennolix.activesync.ActiveSyncServiceProvider141"))
                iCurSel = 0;
            else if (mAccountParams.ServerClass.equalsIgnoreCase("com.fennolix.exchange.e2003.Exchange2003ServiceProvider"))
                iCurSel = 1;
            else if (mAccountParams.ServerClass.equalsIgnoreCase("com.fennolix.exchange.Exchange2007SP1ServiceProvider"))
                iCurSel = 2;
            else if (mAccountParams.ServerClass.equalsIgnoreCase("com.fennolix.threelm.ThreeLMServiceProvider"))
                iCurSel = 3;
        }
        return iCurSel;
    }

    /**
     * Inverse of getCurrentConnectionTypeOffset. Offset 2, and any offset outside 0, 1 and 3,
     * selects Exchange 2007 SP1 through the default branch.
     */
    protected void setCurrentConnectionTypeOffset(int pos) {
        // The class is captured before the switch so the change check below can compare it. Saving
        // is enabled only when the class string actually differs.
        String oldsc = mAccountParams.ServerClass;
        switch (pos) {
            case 0:
                // For offset 0 the class is chosen again from the current server info. Reselecting
                // ActiveSync can therefore move from the 2.5 provider to the 14.0 provider and
                // count as a change. ServerType gets the same label whichever ActiveSync class is
                // picked.
                mAccountParams.ServerClass = getASServerClass();
                mAccountParams.ServerType = "ActiveSync 2.5";
                break;
            case 1:
                mAccountParams.ServerClass = "com.fennolix.exchange.e2003.Exchange2003ServiceProvider";
                mAccountParams.ServerType = "Exchange 2003/2007";
                break;
            case 3:
                mAccountParams.ServerClass = "com.fennolix.threelm.ThreeLMServiceProvider";
                mAccountParams.ServerType = "Three";
                break;
            default:

                mAccountParams.ServerClass = "com.fennolix.exchange.Exchange2007SP1ServiceProvider";
                mAccountParams.ServerType = "Exchange 2007 SP1";
                break;
        }


        // Dependent fields are refreshed on every call, even when the class did not change.
        UpdateCheckBoxDependentFields();
        if (!oldsc.equals(mAccountParams.ServerClass))
            enableSaving(true, false);
    }

    /**
     * Chooses the ActiveSync provider class from the reported server capabilities. A null config
     * gives the 2.5 provider. The checks run in the order 14.0, 14.1, then 12.1 or 12.0, and both
     * 12.x versions share the 121 provider. Anything else falls back to 2.5.
     */
    private String getASServerClass() {
        SecurityConfig sc = getActiveSyncInfo();
        String server = sc == null ? "com.fennolix.activesync.ActiveSyncServiceProvider25" :
                sc.IsActiveSync140() ? "com.fennolix.activesync.ActiveSyncServiceProvider140" :
                        sc.IsActiveSync141() ? "com.fennolix.activesync.ActiveSyncServiceProvider141" :
                                sc.IsActiveSync121() || sc.IsActiveSync120() ? "com.fennolix.activesync.ActiveSyncServiceProvider121" :
                                        "com.fennolix.activesync.ActiveSyncServiceProvider25";
        return server;
    }

    /**
     * Spinner positions index straight into Langs. The order of R.array.folder_languages must
     * therefore match LanguageHelpers.getLanguageArray().
     */
    private void handleLanguageSpinner() {
        final String[] Langs = LanguageHelpers.getLanguageArray();
        // Index 4 is selected when the account has no language or its language is not in the list.
        int isel = 4;
        // The loop does not stop at a match, so if names repeat ignoring case, the last one wins.
        for (int i = 0; i < Langs.length; ++i) {
            if (mAccountParams != null && mAccountParams.FolderLanguage != null && Langs[i].equalsIgnoreCase(mAccountParams.FolderLanguage))
                isel = i;
        }
        Spinner spn = (Spinner) findViewById(R.id.spn_FolderLanguage);
        ArrayAdapter<CharSequence> spinnerArrayAdapter = ArrayAdapter.createFromResource(
                this, R.array.folder_languages, android.R.layout.simple_spinner_item);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spn.setAdapter(spinnerArrayAdapter);
        spn.setSelection(isel);

        // The listener can fire for the initial selection as well. If the language is unchanged,
        // the earlier change flags are passed back in rather than forcing saving on.
        spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                String oldString = mAccountParams.FolderLanguage;
                mAccountParams.FolderLanguage = Langs[pos];
                // FolderLanguage is always non-null here because it was just set from Langs. This
                // keeps equals safe even when oldString is null.
                boolean bChanged = !mAccountParams.FolderLanguage.equals(oldString);
                if (bChanged) {
                    enableSaving(true, false);
                } else enableSaving(bSettingsChanged, bFoldersSelectionsChanged);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // With no selection the first language is stored and the settings count as
                // changed.
                mAccountParams.FolderLanguage = Langs[0];
                enableSaving(true, false);
            }
        });
    }

    /**
     * Converts the stored TextSize name into a spinner offset from 0 (smallest) to 4 (largest). A
     * null or unknown name makes valueOf throw, and the catch leaves the medium offset 2.
     */
    private int getCurrentTextSizeOffset() {
        int iRet = 2; // medium
        try {
            WebSettings.TextSize tx = WebSettings.TextSize.valueOf(mAccountParams.TextSize);
            if (tx == WebSettings.TextSize.SMALLEST) iRet = 0;
            else if (tx == WebSettings.TextSize.SMALLER) iRet = 1;
            else if (tx == WebSettings.TextSize.NORMAL) iRet = 2;
            else if (tx == WebSettings.TextSize.LARGER) iRet = 3;
            else if (tx == WebSettings.TextSize.LARGEST) iRet = 4;
        } catch (Exception exc) {
        }
        return iRet;
    }

    /**
     * Locks the screen down to the reduced feature set. Some buttons are hidden as well as
     * disabled. Categories, Backup, Rules and Restore are only disabled and stay visible.
     */
    private void disableForLite() {

        findViewById(R.id.btnAdvancedChooseFolders).setEnabled(false);

        findViewById(R.id.btnAdvancedSignature).setEnabled(false);

        findViewById(R.id.btnAdvancedSMIME).setEnabled(false);
        findViewById(R.id.btnAdvancedQuickReplies).setEnabled(false);
        findViewById(R.id.btnAdvancedForms).setEnabled(false);
        findViewById(R.id.btnAdvancedRemoteKill).setEnabled(false);
        findViewById(R.id.btnAdvancedCategories).setEnabled(false);
        findViewById(R.id.btnAdvancedBackup).setEnabled(false);
        findViewById(R.id.btnAdvancedRules).setEnabled(false);
        findViewById(R.id.btnAdvancedRestore).setEnabled(false);

        findViewById(R.id.btnAdvancedSignature).setVisibility(View.GONE);

        findViewById(R.id.btnAdvancedSMIME).setVisibility(View.GONE);
        findViewById(R.id.btnAdvancedQuickReplies).setVisibility(View.GONE);
        findViewById(R.id.btnAdvancedForms).setVisibility(View.GONE);
        findViewById(R.id.btnAdvancedRemoteKill).setVisibility(View.GONE);
        findViewById(R.id.btnAdvancedChooseFolders).setVisibility(View.GONE);


        findViewById(R.id.btnAdvancedEmailNotifications).setEnabled(false);
        findViewById(R.id.btnAdvancedEmailNotifications).setVisibility(View.GONE);
        findViewById(R.id.btnAdvancedReminderSettings).setEnabled(false);
        findViewById(R.id.btnAdvancedReminderSettings).setVisibility(View.GONE);

        ((EditText) findViewById(R.id.txtNDays)).setEnabled(false);
        ((EditText) findViewById(R.id.txtDeviceType)).setEnabled(false);

        ((EditText) findViewById(R.id.txtPollInterval)).setEnabled(false);
        ((EditText) findViewById(R.id.txtNonPeakPollInterval)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkPoll)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkPush)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkPush)).setChecked(false);
        ((Button) findViewById(R.id.btnConnectionActiveSync)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkSuppressServerDelete)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkSuppressServerRead)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkConstantContactSync)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkDeferUpdates)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkDisableSmart)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkAlwaysBCC)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkManualSyncRoaming)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkNotifyOnPollingSuccess)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkNotifyOnPollingFailure)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkNotifyOnPasswordFailure)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkNotifyOnNewMessages)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkEnableAppointmentReminder)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkIncludePhoneContacts)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkWipeSD)).setEnabled(false);

        ((CheckBox) findViewById(R.id.chkFilterTasks)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkHonorBGData)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkEnableSMSSync)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkEnableHTMLEmail)).setEnabled(false);
        ((Spinner) findViewById(R.id.spn_TextSize)).setEnabled(false);
        ((Spinner) findViewById(R.id.spn_cpFormat)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkLongPush)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkDisableTiltToScroll)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkShowCompactPIN)).setEnabled(false);


    }

    /**
     * Fills the folder layout with one TextView per enabled folder. The Folder object is stored as
     * the view tag, so later code can recover it from the view.
     */
    private void setupFolderList() {
        LinearLayout lytFolders = (LinearLayout) findViewById(R.id.lytFolderList);
        SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
        try {
            mFolderSelList = Folder.getFolderArray(db);
            // Existing views are removed only when a list was returned. A null result leaves
            // whatever was shown before.
            if (mFolderSelList != null) {
                lytFolders.removeAllViewsInLayout();
                for (int i = 0; i < mFolderSelList.size(); ++i) {
                    if (!mFolderSelList.get(i).IsEnabled)
                        continue;
                    TextView tv = new TextView(this);
                    tv.setText(mFolderSelList.get(i).Name);
                    tv.setTag(mFolderSelList.get(i));
                    tv.setTextColor(this.getResources().getColor(R.color.black));
                    lytFolders.addView(tv);
                }
            }
        } catch (Exception exc) {
        }

    }

    private void setupHandlers() {
         /* frequency spinner */
            frequencySpinnerUpdate();

         /* history spinner */
        historySpinnerUpdate();

         /* calendar history spinner */
        historyCalendarSpinnerUpdate();

         /* background style spinner */
        backgroundStyleSpinner();

        findViewById(R.id.btnEasyConfig).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startEasyConfig();
            }
        });

        // All three tab Save buttons share this listener. It saves first so that the backup that
        // follows sees the stored values.
        final View.OnClickListener saveClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveData(true);
                doSettingsBackup(false, true, null);
            }
        };

        findViewById(R.id.btnAccountSave).setOnClickListener(saveClickListener);
        findViewById(R.id.btnConnectionSave).setOnClickListener(saveClickListener);
        findViewById(R.id.btnAdvancedSave).setOnClickListener(saveClickListener);

        // Close finishes the activity without calling saveData, so unsaved edits are dropped.
        final View.OnClickListener cancelClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };

        findViewById(R.id.btnAccountClose).setOnClickListener(cancelClickListener);
        findViewById(R.id.btnConnectionClose).setOnClickListener(cancelClickListener);
        findViewById(R.id.btnAdvancedClose).setOnClickListener(cancelClickListener);

        final View.OnClickListener newUIClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.setAction("windroid.NEW_PREFERENCES");
                startActivity(data);
            }
        };
        findViewById(R.id.btnNewUI).setOnClickListener(newUIClickListener);

        // Change-tracking handlers are attached after the spinners are set up.
        HandlersForChangeChecking();

        final View.OnClickListener refreshClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshFolders();
            }
        };
        findViewById(R.id.btnAdvancedRefreshFolders).setOnClickListener(refreshClickListener);

        final View.OnClickListener chooseClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseFolders();
            }
        };
        findViewById(R.id.btnAdvancedChooseFolders).setOnClickListener(chooseClickListener);

        final View.OnClickListener remotekillClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remoteKill();
            }
        };
        findViewById(R.id.btnAdvancedRemoteKill).setOnClickListener(remotekillClickListener);


        final View.OnClickListener smimeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                smimeSettings();
            }
        };
        findViewById(R.id.btnAdvancedSMIME).setOnClickListener(smimeClickListener);

        final View.OnClickListener signClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSignature();
            }
        };
        findViewById(R.id.btnAdvancedSignature).setOnClickListener(signClickListener);

        final View.OnClickListener qrClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setQuickReplies();
            }
        };
        findViewById(R.id.btnAdvancedQuickReplies).setOnClickListener(qrClickListener);

        final View.OnClickListener formsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setForms();
            }
        };
        findViewById(R.id.btnAdvancedForms).setOnClickListener(formsClickListener);

        final View.OnClickListener notifyEmailClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEmailNotificationSettings();
            }
        };
        findViewById(R.id.btnAdvancedEmailNotifications).setOnClickListener(notifyEmailClickListener);

        final View.OnClickListener notifyApptClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEventNotificationSettings();
            }
        };
        findViewById(R.id.btnAdvancedAppointmentNotifications).setOnClickListener(notifyApptClickListener);

        final View.OnClickListener reminderClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setReminderSettings();
            }
        };
        findViewById(R.id.btnAdvancedReminderSettings).setOnClickListener(reminderClickListener);

        final View.OnClickListener activesyncClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(18);
            }
        };
        findViewById(R.id.btnConnectionActiveSync).setOnClickListener(activesyncClickListener);

        // Inside the anonymous listeners "this" is the listener, so the activity is captured here
        // for the static helpers.
        final PgSettings p = this;
        final View.OnClickListener clientcertClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PgSettings.clientCertClicked(p);
            }
        };
        findViewById(R.id.btnClientCerts).setOnClickListener(clientcertClickListener);


        final View.OnClickListener peaktimesClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.setAction("windroid.PEAKTIMES");
                startActivity(data);
            }
        };
        findViewById(R.id.btnAdvancedPeakTimes).setOnClickListener(peaktimesClickListener);


        final View.OnClickListener oofClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.setAction("windroid.OOF");
                startActivity(data);
            }
        };
        findViewById(R.id.btnAdvancedOOF).setOnClickListener(oofClickListener);


        final View.OnClickListener secpolClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.setAction("windroid.SECURITY_POLICIES");
                // The result comes back under request code 1017 through onActivityResult.
                startActivityForResult(data, 1017);
            }
        };
        findViewById(R.id.btnAdvancedSecPol).setOnClickListener(secpolClickListener);

        final View.OnClickListener catsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.setAction("windroid.CATEGORIES");
                startActivity(data);
            }
        };
        findViewById(R.id.btnAdvancedCategories).setOnClickListener(catsClickListener);

        final View.OnClickListener backupClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backupSettingsAfterConfirm();
            }
        };
        findViewById(R.id.btnAdvancedBackup).setOnClickListener(backupClickListener);

        final View.OnClickListener restClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreSettings();
            }
        };
        findViewById(R.id.btnAdvancedRestore).setOnClickListener(restClickListener);

        final View.OnClickListener rulesClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewRules();
            }
        };
        findViewById(R.id.btnAdvancedRules).setOnClickListener(rulesClickListener);

        final View.OnClickListener homePageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PgSettings.homePagesClicked(p);
            }
        };
        findViewById(R.id.btnAdvancedHomes).setOnClickListener(homePageClickListener);


        // Backup and Restore are hidden when policy disables settings backup, requires storage
        // card encryption, or disallows the storage card. Their click listeners are still attached
        // above.
        if (PolicyManager.polDisableSettingsBackup() || PolicyManager.polRequireStorageCardEncryption(null) || !PolicyManager.polAllowStorageCard()) {
            findViewById(R.id.btnAdvancedRestore).setVisibility(View.GONE);
            findViewById(R.id.btnAdvancedBackup).setVisibility(View.GONE);
        }


        final View.OnClickListener exportClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportSettingsAfterConfirm();
            }
        };
        findViewById(R.id.btnAdvancedExport).setOnClickListener(exportClickListener);

        final EditText password = (EditText) findViewById(R.id.txtPassword);
        final CheckBox cbShow = (CheckBox) findViewById(R.id.chkShowPassword);
        // The layout may not contain the show-password checkbox, so the handler is attached only
        // when it exists.
        if (cbShow != null) {
            cbShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // TYPE_CLASS_TEXT has to be combined with the variation. A variation flag on
                    // its own does not make a valid text input type.
                    password.setInputType((isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD) |
                            InputType.TYPE_CLASS_TEXT);
                    // The password field is emptied on every toggle, whichever way the box is
                    // switched.
                    password.setText("");
                }
            });

        }


    }

    protected void setQuickReplies() {
        Intent data = new Intent();
        data.setAction("windroid.EDIT_REPLIES");
        startActivity(data);
    }


    protected void setForms() {
        Intent data = new Intent();
        data.setAction("windroid.EDIT_FORMS");
        startActivity(data);
    }

    /**
     * Opens the dialog registered under id 23.
     */
    protected void remoteKill() {
        showDialog(23);
    }

}
