/*
 * Collects app-wide values that other classes read: build switches, Intent action and extra names,
 * package and service class names for device-management agents, SimpleDateFormat patterns,
 * bit-flag words, numeric ids and storage paths. Nearly every field is a static final primitive or
 * String set by a constant expression, so Java inlines its value into each class that reads it,
 * and a change reaches those classes only when they are compiled again. COLOR_ORANGE,
 * BASE_REPL_DATE, DEFAULT_TEXT_SIZE and SMS_CONTENT_URI are instead built at class initialization,
 * and MONKEY_BUILD is not final. The closing static methods pick a 12- or 24-hour pattern from
 * MainApp.Instance on every call, and a preferences path from two wrapping probes.
 */
package com.fennolix.nitroid;

import android.graphics.Color;
import android.net.Uri;
import android.webkit.WebSettings;

import com.fennolix.nitroid.helpers.CallLogger;

import java.util.Date;

/**
 * All members are static and the methods touch no instance state, so callers use the class name
 * directly and never need an object of it.
 */
public class Constants
{
	/**
	 * These final booleans are compile-time constants: an if on one of them has its outcome fixed
	 * when the reading class is compiled, and with false the guarded block need not run at all.
	 * Flipping a switch therefore only affects classes compiled after the change, not ones already
	 * built against the old value.
	 */
	public static final boolean ENABLE_LOGCAT = false ;
	public static final boolean FORCE_DEBUG = false ;
	public static final boolean DEBUG_BUILD = false;
	public static final boolean IS_FIXMO_BUILD = false;
	public static final boolean IS_SYMANTEC_BUILD = false;
	public static final boolean IS_ROVER_BUILD = false;
	public static final boolean IS_ROV_NOTIFY_BUILD = false;
	public static final boolean IS_BLACKBERRY_BUILD = false;
	public static final boolean IS_VENUS_BETA=false;
	public static final boolean LOG_WAKELOCKS = false;
	public static final boolean LOG_MDM_COMMANDS = false;
	public static final boolean LOG_SYNC_EVENTS = false;
	public static final boolean ENCRYPTION_ENABLED = true;
    
	public static final boolean IS_KINDLE_BUILD = false;
	public static final String KINDLE_LICENSE_URI = "http://www.amazon.com/gp/mas/dl/android/com.fennolix.touchdownpro";
	
	public static final String EXCHANGE_ACCOUNT_ID = "Exchange Mail" ;
	
	public static final boolean IS_PERSONAL_EDITION = false ;
	public static final boolean IS_DEMO_BUILD = false;

	// Intent actions
	public static final String ACTION_3LM_CONFIG = "windroid.3LM_CONFIG";
	/**
	 * Intent actions match by exact, case-sensitive string equality, so a changed value must also
	 * be changed wherever the same literal is declared or compared. Every action here carries the
	 * "windroid." prefix except ACTION_LAUNCH_ROVER_CONFIG and ACTION_START_LICENSE, which use
	 * their own dotted names.
	 */
	public static final String ACTION_ABOUT = "windroid.ABOUT";
	public static final String ACTION_ADD_ATTACHMENTS = "windroid.ADD_ATTACHMENTS";
	public static final String ACTION_ANY_SEARCH = "windroid.ANY_SEARCH";
	/**
	 * Several action values do not spell out the constant name, so search by value when tracing
	 * them: ACTION_CAL_OPTIONS holds CALENDAR_OPTIONS, ACTION_EASY_CONFIG holds EZ_CONFIG,
	 * ACTION_HTC_DOODLE holds HTCDOODLE, ACTION_NEW_PREFERENCE_SCREEN holds NEW_PREFERENCES,
	 * ACTION_VIEW_EMAIL_LIST holds VIEW_EMAILLIST, and ACTION_VIEW_ACTIVATE,
	 * ACTION_VIEW_CATEGORIES, ACTION_VIEW_OOF and ACTION_VIEW_PEAKTIMES drop the VIEW_ part.
	 */
	public static final String ACTION_CAL_OPTIONS = "windroid.CALENDAR_OPTIONS";
	public static final String ACTION_CERT_VALIDATION = "windroid.CERT_VALIDATION";
	public static final String ACTION_CHANGE_PASSWORD = "windroid.CHANGE_PASSWORD";
	public static final String ACTION_CHOOSE_PROFILE = "windroid.CHOOSE_PROFILE";
	public static final String ACTION_CROP_PHOTO = "windroid.CROP_PHOTO";
	public static final String ACTION_DIAGNOSTICS = "windroid.DIAGNOSTICS";
	public static final String ACTION_EASY_CONFIG = "windroid.EZ_CONFIG";
	public static final String ACTION_EDIT_CONTACT = "windroid.EDIT_CONTACT";
	public static final String ACTION_EDIT_EVENT = "windroid.EDIT_EVENT";
	public static final String ACTION_EDIT_FORMS = "windroid.EDIT_FORMS";
	public static final String ACTION_EDIT_HOME = "windroid.EDIT_HOME";
	public static final String ACTION_EDIT_NOTE = "windroid.EDIT_NOTE";
	public static final String ACTION_EDIT_REPLIES = "windroid.EDIT_REPLIES";
	public static final String ACTION_EDIT_RULE = "windroid.EDIT_RULE";
	public static final String ACTION_EDIT_SIGNATURE = "windroid.EDIT_SIGNATURE";
	public static final String ACTION_EDIT_TASK = "windroid.EDIT_TASK";
	public static final String ACTION_EMAIL_OPTIONS = "windroid.EMAIL_OPTIONS";
	public static final String ACTION_EMAIL_SEARCH = "windroid.EMAIL_SEARCH";
	public static final String ACTION_EW_DRAW = "windroid.EW_DRAW";
	public static final String ACTION_EW_EULA = "windroid.EW_EULA";
	public static final String ACTION_EW_REGISTER = "windroid.EW_REGISTER";
	public static final String ACTION_EW_STARTUP = "windroid.EW_STARTUP";
	public static final String ACTION_FILL_FORM = "windroid.FILL_FORM";
	public static final String ACTION_FORM_CONFIRM = "windroid.FORM_CONFIRM";
	public static final String ACTION_FORM_HOLDER = "windroid.FORM_HOLDER";
	public static final String ACTION_GET_ENC_CERTIFICATES = "windroid.GET_ENC_CERTIFICATES";
	public static final String ACTION_GET_UPDATES = "windroid.GET_UPDATES";
	public static final String ACTION_GOOGLE_PRINT = "windroid.GOOGLE_PRINT";
	public static final String ACTION_HTC_DOODLE = "windroid.HTCDOODLE";
	public static final String ACTION_IRM_INFORMATION = "windroid.IRM_INFORMATION";
	public static final String ACTION_LAUNCH_ROVER_CONFIG = "rover.launch.mailconfigscreen";
	public static final String ACTION_MAIL_SEARCH_FOLDER = "windroid.MAIL_SEARCH_FOLDER";
	public static final String ACTION_MAKE_SHORTCUTS = "windroid.MAKE_SHORTCUTS";
	public static final String ACTION_MANAGE_HOMES = "windroid.MANAGE_HOMES";
	public static final String ACTION_MANAGE_PROFILES = "windroid.MANAGE_PROFILES";
	public static final String ACTION_MDMRESTORE_WIZARD = "windroid.MDMRESTORE_WIZARD";
	public static final String ACTION_NEW_PREFERENCE_SCREEN = "windroid.NEW_PREFERENCES";
	public static final String ACTION_NOTIF_CAL_DISMISS = "windroid.NOTIF_CAL_DISMISS";
	public static final String ACTION_NOTIF_CAL_SNOOZE = "windroid.NOTIF_CAL_SNOOZE";
	public static final String ACTION_NOTIF_EMAIL_CLEAR = "windroid.NOTIF_EMAIL_CLEAR";
	public static final String ACTION_NOTIF_EMAIL_DELETE = "windroid.NOTIF_EMAIL_DELETE";
	public static final String ACTION_NOTIF_EMAIL_JUNK = "windroid.NOTIF_EMAIL_JUNK";
	public static final String ACTION_NOTIF_EMAIL_READ = "windroid.NOTIF_EMAIL_READ";
	public static final String ACTION_NOTIF_TASK_COMPLETE = "windroid.NOTIF_TASK_COMPLETE";
	public static final String ACTION_PICK_FILE = "windroid.PICK_FILE";
	public static final String ACTION_PIN = "windroid.PIN";
	public static final String ACTION_SECURITY_POLICIES = "windroid.SECURITY_POLICIES";
	public static final String ACTION_SEND_MAIL = "windroid.SEND_MAIL";
	public static final String ACTION_SETTINGS = "windroid.SETTINGS";
	public static final String ACTION_SHOW_CONTACT = "windroid.SHOW_CONTACT";
	public static final String ACTION_SHOW_EVENT = "windroid.SHOW_EVENT";
	public static final String ACTION_SHOW_FREEBUSY = "windroid.SHOW_FREEBUSY";
	public static final String ACTION_SHOW_NOTE = "windroid.SHOW_NOTE";
	public static final String ACTION_SHOW_REMINDERS = "windroid.SHOW_REMINDERS";
	public static final String ACTION_SHOW_TASK = "windroid.SHOW_TASK";
	/**
	 * The five ACTION_SMART_DEVICE_ values end in _PVT although the constant names do not, so a
	 * text search for the name will not find the literal where it is used elsewhere.
	 */
	public static final String ACTION_SMART_DEVICE_EMAIL_LIST = "windroid.SMART_DEVICE_EMAIL_LIST_PVT";
	public static final String ACTION_SMART_DEVICE_NUKE = "windroid.SMART_DEVICE_NUKE_PVT";
	public static final String ACTION_SMART_DEVICE_UPDATE_CALENDAR = "windroid.SMART_DEVICE_UPDATE_CALENDAR_PVT";
	public static final String ACTION_SMART_DEVICE_UPDATE_EMAILS = "windroid.SMART_DEVICE_UPDATE_EMAILS_PVT";
	public static final String ACTION_SMART_DEVICE_UPDATE_TASK = "windroid.SMART_DEVICE_UPDATE_TASK_PVT";
	public static final String ACTION_SMIME_SETTINGS = "windroid.SMIME_SETTINGS";
	public static final String ACTION_START_LICENSE = "com.fennolix.touchdownpro.STARTLICENSE";
	public static final String ACTION_START_LISTENER_SERVICE = "windroid.START_LISTENER_SERVICE";
	public static final String ACTION_TD_UNLOCK = "windroid.TOUCHDOWN_UNLOCK";
	public static final String ACTION_VIEW_ACTIVATE = "windroid.ACTIVATE";
	public static final String ACTION_VIEW_ATTACHMENTS = "windroid.VIEW_ATTACHMENTS";
	public static final String ACTION_VIEW_CALENDAR = "windroid.VIEW_CALENDAR";
	public static final String ACTION_VIEW_CALENDAR_DAY = "windroid.VIEW_CALENDAR_DAY";
	public static final String ACTION_VIEW_CATEGORIES = "windroid.CATEGORIES";
	public static final String ACTION_VIEW_CONTACTS = "windroid.VIEW_CONTACTS";
	public static final String ACTION_VIEW_EMAIL_LIST = "windroid.VIEW_EMAILLIST";
	public static final String ACTION_VIEW_HTML = "windroid.VIEW_HTML";
	public static final String ACTION_VIEW_MESSAGE = "windroid.VIEW_MESSAGE";
	public static final String ACTION_VIEW_MESSAGE_CONVERSATION = "windroid.VIEW_MESSAGE_CONVERSATION";
	public static final String ACTION_VIEW_NOTES = "windroid.VIEW_NOTES";
	public static final String ACTION_VIEW_OOF = "windroid.OOF";
	public static final String ACTION_VIEW_PEAKTIMES = "windroid.PEAKTIMES";
	public static final String ACTION_VIEW_RULES = "windroid.VIEW_RULES";
	public static final String ACTION_VIEW_TASKS = "windroid.VIEW_TASKS";
	public static final String ACTION_VIEW_TODAY = "windroid.VIEW_TODAY";
	public static final String ACTION_WIDGET_CHOOSER = "windroid.WIDGET_CHOOSER";

	/**
	 * MDM_ENABLED and the per-agent switches that follow are all true; like the build switches
	 * they are constants, so turning one off changes behaviour only in classes compiled
	 * afterwards.
	 */
	public static final boolean MDM_ENABLED = true;
	
	/**
	 * Most agent blocks from here on share one layout: a boolean switch, a _CODE name, one or more
	 * package names or package prefixes, a SERVICECLASS, an AGENTNAME and an AGENTSERVICECLASS. A
	 * few break it: MDM_APPCONFIG has only a switch and a code, and some blocks list several
	 * package names or a prefix and suffix pair.
	 */
	public static final boolean MDM_TEST = true ;
	public static final String MDM_TEST_CODE = "MDMTDClient";
	public static final String MDM_TEST_PACKAGE = "com.fennolix.MDMTDClient";
	/**
	 * The same fully qualified class name is the SERVICECLASS of the MDM_TEST_, MDM_MI_,
	 * MDM_BITZER_, MDM_NQMDM_, MDM_THALES_ and MDM_WSO_ blocks, in the package of most
	 * AGENTSERVICECLASS values, so renaming that class has to reach all six strings.
	 */
	public static final String MDM_TEST_SERVICECLASS = "com.garravel.android.aidl.MDMClientService";
	public static final String MDM_TEST_AGENTNAME = "TouchDown";
	public static final String MDM_TEST_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";


	
	public static final boolean MDM_WYSEMDM = true ;
	public static final String MDM_WYSE_CODE = "WYSEMDM";
	public static final String MDM_WYSE_PACKAGE = "com.trellianetworks.mdm";
	/**
	 * MDM_WYSE_SERVICECLASS and MDM_DELLWYSE_SERVICECLASS end in the same simple class name under
	 * different packages, so only the full name tells them apart.
	 */
	public static final String MDM_WYSE_SERVICECLASS = "com.trellianetworks.mdm.TMDMTouchDownClientService";
	public static final String MDM_WYSE_AGENTNAME = "TouchDown";
	public static final String MDM_WYSE_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";

	
	public static final boolean MDM_MOBILE_IRON = true ;
	public static final String MDM_MI_KEY = "123456";

	public static final String MDM_MI_CODE = "MobileIron";
	public static final String MDM_MI_PACKAGE = "com.mobileiron";
	public static final String MDM_MI_SERVICECLASS = "com.garravel.android.aidl.MDMClientService";
	public static final String MDM_MI_AGENTNAME = "TouchDown";
	/**
	 * This is the only AGENTSERVICECLASS here that is not com.garravel.android.aidl.MDMAgentService.
	 */
	public static final String MDM_MI_AGENTSERVICECLASS = "com.fennolix.mdm.mi.MIAgentService";

	/**
	 * MDM_MI_PACKAGE_PREFIX ends in '.' and MDM_MI_PACKAGE_SUFFIX begins with one, so both cut at
	 * segment boundaries. A startsWith test with a prefix ending in '.' matches only whole leading
	 * segments: a prefix "a.b." accepts "a.b.c" but rejects "a.bc.d" and also the bare "a.b". The
	 * MDM_IBELEM_ and MDM_CAPRICODE_ blocks have prefix and suffix pairs of the same shape.
	 */
	public static final String MDM_MI_PACKAGE_PREFIX = "com.mobileiron.";
	public static final String MDM_MI_PACKAGE_SUFFIX = ".miclient";
	public static final String MDM_MI_PACKAGE_DT = "de.telekom.mdm";
	
	public static final boolean MDM_IBELEM = true ;
	public static final String MDM_IBELEM_CODE = "IBELEM";
	public static final String MDM_IBELEM_PACKAGE_PREFIX = "com.pushmanager.";
	public static final String MDM_IBELEM_PACKAGE_SUFFIX = ".clientmdm";
	public static final String MDM_IBELEM_SERVICECLASS = "com.pushmanager.clientmdm.touchdown.ClientService" ;
	public static final String MDM_IBELEM_AGENTNAME = "TouchDown";
	public static final String MDM_IBELEM_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";
	
	public static final boolean MDM_IBM = true ;
	public static final String MDM_IBM_CODE = "IBM Mobile Client";
	public static final String MDM_IBM_PACKAGE = "com.bigfix.engine";
	public static final String MDM_IBM_SERVICECLASS = "com.bigfix.engine.fennolix.TouchdownClientService";
	public static final String MDM_IBM_AGENTNAME = "TouchDown";
	public static final String MDM_IBM_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";
	
	public static final boolean MDM_AFARIA = true ;
	public static final String MDM_AFARIA_CODE = "Afaria";
	/**
	 * An Android package name cannot end in '.', so MDM_AFARIA_PACKAGE1 never equals a real
	 * package name and serves only as a leading part, while MDM_AFARIA_PACKAGE2 has no trailing
	 * dot and can equal one.
	 */
	public static final String MDM_AFARIA_PACKAGE1 = "com.afaria.";
	public static final String MDM_AFARIA_PACKAGE2 = "com.android.afaria";
	public static final String MDM_AFARIA_SERVICECLASS = "com.garravel.android.aidl.AfariaFennolixClientService";
	public static final String MDM_AFARIA_AGENTNAME = "TouchDown";
	public static final String MDM_AFARIA_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";

	public static final boolean MDM_RIM = true ;
	public static final String MDM_RIM_CODE = "MobileFusionClient";
	public static final String MDM_RIM_PACKAGE = "com.rim.mobilefusion.client";
	public static final String MDM_RIM_SERVICECLASS = "com.rim.mobilefusion.client.touchdown.MDMService";
	public static final String MDM_RIM_AGENTNAME = "TouchDown";
	public static final String MDM_RIM_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";
	
	public static final boolean MDM_FANCYFON = true ;
	public static final String MDM_FANCYFON_CODE = "FANCYFON";
	public static final String MDM_FANCYFON_PACKAGE = "com.fancyfon.baseagent";
	public static final String MDM_FANCYFON_PACKAGE1 = "com.famoc.baseagent";
	public static final String MDM_FANCYFON_PACKAGE2 = "com.frontrange.baseagent";
	public static final String MDM_FANCYFON_PACKAGE3 = "com.emdmcloud.orange.baseagent";
	public static final String MDM_FANCYFON_PACKAGE4 = "com.datomo.baseagent";
	/**
	 * The SERVICECLASS path is not under the four alternative package names; in Android a
	 * component's class name need not begin with its app's package, so naming the service takes
	 * the package and the class together, as a ComponentName does, and one class name can serve
	 * all five packages.
	 */
	public static final String MDM_FANCYFON_SERVICECLASS = "com.fancyfon.baseAgent.services.TouchDownClientService";
	public static final String MDM_FANCYFON_AGENTNAME = "TouchDown";
	public static final String MDM_FANCYFON_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";

	public static final boolean MDM_SOTI = true ;

	public static final String MDM_SOTI_CODE = "SOTI";
	public static final String MDM_SOTI_PACKAGE_PREFIX1 = "net.soti.mobicontrol";
	public static final String MDM_SOTI_PACKAGE_PREFIX2 = "com.honeywellaidc.remotemastermind";
	public static final String MDM_SOTI_PACKAGE_PREFIX3 = "com.psion.mcc";
	/**
	 * The SOTI, AFARIA, REVIVAL, NOTIFY, TELENOR and APPSENSE blocks name a SERVICECLASS in the
	 * same package as the AGENTSERVICECLASS, each with its own simple class name, while the other
	 * blocks mostly name a class under the agent's own package.
	 */
	public static final String MDM_SOTI_SERVICECLASS = "com.garravel.android.aidl.MCFennoLixClientService";
	public static final String MDM_SOTI_AGENTNAME = "TouchDown";
	public static final String MDM_SOTI_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";

	public static final boolean MDM_WAVELINK = true ;
	/**
	 * Several _CODE values do not repeat the word in their constant names, among them
	 * MDM_WAVELINK_CODE, MDM_RIM_CODE, MDM_ALCATEL_CODE, MDM_BITZER_CODE, MDM_CELLSEC_CODE,
	 * MDM_CAPRICODE_CODE, MDM_SILVERBACK_CODE and MDM_ROVER_CODE; search for the constant rather
	 * than the word.
	 */
	public static final String MDM_WAVELINK_CODE = "Avalanche";
	public static final String MDM_WAVELINK_PACKAGE = "com.wavelink.android";
	public static final String MDM_WAVELINK_SERVICECLASS = "com.wavelink.android.service.WaveLinkFennoLixClientService" ;
	public static final String MDM_WAVELINK_AGENTNAME = "TouchDown";
	public static final String MDM_WAVELINK_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";

	
	public static final boolean MDM_REVIVAL = true ;
	public static final String MDM_REVIVAL_CODE = "REVIVAL";
	public static final String MDM_REVIVAL_PACKAGE = "se.theinstitution.revival";
	public static final String MDM_REVIVAL_SERVICECLASS = "com.garravel.android.aidl.RevivalFennolixClientService";
	public static final String MDM_REVIVAL_AGENTNAME = "TouchDown";
	public static final String MDM_REVIVAL_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";

	/**
	 * No boolean named MDM_SYMANTEC precedes this block, unlike its neighbours; the booleans whose
	 * names mention it are IS_SYMANTEC_BUILD near the top and MDM_ODYSSEY_SYMANTEC, declared
	 * beside the MDM_3LM_ switches. MDM_SYMANTEC_SERVICECLASS lies under the MDM_SYMANTEC_PACKAGE2
	 * path, not under MDM_SYMANTEC_PACKAGE.
	 */
	public static final String MDM_SYMANTEC_CODE = "SYMANTEC";
	public static final String MDM_SYMANTEC_PACKAGE = "com.symantec.mobile.mdm";
	public static final String MDM_SYMANTEC_PACKAGE2 = "com.odysseysoftware.android.athena";
	public static final String MDM_SYMANTEC_SERVICECLASS = "com.odysseysoftware.android.athena.plugin.touchdown.ClientService" ;
	public static final String MDM_SYMANTEC_AGENTNAME = "TouchDown";
	public static final String MDM_SYMANTEC_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";
	
	public static final boolean MDM_MAAS360 = true ;
	public static final String MDM_MAAS360_CODE = "aaS360";
	public static final String MDM_MAAS360_PREFIX = "com.fiberlink.maas360.android.control";
	public static final String MDM_MAAS360_PREFIX2 = "com.cisco.mcmsagent";
	/**
	 * MDM_MAAS360_PREFIX3 is MDM_MAAS360_PREFIX2 followed by ".samsung", so every name starting
	 * with PREFIX3 also starts with PREFIX2; when such prefixes are tried in order and the first
	 * hit wins, the longer one must come first to ever be the one reported. MDM_3LM_PACKAGE_KDDI
	 * relates the same way to MDM_3LM_PACKAGE.
	 */
	public static final String MDM_MAAS360_PREFIX3 = "com.cisco.mcmsagent.samsung";
	public static final String MDM_MAAS360_SERVICECLASS = "com.fiberlink.maas360.android.control.lib.email.touchdown.FennoLixClientService";
	public static final String MDM_MAAS360_AGENTNAME = "TouchDown";
	public static final String MDM_MAAS360_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";

	
	public static final boolean MDM_SYMANTEC_APPCENTER = true ;
	public static final String MDM_SYMANTEC_APPCENTER_CODE = "SYMANTEC_APPCENTER";
	/**
	 * MDM_SYMANTEC_APPCENTER_PACKAGE, MDM_ALCATEL_PACKAGE and MDM_TANGOE_PACKAGE are named PACKAGE
	 * yet end in '.', so, like the _PREFIX constants that end in '.', each can only be the leading
	 * part of a package name, never the whole of one.
	 */
	public static final String MDM_SYMANTEC_APPCENTER_PACKAGE = "com.appcenterhq.";
	public static final String MDM_SYMANTEC_APPCENTER_PACKAGE2 = "com.nukona.installer";
	public static final String MDM_SYMANTEC_APPCENTER_SERVICECLASS = "com.nukona.installer.TouchDownService";
	public static final String MDM_SYMANTEC_APPCENTER_AGENTNAME = "TouchDown";
	public static final String MDM_SYMANTEC_APPCENTER_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";
	
	public static final boolean MDM_KASPERSKY = true ;
	
	public static final String MDM_KASPERSKY_CODE = "KASPERSKY";
	public static final String MDM_KASPERSKY_PACKAGE = "com.kaspersky.kes";
	public static final String MDM_KASPERSKY_PACKAGE2 = "com.kms";
	
	public static final String MDM_KASPERSKY_SERVICECLASS = "com.kms.mdm.touchdown.TouchDownService" ;
	public static final String MDM_KASPERSKY_AGENTNAME = "TouchDown";
	public static final String MDM_KASPERSKY_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";

	
	public static final boolean MDM_ALCATEL = true ;
	public static final String MDM_ALCATEL_CODE = "PLRMC";
	public static final String MDM_ALCATEL_PACKAGE = "com.alu.alm.android.agent.";
	public static final String MDM_ALCATEL_SERVICECLASS = "com.alu.alm.android.agent.device.TDClientService";
	public static final String MDM_ALCATEL_AGENTNAME = "TouchDown";
	public static final String MDM_ALCATEL_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";

	public static final boolean MDM_BITZER = true ;
	public static final String MDM_BITZER_CODE = "OracleSecureWorkspace";
	public static final String MDM_BITZER_PACKAGE_PREFIX = "com.oracle.secureworkspace";
	public static final String MDM_BITZER_SERVICECLASS = "com.garravel.android.aidl.MDMClientService";
	public static final String MDM_BITZER_AGENTNAME = "TouchDown";
	public static final String MDM_BITZER_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";


	public static final boolean MDM_DELLWYSEMDM = true ;
	public static final String MDM_DELLWYSE_CODE = "DELLWYSEMDM";
	public static final String MDM_DELLWYSE_PACKAGE = "com.wyse.ccm.android";

	public static final String MDM_DELLWYSE_SERVICECLASS = "com.wyse.ccm.android.TMDMTouchDownClientService";
	public static final String MDM_DELLWYSE_AGENTNAME = "TouchDown";
	public static final String MDM_DELLWYSE_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";

	public static final boolean MDM_AIRWATCH = true ;
	
	public static final String MDM_AIRWATCH_CODE = "AIRWATCH";
	public static final String MDM_AIRWATCH_PACKAGE = "com.airwatch.androidagent";
	public static final String MDM_AIRWATCH_PACKAGE2 = "com.airwatchvf.androidagent";
	public static final String MDM_AIRWATCH_PACKAGE3 = "com.vodafone.androidagent";
	/**
	 * "public final static" and "public static final" are the same modifiers in another order;
	 * Java gives the order no meaning, so the mixed spelling across this class changes nothing.
	 */
	public final static String MDM_AIRWATCH_SERVICECLASS = "com.airwatch.agent.thirdparty.touchdown.TouchdownClientService";
	
	public final static String MDM_AIRWATCH_AGENTNAME = "TouchDown";
	public final static String MDM_AIRWATCH_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";

	
	public static final boolean MDM_NQMDM = true ;	
	
	public static final String MDM_NQMDM_CODE = "NQMDM";
	public static final String MDM_NQMDM_PACKAGE_PREFIX = "com.nq.mdm";
	
	public static final String MDM_NQMDM_SERVICECLASS = "com.garravel.android.aidl.MDMClientService";

	public static final String MDM_NQMDM_AGENTNAME = "TouchDown";
	public static final String MDM_NQMDM_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";

	
	public static final boolean MDM_PALOALTO = true ;	
	public static final String MDM_PALOALTO_CODE = "PALOALTO";
	public static final String MDM_PALOALTO_PACKAGE = "com.paloaltonetworks.globalprotect";	
	public static final String MDM_PALOALTO_SERVICECLASS = "com.paloaltonetworks.globalprotect.mdm.TouchDownService";

	public static final String MDM_PALOALTO_AGENTNAME = "TouchDown";
	public static final String MDM_PALOALTO_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";

	
	public static final boolean MDM_ZENPRISE = true ;	
	public static final String MDM_ZENPRISE_CODE = "Zenprise";
	public static final String MDM_ZENPRISE_PACKAGE = "com.zenprise";	
	public static final String MDM_ZENPRISE_PACKAGE_CITRIX = "com.citrix.receiver.android";
	public static final String MDM_ZENPRISE_PACKAGE_SAM = "com.zenprise.samsung";

	public static final String MDM_ZENPRISE_SERVICECLASS = "com.zenprise.tdi.TdiService";
	public static final String MDM_ZENPRISE_SERVICECLASS_CITRIX = "com.citrix.receiver.android.TdiService";
	public static final String MDM_ZENPRISE_SERVICECLASS_SAM = "com.zenprise.samsung.tdi.TdiService";

	/**
	 * MDM_ZENPRISE_PACKAGE does not itself start with this prefix, because the prefix adds a
	 * trailing '.', whereas MDM_ZENPRISE_PACKAGE_SAM does; the base package therefore matches only
	 * by equality or by the shorter string. Each of the three package constants has a SERVICECLASS
	 * with the matching name ending whose path lies under that package.
	 */
	public static final String MDM_ZENPRISE_PACKAGE_PREFIX = "com.zenprise.";

	public static final String MDM_ZENPRISE_AGENTNAME = "TouchDown";
	public static final String MDM_ZENPRISE_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";
	
	public static final boolean MDM_TELENOR = true ;
	
	public static final String MDM_TELENOR_CODE = "TELENOR";
	/**
	 * Each of the three prefixes ends in '.', so each accepts only names with more segments after
	 * it, never the bare prefix text.
	 */
	public static final String MDM_TELENOR_PACKAGE_PREFIX1 = "no.telenor.";
	public static final String MDM_TELENOR_PACKAGE_PREFIX2 = "dk.telenor.";
	public static final String MDM_TELENOR_PACKAGE_PREFIX3 = "no.smartphones.";
	
	public static final String MDM_TELENOR_SERVICECLASS = "com.garravel.android.aidl.TDCommunicationService";
	public static final String MDM_TELENOR_AGENTNAME = "TouchDown";
	public static final String MDM_TELENOR_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";

	
	public static final boolean MDM_THALES = true ;
	public static final String MDM_THALES_CODE = "THALES";
	public static final String MDM_THALES_PACKAGE_PREFIX = "com.thales.agentpackage";
	public static final String MDM_THALES_SERVICECLASS = "com.garravel.android.aidl.MDMClientService";
	public static final String MDM_THALES_AGENTNAME = "TouchDown";
	public static final String MDM_THALES_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";
	
	public static final boolean MDM_SOPHOS = true ;
	
	public static final String MDM_SOPHOS_CODE = "SOPHOS";
	public static final String MDM_SOPHOS_PACKAGE_PREFIX = "com.sophos.mobilecontrol.client.android";
	
	
	public static final String MDM_SOPHOS_SERVICECLASS = "com.sophos.mobilecontrol.client.android.module.plugin.touchdown.TouchDownService" ;
	public static final String MDM_SOPHOS_AGENTNAME = "TouchDown";
	public static final String MDM_SOPHOS_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";

	

	public static final boolean MDM_TANGOE = true ;
	
	public static final String MDM_TANGOE_CODE = "TANGOE";
	public static final String MDM_TANGOE_PACKAGE = "tangoe.android.";
	
	public static final String MDM_TANGOE_SERVICECLASS = "tangoe.android.services.touchdown.TouchdownClient" ;
	/**
	 * MDM_TANGOE_PACKAGE_ROGERS has no SERVICECLASS of its own and is not under
	 * MDM_TANGOE_PACKAGE, while MDM_TANGOE_PACKAGE_DELL has MDM_TANGOE_SERVICECLASS_DELL, whose
	 * path lies under that package.
	 */
	public static final String MDM_TANGOE_PACKAGE_ROGERS = "com.rogers.mobile.mdm";
	public static final String MDM_TANGOE_PACKAGE_DELL = "dell.mdm.android.ui";
	public static final String MDM_TANGOE_SERVICECLASS_DELL = "dell.mdm.android.services.touchdown.TouchdownClient" ;
	
	public static final String MDM_TANGOE_AGENTNAME = "TouchDown";
	public static final String MDM_TANGOE_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";

	
	public static final boolean MDM_APPTEC360 = true ;
	
	public static final String MDM_APPTEC360_CODE = "Apptec360MDM";
	public static final String MDM_APPTEC360_PACKAGE = "com.apptec360.android.mdm";
	
	public static final String MDM_APPTEC360_SERVICECLASS = "com.apptec360.android.mdm.touchdown.MDMClientService" ;
	public static final String MDM_APPTEC360_AGENTNAME = "TouchDown";
	public static final String MDM_APPTEC360_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";

	
	public static final boolean MDM_FROMDISTANCE = true ;
	
	public static final String MDM_FROMDISTANCE_CODE = "Fromdistance";
	public static final String MDM_FROMDISTANCE_PACKAGE = "com.numarasoftware.android.mdm.client";
	
	
	public static final String MDM_FROMDISTANCE_SERVICECLASS = "com.numarasoftware.android.mdm.client.base.accounts.touchdown.TouchdownClient" ;

	public static final String MDM_FROMDISTANCE_AGENTNAME = "TouchDown";
	public static final String MDM_FROMDISTANCE_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";
	
	public static final boolean MDM_CELLSEC = true ;
	public static final String MDM_CELLSEC_CODE = "MOBILESPACES";
	public static final String MDM_CELLSEC_PACKAGE = "com.cellsec.sandbox";
	public static final String MDM_CELLSEC_SERVICECLASS = "com.cellsec.sandbox.TDService" ;

	public static final String MDM_CELLSEC_AGENTNAME = "TouchDown";
	public static final String MDM_CELLSEC_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";

    public static final boolean MDM_WSO = true ;
	public static final String MDM_WSO_CODE = "WSO2MOBILE";
	public static final String MDM_WSO_PACKAGE_PREFIX = "com.wso2.mobile.mdm";
	
	public static final String MDM_WSO_SERVICECLASS = "com.garravel.android.aidl.MDMClientService" ;
	public static final String MDM_WSO_AGENTNAME = "TouchDown";
	public static final String MDM_WSO_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";


	public static final boolean MDM_CORTADO = true ;
	public static final String MDM_CORTADO_CODE = "CORTADO";
	public static final String MDM_CORTADO_PACKAGE_PREFIX = "com.cortado.";
	
	public static final String MDM_CORTADO_SERVICECLASS = "com.cortado.android.corp.fennolix.FennoLixService" ;
	public static final String MDM_CORTADO_AGENTNAME = "TouchDown";
	public static final String MDM_CORTADO_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";

	public static final boolean MDM_SRM = true ;
	
	public static final String MDM_SRM_PACKAGE_PREFIX1 = "mas.sdm.appcontroller";
	public static final String MDM_SRM_PACKAGE_PREFIX2 = "mas.sdmbyod.agent";
	public static final String MDM_SRM_CODE = "SRM";
	public static final String MDM_SRM_SERVICECLASS = "mas.sdm.appcontroller.mail.SDMMailClientService" ;
	public static final String MDM_SRM_AGENTNAME = "TouchDown";
	public static final String MDM_SRM_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";

	
	public static final boolean MDM_KONY = true ;
	public static final String MDM_KONY_CODE = "KONY";
	public static final String MDM_KONY_PACKAGE_PREFIX = "com.kony.mdm";

	public static final String MDM_KONY_SERVICECLASS = "com.kony.mdm.touchdown.MDMClientService";
	public static final String MDM_KONY_AGENTNAME = "TouchDown";
	public static final String MDM_KONY_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";
	
	public static final boolean MDM_CAPASYSTEMS = true ;
	public static final String MDM_CAPASYSTEMS_CODE = "CAPASYSTEMS";
	public static final String MDM_CAPASYSTEMS_PACKAGE_PREFIX = "com.capasystems.ciagent";

	public static final String MDM_CAPASYSTEMS_SERVICECLASS = "com.capasystems.ciagent.touchdown.TouchDownService";
	public static final String MDM_CAPASYSTEMS_AGENTNAME = "TouchDown";
	public static final String MDM_CAPASYSTEMS_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";

	public static final boolean MDM_CAPRICODE = true ;
	public static final String MDM_CAPRICODE_CODE = "SYNCSHIELD";
	public static final String MDM_CAPRICODE_PACKAGE_PREFIX = "com.capricode.";
	public static final String MDM_CAPRICODE_PACKAGE_SUFFIX = ".syncshield";

	public static final String MDM_CAPRICODE_SERVICECLASS = "com.capricode.syncshield.touchdown.MDMClientService";
	public static final String MDM_CAPRICODE_AGENTNAME = "TouchDown";
	public static final String MDM_CAPRICODE_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";

	
	public static final boolean MDM_MYSYNC = true ;
	public static final String MDM_MYSYNC_CODE = "MYSYNC";
	public static final String MDM_MYSYNC_PACKAGE = "eu.mysync.android.dm";

	public static final String MDM_MYSYNC_SERVICECLASS = "eu.mysync.android.dm.service.TouchdownMDMClientService";
	public static final String MDM_MYSYNC_AGENTNAME = "TouchDown";
	public static final String MDM_MYSYNC_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";

	
	public static final boolean MDM_MWAY = true ;
	public static final String MDM_MWAY_CODE = "MWAY";
	public static final String MDM_MWAY_PACKAGE = "com.mwaysolutions.mdm.android";

	public static final String MDM_MWAY_SERVICECLASS = "com.mwaysolutions.mdm.android.service.TouchdownService";
	public static final String MDM_MWAY_AGENTNAME = "TouchDown";
	public static final String MDM_MWAY_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";

	
	public static final boolean MDM_SILVERBACK = true ;
	public static final String MDM_SILVERBACK_CODE = "EPIC";
	public static final String MDM_SILVERBACK_PACKAGE = "com.silverbackmdm.epic";
	public static final String MDM_SILVERBACK_SERVICECLASS = "com.silverbackmdm.exchanges.fennolix.aidl.MDMClientService";
	public static final String MDM_SILVERBACK_AGENTNAME = "TouchDown";
	public static final String MDM_SILVERBACK_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";

	
	public static final boolean MDM_NOTIFY = true ;
	public static final String MDM_NOTIFY_CODE = "NOTIFY";
	public static final String MDM_NOTIFY_PACKAGE = "net.notify.notifymdm";
	public static final String MDM_NOTIFY_PACKAGE_2 = "net.notify.zenworks";

	public static final String MDM_NOTIFY_SERVICECLASS = "com.garravel.android.aidl.NotifyFennolixClientService";
	public static final String MDM_NOTIFY_AGENTNAME = "TouchDown";
	public static final String MDM_NOTIFY_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";

	public static final boolean MDM_CENTRIFY = true ;
	public static final String MDM_CENTRIFY_CODE = "CENTRIFY";
	public static final String MDM_CENTRIFY_PACKAGE = "com.centrify.directcontrol";
	public static final String MDM_CENTRIFY_PACKAGE2 = "com.centrify.mdm.samsung";
	public static final String MDM_CENTRIFY_PACKAGE3 = "com.samsung.knoxemm.mdm";

	public static final String MDM_CENTRIFY_SERVICECLASS = "com.centrify.directcontrol.ExchangeService";
	public static final String MDM_CENTRIFY_AGENTNAME = "TouchDown";
	public static final String MDM_CENTRIFY_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";
	
	public static final boolean MDM_3LM = true ;
	/**
	 * MDM_3LM_CONNECTION is false while MDM_3LM is true, so any code that needs both to be true
	 * stays off even with the block switched on.
	 */
	public static final boolean MDM_3LM_CONNECTION = false;
	public static final boolean MDM_ODYSSEY_SYMANTEC = true;
	
	public static final String MDM_3LM_CODE = "THREELM";
	public static final String MDM_3LM_PACKAGE = "com.threelm.dm";
	public static final String MDM_3LM_PACKAGE_KDDI = "com.threelm.dm.app.kddi";
	
	public static final String MDM_3LM_SERVICECLASS = "com.threelm.dm.touchdown.TouchdownClient" ;
	
	public static final String MDM_3LM_AGENTNAME = "TouchDown";
	public static final String MDM_3LM_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";
	
	public static final boolean MDM_ABSOLUTE = true ;
	
	public static final String MDM_ABSOLUTE_CODE = "ABSOLUTE";
	public static final String MDM_ABSOLUTE_PACKAGE_PREFIX = "com.absolute.absoluteapps";
	public static final String MDM_ABSOLUTE_SERVICECLASS = "com.absolute.absoluteapps.touchdownMDMClientService" ;
	public static final String MDM_ABSOLUTE_AGENTNAME = "TouchDown";
	public static final String MDM_ABSOLUTE_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";

	
	public static final boolean MDM_APPSENSE = true ;
	public static final String MDM_APPSENSE_CODE = "APPSENSE";

	public static final String MDM_APPSENSE_PACKAGE_PREFIX = "com.appsense.rapsphere";
	public static final String MDM_APPSENSE_SERVICECLASS = "com.garravel.android.aidl.TouchdownAgentService";
	public static final String MDM_APPSENSE_AGENTNAME = "TouchDown";
	public static final String MDM_APPSENSE_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";
	
	public static final boolean MDM_ROVER = true ;
	public static final String MDM_ROVER_CODE = "KASEYA";

	public static final String MDM_ROVER_PACKAGE_PREFIX = "com.kaseya.byodsuite.browser";
	public static final String MDM_ROVER_SERVICECLASS = "com.kaseya.byodsuite.mail.services.TDSupportService";
	public static final String MDM_ROVER_AGENTNAME = "TouchDown";
	public static final String MDM_ROVER_AGENTSERVICECLASS = "com.garravel.android.aidl.MDMAgentService";

	
	public static final boolean MDM_APPCONFIG = true ;
	public static final String MDM_APPCONFIG_CODE = "ACAppConfig";
	
	// Dynamic MDM config
    public final static String MDM_COMMAND 				= "MDMCOMMAND";
    public final static String MDM_COMMAND_CONFIG		= "CONFIG";    

    
    /**
     * Each key value is MDM_CONFIG_ plus the constant's tail, except that MDM_CONFIG_DEVID holds
     * DEVICEID and MDM_CONFIG_DEVTYPE holds DEVICETYPE; a sender writing the literal text must use
     * those long forms, since Bundle and Intent keys match exactly.
     */
    public final static String  MDM_CONFIG_DEVID		= "MDM_CONFIG_DEVICEID";
    public final static String  MDM_CONFIG_UID			= "MDM_CONFIG_UID";
    public final static String  MDM_CONFIG_PASSWORD		= "MDM_CONFIG_PASSWORD";
    public final static String  MDM_CONFIG_EMAIL		= "MDM_CONFIG_EMAIL";
    public final static String  MDM_CONFIG_DEVTYPE		= "MDM_CONFIG_DEVICETYPE";
    public final static String  MDM_CONFIG_DOMAIN		= "MDM_CONFIG_DOMAIN";
    public final static String  MDM_CONFIG_SERVER		= "MDM_CONFIG_SERVER";
    public final static String  MDM_CONFIG_CERT			= "MDM_CONFIG_CERT";
    public final static String  MDM_CONFIG_SKIPCERT		= "MDM_CONFIG_SKIPCERT";
    public final static String  MDM_CONFIG_AUTOSTART	= "MDM_CONFIG_AUTOSTART";    
    public final static String  MDM_CONFIG_CORRELATIONID = "MDM_CONFIG_CORRELATIONID";
	
	
	/**
	 * Theme names are stored as text, and BG_BASIC's value is "Default" rather than a word
	 * matching its name; a saved theme must be compared against these values with equals, which is
	 * case-sensitive.
	 */
	public static final String BG_BASIC = "Default";
	public static final String BG_BLACK = "Black";
	public static final String BG_BLUE = "Blue";
	public static final String BG_DARK = "Dark";
	public static final String BG_TAME = "Tame";
	public static final String BG_WOOD = "Wood";
	public static final String BG_COLORIFIK = "Colorifik";
	
	/**
	 * Color.rgb fixes alpha at 255 and packs the channels as 0xAARRGGBB, so 125 = 0x7D, 80 = 0x50
	 * and 0 give 0xFF7D5000. Being a method result, it is computed at class initialization and
	 * read at run time rather than inlined, and being protected it is visible only to this package
	 * and subclasses.
	 */
	protected static final int COLOR_ORANGE = Color.rgb(125, 80, 0);
	
	/**
	 * Patterns from here down follow SimpleDateFormat letters. The _DATA patterns hold only
	 * numeric fields and separators, so their output carries no month or weekday names, unlike the
	 * patterns with MMM or E.
	 */
	public static final String DFMT_DATE_DATA = "MM-dd-yyyy";
	/**
	 * 'k' counts hours 1 to 24, so 00:05 prints as "24:05" and 13:05 as "13:05", whereas 'H' would
	 * print midnight as "0:05". Every _24 and _DATA time pattern in this class uses 'k'.
	 */
	public static final String DFMT_DATETIME_DATA = "MM-dd-yyyy k:mm";
	
	public static final String DFMT_TIME_DATA = "k:mm";

	public static final String DFMT_TIME_24 = "k:mm";
	/**
	 * 'h' runs 1 to 12 and 'aa' adds the locale's AM/PM marker, here after a space, so 13:05
	 * prints as "1:05 PM" and 00:05 as "12:05 AM". DFMT_DATETIME_LONG_12, DFMT_DATETIME_FULL_12
	 * and DFMT_DATETIME_NOYEAR_12 put no space before 'aa' and give "1:05PM".
	 */
	public static final String DFMT_TIME_12 = "h:mm aa";
	public static final String DFMT_DATETIME_LONG_24 = "dd MMM k:mm";
	public static final String DFMT_DATETIME_LONG_12 = "dd MMM h:mmaa";
	
	public static final String DFMT_MONTH = "MMM";
	public static final String DFMT_WEEK_MONTH_DAY = "EEE MMM dd";
	public static final String DFMT_DATE = "dd MMM yyyy";
	public static final String DFMT_DATE_DAY = "EEE, dd MMM yyyy";
	
	public static final String DFMT_MONTH_DATE = "MMM dd";

	public static final String DFMT_DATE_TIME_WITH_YEAR_24 = "MMM dd yyyy, k:mm";
	public static final String DFMT_DATE_TIME_WITH_YEAR_12 = "MMM dd yyyy, h:mm aa";

	public static final String DFMT_FULL_DATE_WITH_DAY_YEAR_24 = "EEE, MMM dd yyyy, k:mm";
	public static final String DFMT_FULL_DATE_WITH_DAY_YEAR_12 = "EEE, MMM dd yyyy, h:mm aa";

	/**
	 * Prints the same as DFMT_FULL_DATE_WITH_DAY_YEAR_NO_TIME, because in SimpleDateFormat one to
	 * three E letters all give the short weekday name; four or more, as in DFMT_FULL_DATE and
	 * DFMT_DATETIME_FULL_24, give the full name. DFMT_WEEK, a single 'E', likewise prints the
	 * short name.
	 */
	public static final String DFMT_FULL_DATE_MONTH_FIRST = "E, MMM dd yyyy";
	public static final String DFMT_FULL_DATE_WITH_DAY_YEAR_NO_TIME = "EEE, MMM dd yyyy";

	public static final String DFMT_DATE_WITH_YEAR = "MMM dd yyyy";
	
	public static final String DFMT_MONTH_YEAR = "MMM yyyy";
	/**
	 * Despite its name, DFMT_MONTH_DAY puts the day first and is the same pattern as
	 * DFMT_DATE_NOYEAR; DFMT_MONTH_DATE is the month-first form.
	 */
	public static final String DFMT_MONTH_DAY = "dd MMM";
	public static final String DFMT_WEEK = "E";
	
	/**
	 * 'd' prints the day of month without padding, so the fifth day prints "5", while the 'dd' of
	 * DFMT_DATE_DD prints "05".
	 */
	public static final String DFMT_DATE_ONLY = "d";
	public static final String DFMT_DATE_DD = "dd";
	public static final String DFMT_WEEK_DATE = "E dd";

	public static final String DFMT_FULL_DATE = "EEEE, dd MMM, yyyy";
	public static final String DFMT_FULL_DATE_NOWEEK = "dd MMM, yyyy";

	public static final String DFMT_FULL_DATE_NOYEAR = "EEEE, dd MMM";
	
	public static final String DFMT_DATETIME_FULL_24 = "EEEE, dd MMM yyyy, k:mm";
	public static final String DFMT_DATETIME_FULL_12 = "EEEE, dd MMM yyyy, h:mmaa";
	
	public static final String DFMT_DATETIME_NOYEAR_12 = "dd MMM, h:mmaa";
	public static final String DFMT_DATETIME_NOYEAR_24 = "dd MMM, k:mm";
	
	public static final String DFMT_FULL_DATE_NOYEAR_SMALL = "EEE, dd MMM";
	
	
	/**
	 * Adds seconds to DFMT_DATETIME_LONG_24; it has no _12 twin, so none of the getters below
	 * selects it by the 24-hour setting.
	 */
	public static final String DFMT_DATETIME_LONG_24_SEC = "dd MMM k:mm:ss";

	public static final String DFMT_DATE_NOYEAR = "dd MMM";

	public static final String DFMT_LONGDATE_NOYEAR = "EEEE, dd MMM";
	
	public static final String APPT_ACCEPT = "Accept" ;
	public static final String APPT_TENTATIVE = "Tentative" ;
	public static final String APPT_DECLINE = "Decline" ;
	/**
	 * Takes two %s arguments in order; String.format(APPOINTMENT_REMINDER_LINE, "10:00", "Review")
	 * gives "10:00 :Review", with a space before the colon and none after it.
	 */
	public static final String APPOINTMENT_REMINDER_LINE = "%s :%s";
	
	public static final String CERT_PURPOSE_SIGN = "Email Signing" ;	
	public static final String CERT_PURPOSE_ENC = "Email Encryption" ;
	public static final String CERT_PURPOSE_AUTH = "Authentication" ;
	
	
	/**
	 * OBJECTTYPE_NONE is 0 and the object kinds run 1 to 4, so an int field never assigned reads
	 * as no type.
	 */
	public static final int OBJECTTYPE_EMAIL = 1;
	public static final int OBJECTTYPE_CONTACT = 2;
	public static final int OBJECTTYPE_EVENT = 3;
	public static final int OBJECTTYPE_TASK = 4;
	public static final int OBJECTTYPE_NONE = 0;
	
	// Appt Status
	public static final int APPT_STATUS_ACCEPTED = 0;
	/**
	 * APPT_STATUS_ACCEPTED is 0, so an int field never assigned reads as accepted rather than as
	 * needing action; the statuses run 0 to 6 with no gaps.
	 */
	public static final int APPT_STATUS_DECLINED = 1;
	public static final int APPT_STATUS_TENTATIVE = 2;	
	public static final int APPT_STATUS_NEEDS_ACTION = 3;
	public static final int APPT_STATUS_DELEGATED = 4;
	public static final int APPT_STATUS_COMPLETED = 5;
	public static final int APPT_STATUS_IN_PROG = 6;

	// Exchange item classes
	public static final String CLASS_CALENDAR_MESSAGE = "urn:content-classes:calendarmessage";
	public static final String CLASS_MESSAGE = "urn:content-classes:message";
	public static final String CLASS_MESSAGE_DELIVERY = "urn:content-classes:mdn";
	public static final String CLASS_MESSAGE_RECALL_REPORT = "urn:content-classes:recallreport";
	public static final String CLASS_NOTE = "urn:content-classes:note";
	public static final String CLASS_TASK = "urn:content-classes:task";
	public static final String CLASS_VOICE = "urn:content-classes:voice";

	// Folder types
	public static final String FOLDER_TYPE_APPT = "IPF.Appointment";
	/**
	 * Each _03 value is the urn:content-classes form for the same folder kind as an IPF. value:
	 * APPT, CONTACT and TASK have one, NOTE pairs with mailfolder, FOLDER_TYPE_SNOTE has no _03
	 * twin, and FOLDER_TYPE_FLDR_03 has no IPF. twin. A check on folder kind that must accept both
	 * forms needs both constants.
	 */
	public static final String FOLDER_TYPE_APPT_03 = "urn:content-classes:calendarfolder";
	public static final String FOLDER_TYPE_CONTACT = "IPF.Contact";
	public static final String FOLDER_TYPE_CONTACT_03 = "urn:content-classes:contactfolder";
	public static final String FOLDER_TYPE_FLDR_03 = "urn:content-classes:folder";
	public static final String FOLDER_TYPE_INVALID = "NONE";
	public static final String FOLDER_TYPE_NOTE = "IPF.Note";
	public static final String FOLDER_TYPE_NOTE_03 = "urn:content-classes:mailfolder";
	public static final String FOLDER_TYPE_SNOTE = "IPF.StickyNote";
	public static final String FOLDER_TYPE_TASK = "IPF.Task";
	public static final String FOLDER_TYPE_TASK_03 = "urn:content-classes:taskfolder";

	/**
	 * These are one-character strings, so compare them with equals, not ==. Their numbers do not
	 * follow declaration order: TASK is "3" and MAIL "4", and no type is given "0".
	 */
	public static final String SHORTFOLDER_TYPE_APPT = "1";
	public static final String SHORTFOLDER_TYPE_CONTACT = "2";
	public static final String SHORTFOLDER_TYPE_MAIL = "4";
	public static final String SHORTFOLDER_TYPE_NOTE = "5";
	public static final String SHORTFOLDER_TYPE_TASK = "3";

    public static final String AUTHORITY = "com.fennolix.honey.dataproviders.WindroidDataProvider";
	public static final String FLD_EMAIL_AUTHORITY = "com.fennolix.honey.dataproviders.FolderViewProvider" ;
	public static final String TD_AUTHORITY = "com.fennolix.honey.dataproviders.TouchDownContentProvider" ;
	public static final String EXT_AUTHORITY = "com.fennolix.dataproviders.TouchDownExt" ;
	
	public static final int MAX_SMIME_DOWNLOAD_MB = 3;
	
	
	/**
	 * .p7m and .p7s are the usual S/MIME suffixes for an enveloped message and a detached
	 * signature.
	 */
	public static final String SMIME_FILE_EXT = ".p7m";
	public static final String SMIME_FILE_EXT_ECHOWORX = ".encryptedmail";
	public static final String SMIME_FILE_SIG_EXT = ".p7s";
	/**
	 * Has no trailing '/', and every path built from it adds its own leading '/', so the root can
	 * change without doubling or losing separators.
	 */
	public static final String SDCARD_DATA_ROOT = "/sdcard/fennolix";
	/**
	 * Built from SDCARD_DATA_ROOT, e.g. "/sdcard/fennolix/honey/touchdown/database/". It ends in
	 * '/', so a file name can be appended directly. Changing SDCARD_DATA_ROOT moves every path
	 * built from it. It does not move the literal "/sdcard" paths such as PCF_FILE,
	 * CLIENT_CERT_PATH or SCREEN_CAPTURE_PATH.
	 */
	public static final String SD_DB_PATH_ROOT = SDCARD_DATA_ROOT + "/honey/touchdown/database/";
	public static final String DELL_LICENSE_URI = "http://vendor.example/dell.aspx";
	public final static String SD_BACKUP_PATH_ROOT = SDCARD_DATA_ROOT + "/honey/touchdown/backups/";

	/**
	 * Ends in ':', so an id built as AUTOSAVE_ID_PREFIX + id can be recognised with startsWith and
	 * its tail recovered with substring(AUTOSAVE_ID_PREFIX.length()), which is substring(11) for
	 * this 11-character prefix.
	 */
	public static final String AUTOSAVE_ID_PREFIX = "AUTO_SAVED:";
		
	public final static String SD_CARD_DOWNLOAD_PATH = SDCARD_DATA_ROOT + "/updates/";
	public final static String ATTACHMENT_CACHE_FOLDER = SDCARD_DATA_ROOT  + "/honey/touchdown/attachments/";
	public final static String EULA_FILE = "EULA.txt";
	/**
	 * Unlike SD_DB_PATH_ROOT, SD_BACKUP_PATH_ROOT, SD_CARD_DOWNLOAD_PATH and
	 * ATTACHMENT_CACHE_FOLDER, the outbound and inbound paths end without '/', so a file name
	 * needs a separator, for example through new File(dir, name).
	 */
	public final static String SD_CARD_OUTBOUND_PATH = SDCARD_DATA_ROOT + "/honey/touchdown/outlooksync/outbound";
	public final static String SD_CARD_INBOUND_PATH = SDCARD_DATA_ROOT + "/honey/touchdown/outlooksync/inbound";
	public final static String ANR_PATH = "/data/anr/traces.txt";
	public static final String SCREEN_CAPTURE_PATH = "/sdcard/screencapture";
	public static final String SCREEN_CAPTURE_PATH_ICS = "/sdcard/Pictures/Screenshots";
	public static final String FIXMO_DOCS_PATH = "/Documents";
	
	public static final String HANDANGO_SITE_LINK = "http://www.handango.com";
	public static final String MARKET_SITE_LINK = "http://www.android.com/market";
	public static final String PURCHASE_LOCATION_HAND_EXPIRED = "Hope you liked the trial.\nVisit http://www.handango.com to buy.";
	public static final String PURCHASE_LOCATION_HAND_LIC = "Visit http://www.handango.com for upgrades";
	public static final String PURCHASE_LOCATION_HAND_TRIAL = "All features enabled for trial.\nVisit http://www.handango.com to buy.";

	/**
	 * SOURCE is the constant 0, equal to SOURCE_FENNOLIX, so any comparison of SOURCE with the
	 * three SOURCE_ values is decided when the reading class compiles.
	 */
	public static final int SOURCE = 0;
	public static final int SOURCE_FENNOLIX = 0;
	public static final int SOURCE_HANDANGO = 1;
	public static final int SOURCE_MARKET = 2;
	
	public final static String VERSIONS_HEADER = "Versions:";
	
	public final static String NEW_UPDATE_CHECK_URL = "http://www.sync-vendor.example/updaterules/version.txt";
	public final static String PRO_URI = "market://search?q=pname:com.fennolix.touchdownpro";

	// Update check parameters
	public static final String UPDATE_PARAM_APP_AUTOLICENSED = "APP_AUTOLICENSED";
	/**
	 * Each UPDATE_PARAM_ value is its constant name with the UPDATE_PARAM_ part removed, so the
	 * name and the literal can be found from one another.
	 */
	public static final String UPDATE_PARAM_APP_ISBETA = "APP_ISBETA";
	public static final String UPDATE_PARAM_APP_LICENSED = "APP_LICENSED";
	public static final String UPDATE_PARAM_APP_MARKET = "APP_MARKET";
	public static final String UPDATE_PARAM_APP_PACKAGE = "APP_PACKAGE";
	public static final String UPDATE_PARAM_APP_VERSION = "APP_VERSION";
	public static final String UPDATE_PARAM_DEVICE_APILEVEL = "DEVICE_APILEVEL";
	public static final String UPDATE_PARAM_DEVICE_BRAND = "DEVICE_BRAND";
	public static final String UPDATE_PARAM_DEVICE_IDKEY = "DEVICE_IDKEY";
	public static final String UPDATE_PARAM_DEVICE_MODEL = "DEVICE_MODEL";
	public static final String UPDATE_PARAM_DEVICE_OSVERSION = "DEVICE_OSVERSION";

	
	public final static String ISO_COUNTRY_ISO3 = "uss";
	public static final String ISO_COUNTRY_ISO = "us";
	
	/**
	 * The deprecated Date(int, int, int) constructor adds 1900 to the year argument and counts
	 * months from 0, and it builds local midnight in the default time zone when the class
	 * initializes, so the stored instant depends on the device's zone at that moment. The
	 * reference is final but Date is mutable: calling setTime on this object changes it for every
	 * reader, so work on a copy.
	 */
	public static final Date BASE_REPL_DATE = new Date(108,11,5);
	
	//   "Quick Config" errors
	public static final int MGMT_RESULT_OK = 0;
	public static final int MGMT_RESULT_QCONFIG_START = 1;
	public static final int MGMT_RESULT_QCONFIG_DONE = 2;
	public static final int MGMT_RESULT_QCONFIG_FAILED = 3;
	
	// Wipe status

	public static final int MGMT_RESULT_START_WIPE_SDCARD = 4;
	/**
	 * The quick-config results 1 to 3 reuse the numbers of MGMT_RESULT_WIPE_STARTED, _DONE and
	 * _FAIL, and MGMT_RESULT_OK is 0 for both, so a status number means something only together
	 * with the key it came under, MGMT_PARAM_QCONFIG_STATUS or MGMT_PARAM_WIPE_STATUS.
	 */
	public static final int MGMT_RESULT_WIPE_STARTED = 1;
	public static final int MGMT_RESULT_WIPE_DONE = 2;
	public static final int MGMT_RESULT_WIPE_FAIL = 3;
	
	public static final String MGMT_COMMAND = "MGMT_COMMAND";
	public static final String MGMT_CMD_WIPEDATA = "MGMT_CMD_WIPEDATA";
	public static final String MGMT_PARAM_WIPE_STATUS = "MGMT_WIPE_STATUS";
	public static final String MGMT_PARAM_WIPE_RESPONSE = "MGMT_WIPE_RESPONSE";
	public static final String MGMT_PARAM_WIPE_RESPONSE_CLASS = "MGMT_WIPE_RESPONSE_CLASS";
	public static final String MGMT_PARAM_QCONFIG_STATUS = "MGMT_QCONFIG_STATUS";
    public static final String MGMT_PARAM_PACKAGE_NAME = "MGMT_PACKAGE_NAME";
    public static final String MGMT_PARAM_WIPE_SD = "MGMT_PARAM_WIPE_SD";
    public static final String MGMT_PARAM_NO_WIPE_SD = "MGMT_PARAM_NO_WIPE_SD";
    
    public final static char[] KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray() ;
    
    /**
     * Enum toString returns the constant's name unless the enum overrides it, so this holds the
     * text of TextSize.NORMAL, which can be stored as a string and turned back with
     * WebSettings.TextSize.valueOf. As a method result it is set at class initialization, not
     * inlined into readers.
     */
    public static final String DEFAULT_TEXT_SIZE = WebSettings.TextSize.NORMAL.toString();
	
	public static final String OUT_HEADER_ERROR = "ERROR" ;
	public static final String OUT_HEADER_ERRORCODE = "ERRORCODE" ;

	/**
	 * Declared protected, unlike the other PARAM_EXTRA_ keys, so only classes in this package and
	 * subclasses of Constants can use it by name.
	 */
	protected static final String PARAM_EXTRA_SELECTED_PIN = "windroid.extra.SELECTED_PIN" ;
	/**
	 * The 32 int OPTION_ constants from here to OPTION_SUPPRESS_SERVER_READ are single bits of one
	 * options word; checked one by one, they use each bit from 1 to 0x80000000 exactly once, so
	 * this word has no free bit for another option. Test one with (options & OPTION_X) != 0 rather
	 * than a comparison such as > 0.
	 */
	public static final int OPTION_HTML_EMAIL = 1;
	public static final int OPTION_START_AT_EMAIL = 2;

	public static final int OPTION_ISA_SERVER_03 = 128;
	public static final int OPTION_OPTIMIZED_WATERMARK_03 = 64;

	
	public static final int OPTION_REMIND_APPOINTMENT = 4;
	public static final int OPTION_NOTIFY_NEW_EMAIL = 8;
	public static final int OPTION_NOTIFY_POLL_FAILURE = 16;
	public static final int OPTION_NOTIFY_POLL_SUCCESS = 32;
	public static final int OPTION_ENABLE_PUSH = 512;
	public static final int OPTION_IRM_ENABLED = 256;
	public static final int OPTION_FORCE_PIN = 131072;
	public static final int OPTION_TRUST_ANY_CERT = 65536;
	public static final int OPTION_FORCE_MANUAL_SYNC_ROAMING = 262144;
	public static final int OPTION_NORMALIZE_PHONE_NUMS = 524288;
	
	public static final int OPTION_CONSTANT_CONTACT_SYNC = 4096;
	public static final int OPTION_DEFER_UPDATES = 8192;
	public static final int OPTION_DISABLE_SMARTS = 16384;	
	public static final int OPTION_FILTER_TASKS = 16777216;
	public static final int OPTION_WIPE_SD = 8388608;
	public static final int OPTION_INCLUDE_PHONE_CONTACTS = 4194304;	
	public static final int OPTION_HONOR_BG_DATA = 134217728;
	
	public static final int OPTION_ENABLE_SMS_SYNC = 268435456;
	public static final int OPTION_BATTERY_SAVER = 536870912;

	public static final int OPTION_NO_NOTIFY_PASSWORD_FAILURE = 33554432;
	public static final int OPTION_DISABLE_TABLET = 67108864;
	public static final int OPTION_DISABLE_TILT = 1073741824;
	public static final int OPTION_ALWAYS_BCC_SELF = 32768;
	/**
	 * 0x80000000 is the sign bit, so this value is Integer.MIN_VALUE, -2147483648, and any options
	 * word with it set is negative; >> copies the sign into shifted bits, so use >>> for an
	 * unsigned shift and & for testing.
	 */
	public static final int OPTION_EMAILALERTS_AT_NON_PEAK = 0x80000000;
	public static final int OPTION_POLL_AT_NON_PEAK = 1048576;
	public static final int OPTION_REMINDERS_AT_NON_PEAK = 2097152;

	public static final int OPTION_SUPPRESS_SERVER_DELETE = 1024;
	public static final int OPTION_SUPPRESS_SERVER_READ = 2048;
	

	/**
	 * These OPTION_ names hold Strings, not bits, and are separate from the int options word
	 * despite the shared prefix.
	 */
	public static final String OPTION_USERNAME = "OPTION_USERNAME" ;
	public static final String OPTION_PASSWORD = "OPTION_PASSWORD" ;
	public static final String OPTIONS_CONTACTS_SYNC_ENABLED = "contacts" ;
	
	/**
	 * Provider classes are named as text, so the compiler does not check them; renaming or moving
	 * a provider class must be matched in these strings, and the same holds for every SERVICECLASS
	 * and AGENTSERVICECLASS value above.
	 */
	public static final String DEF_SERVER_CLASS = "com.fennolix.exchange.Exchange2007SP1ServiceProvider";
	public static final String DEF_SERVER_TYPE = "Exchange 2007 SP1";
	public static final int DEF_POLL_INTERVAL = 60; // 1 HR
	/**
	 * 24*60 folds to 1440 when compiled; with MIN_POLL_INTERVAL 1 and the default 60 in the same
	 * unit, a valid interval lies from 1 to 1440 inclusive.
	 */
	public static final int MAX_POLL_INTERVAL = 24*60; // 24 HR
	public static final int MIN_POLL_INTERVAL = 1;
	public static final int DEF_MAX_MESSAGES=100 ;
	public static final int DEF_MAX_MSG_AGE=3 ;
	public static final int DEF_MAX_CAL_AGE=4 ;
	/**
	 * 86400 is 24 * 60 * 60. Multiplied by a day count in int arithmetic it overflows past 24855
	 * days, since 24856 * 86400 exceeds 2147483647; widen to long first, and again before
	 * multiplying by 1000 for milliseconds.
	 */
	public static final int DAYS_TO_SECS = 86400;
	public static final int MAX_MAIL_SPEECH = 5;
	
	public static final String OUTLOOK_USB_SERVER_CLASS = "com.fennolix.outlook.usb.OutLookServiceProviderUSB";
	public static final String OUTLOOK_USB_SERVER_TYPE = "Outlook via USB";

	public static final String WEBDAV_SERVER_CLASS = "com.fennolix.exchange.e2003.Exchange2003ServiceProvider";
	public static final String WEBDAV_SERVER_TYPE = "Exchange 2003/2007";
	
	public static final String GOOGLE_SERVER_NAME = "m.google.com";
	public static final String HOTMAIL_SERVER_NAME = "hotmail.com";	
	public static final String LIVE_SERVER_NAME = "live.com";
	public static final String GROUPWISE = "groupwise";
	public static final String LOTUS_URL_SUFFIX = "/traveler";
	public static final String NOTIFY_LINK_HEADER = "X-NotifyLink-AS";
	
	public static final String VZ_SERVER_SUFFIX_1 = ".verizon.com";
	public static final String VZW_SERVER_SUFFIX_1 = ".verizonwireless.com";
	public static final String VZW_SERVER_SUFFIX_2 = ".vzw.com";
	public static final String VZ_ALIAS_SUFFIX = "verizon.com";
	public static final String VZW_ALIAS_SUFFIX = "verizonwireless.com";
	
	public static final String TMO_SERVER_SUFFIX = ".t-mobile.com";
	/**
	 * TMO_, MPCS_, SIEMENS_, QWEST_ and CENTURYLINK_ALIAS_SUFFIX start with '@', while VZ_, VZW_
	 * and FUJITSU_ALIAS_SUFFIX start with no separator; with endsWith the '@' forms match only
	 * that exact mail domain, whereas the bare forms also match any longer domain ending in the
	 * same letters. The _SERVER_SUFFIX values start with '.' and so match only whole trailing host
	 * segments.
	 */
	public static final String TMO_ALIAS_SUFFIX = "@t-mobile.com";
	
	public static final String MPCS_ALIAS_SUFFIX = "@metropcs.com";
	public static final String SIEMENS_ALIAS_SUFFIX = "@siemens.com";
	public static final String QWEST_ALIAS_SUFFIX = "@qwest.com";
	public static final String CENTURYLINK_ALIAS_SUFFIX = "@centurylink.com";
	public static final String FUJITSU_ALIAS_SUFFIX = "ts.fujitsu.com";
	
	public static final String DOMAIN_NITRO2010 = "nitro2010.serverdata.net";
    public static final String DOMAIN_NHSMAIL = "nhsmail.net";

	public static final String SIEMENS_SERVER_SUFFIX = ".siemens.com";
	
	
	public static final String PCF_FILE = "/sdcard/fennolix/export/settings.pcf";
	public static final String TEMP_PCF ="temp.pcf" ;
	public static final String PROFILE_LIST ="profiles.lst" ;
	public static final String SEND_MAIL_FILE ="sendmail.txt" ;
	public static final String SEND_MAIL_FILE_SMIMEFINAL ="sendmail_smimefinal.txt" ;
	public static final String SEND_MAIL_FILE_SMIMEPRE ="sendmail_smimepre.txt" ;
	public static final String MEETING_ICS_FILE_NAME = "TDinvite.vcs" ;
	public static final String MEETING_ICS_FILE_NAME_CANCEL = "TDcancel.vcs" ;
	public static final String MEETING_ICS_FILE_NAME_COUNTER = "TDPropose.vcs" ;
	public static final String MEETING_ICS_FILE_NAME_REPLY = "TDreply.vcs" ;
    public static final String MEETING_ICS_FILE_NAME_PUBLISH = "TDPublish.vcs" ;

	public static final String MEETINGRESP_ICS_FILE_NAME = "TDresp.vcs"	;

	/**
	 * Lower case, while VCS_METHOD_REQUEST and VCS_METHOD_CANCEL hold the same words in upper
	 * case; String.equals is case-sensitive, so equalsIgnoreCase is needed where either form may
	 * appear.
	 */
	public static final String METHOD_CANCEL = "cancel";
	public static final String METHOD_REQUEST = "request";

	// Client certificates
	public static final String CLIENT_CERT_FILE = "client.cer";
	public static final String CLIENT_CERT_FILE_PFX = "client.pfx";
	public static final String CLIENT_CERT_FILE_PFX_KEY = "pfx.key";
	public static final String CLIENT_CERT_PATH = "/sdcard/client.cer";
	public static final String CLIENT_CERT_PATH_PFX = "/sdcard/client.pfx";
	/**
	 * One %s slot: String.format(CERT_FILE_PATH_FORMAT, "a1") gives a path ending in
	 * "trust_a1.cer" under the app's data directory, so the argument is the bare name without an
	 * extension.
	 */
	public static final String CERT_FILE_PATH_FORMAT = "/data/data/com.fennolix.honey.nitroid/trust_%s.cer";

	
	// IRM rights flags
	public static final int RM_FLAG_PROTECTED = 0x01;
	/**
	 * Eleven IRM rights, each a different bit from 0x01 to 0x400, so a rights word holds any mix:
	 * RM_FLAG_PRINT | RM_FLAG_REPLY is 0x404, and (rights & RM_FLAG_PRINT) != 0 tests one right.
	 */
	public static final int RM_FLAG_OWNER = 0x02;
	public static final int RM_FLAG_PRINT = 0x04;
	public static final int RM_FLAG_PROG_ACCESS = 0x08;
	public static final int RM_FLAG_EDIT = 0x10;
	public static final int RM_FLAG_EXPORT = 0x20;
	public static final int RM_FLAG_EXTRACT = 0x40;
	public static final int RM_FLAG_FORWARD = 0x80;
	public static final int RM_FLAG_MOD_RECIPIENTS = 0x100;
	public static final int RM_FLAG_REPLYALL = 0x200;
	public static final int RM_FLAG_REPLY = 0x400;
	
	// Runtime options
	public final static int RUNTIME_SELECTORS = 1;
	/**
	 * The RUNTIME_ and RUNTIME_WIDGET_ constants are distinct single bits of one int; checked one
	 * by one, only 0x10000 (65536) is used by neither, so it is the one free bit left.
	 * RUNTIME_SHOW_OVERDUETASKS_ON_AGENDA is the sign bit 0x80000000, so any word with it set is
	 * negative and must be tested with &.
	 */
	public final static int RUNTIME_MOVE_TO_ANY = 2;
	public final static int RUNTIME_SHOW_COMMANDBAR = 4;
	public final static int RUNTIME_SHOW_PARTIES_EMAIL = 8;
	public final static int RUNTIME_SHOW_PARTIES_EVENT = 16;
	public final static int RUNTIME_TOGGLE_COMMANDBAR = 32;
	
	
	public final static int RUNTIME_NO_DELETE_CONFIRMATION = 64;
	public final static int RUNTIME_FORWARD_ON_TOOLBAR = 128;
	public final static int RUNTIME_INSTANT_EMAIL_SEARCH = 256;
	public final static int RUNTIME_NO_AUTODOWNLOAD_EMBEDDED = 512;
	public final static int RUNTIME_HIGHLIGHT_UNREAD = 67108864;
	public final static int RUNTIME_HIGHLIGHT_SENDER = 16777216;
	public final static int RUNTIME_SHOW_OVERDUETASKS_ON_AGENDA = 0x80000000;
	
	
	public final static int RUNTIME_PREVIEW_IMAGE_ATTS = 262144;
	public final static int RUNTIME_RECURSIVE_SEARCH = 524288;
	public final static int RUNTIME_SEARCH_CALENDAR = 2097152;
	public final static int RUNTIME_SEARCH_CONTACTS = 4194304;
	public final static int RUNTIME_SEARCH_EMAILS = 1048576;
	public final static int RUNTIME_SEARCH_NOTES = 0x08000000;
	public final static int RUNTIME_SEARCH_TASKS = 0x00800000;
	
	public final static int RUNTIME_ENABLE_RESOURCES = 16384;
	public final static int RUNTIME_RECENT_FOLDERS = 0x40000000;
	public final static int RUNTIME_CONFIRM_SENDS = 0x10000000;
	public final static int RUNTIME_CHANGE_PASSWORD = 33554432;
	public final static int RUNTIME_ALWAYS_EXPAND_FOLDERS = 0x20000000;
	public final static int RUNTIME_OPEN_NEXT_ON_DELETE = 32768;
	public final static int RUNTIME_OPEN_PREV_ON_DELETE = 131072;
	
	
	
	// WIDGET options
	
	public static final int RUNTIME_WIDGET_EMAIL = 1024;
	/**
	 * These widget bits, 1024, 2048, 4096 and 8192, fill the gap between
	 * RUNTIME_NO_AUTODOWNLOAD_EMBEDDED (512) and RUNTIME_ENABLE_RESOURCES (16384), so they can sit
	 * in the same word; by value the order is EMAIL, CALENDAR, SHOW_ALLDAY, TASK.
	 */
	public static final int RUNTIME_WIDGET_CALENDAR = 2048;
	public static final int RUNTIME_WIDGET_TASK = 8192;
	public static final int RUNTIME_WIDGET_CALENDAR_SHOW_ALLDAY= 4096;
	
	
	/**
	 * RUNTIME2_ bits form a second word, each distinct from 1 to 262144, with 65536 the only power
	 * of two in that range not taken. The words are separate, so RUNTIME2_TASKS_ON_AGENDA and
	 * RUNTIME_SELECTORS are both 1, and a test must use the word its constant belongs to.
	 */
	public static final int RUNTIME2_TASKS_ON_AGENDA = 1;
	public static final int RUNTIME2_SHOW_EMAIL_SUMMARY = 2;
	public static final int RUNTIME2_CONFIRM_MOVE = 4;
	public static final int RUNTIME2_OPEN_AS_CONVERSATION = 8;
	public static final int RUNTIME2_FORCE_WEB = 32;
	
	public static final int RUNTIME2_SUPPRESS_MDM_WIPE = 64;
	
	public static final int RUNTIME2_COMPACT_PIN = 16;
	public static final int RUNTIME2_CONFIRM_JUNK = 128;
	
	public static final int RUNTIME2_DISABLE_AUTO_MARKREAD = 256;
	public static final int RUNTIME2_SWIPE_FOR_FOLDERS = 512;
	public static final int RUNTIME2_SWIPE_TO_DELETE = 2048;
	public static final int RUNTIME2_SLIDEOUT_FOLDERS = 4096;
	public static final int RUNTIME2_CHECKBOX_ON_RIGHT = 1024;
	public static final int RUNTIME2_DELIVERY_RECEIPTS = 8192;
	public static final int RUNTIME2_READ_RECEIPTS = 16384;
	
	public static final int RUNTIME2_RICH_CALENDAR = 32768;
	
	public static final int RUNTIME2_MAPS_PROMPT_SHOWN = 131072;
	public static final int RUNTIME2_MAPS_ENABLED = 262144;
	
	/**
	 * OR of ten OPTION_ bits: 0x80000000 | 0x40000000 | 0x02000000 | 0x00200000 | 0x2000 | 0x100 |
	 * 0x40 | 0x8 | 0x4 | 0x1 folds to 0xC220214D, a negative int because the sign bit is among
	 * them.
	 */
	public static final int DEFAULT_OPTIONS = OPTION_EMAILALERTS_AT_NON_PEAK | OPTION_DISABLE_TILT | OPTION_NO_NOTIFY_PASSWORD_FAILURE | OPTION_REMINDERS_AT_NON_PEAK | OPTION_DEFER_UPDATES | OPTION_IRM_ENABLED | OPTION_OPTIMIZED_WATERMARK_03 | OPTION_NOTIFY_NEW_EMAIL | OPTION_REMIND_APPOINTMENT | OPTION_HTML_EMAIL;
	
	/**
	 * Ten bits, 1 | 2 | 4 | 0x80 | 0x100 in the low part and 0x40000 | 0x100000 | 0x200000 |
	 * 0x400000 | 0x800000 in the high part, giving 0x00F40187 (15991175); the sign bit is not set,
	 * so the default is positive. RUNTIME_SEARCH_NOTES is not among the defaults.
	 */
	public static final int DEFAULT_RUNTIME_FLAGS = RUNTIME_SELECTORS | RUNTIME_MOVE_TO_ANY | RUNTIME_SHOW_COMMANDBAR
											| RUNTIME_FORWARD_ON_TOOLBAR | RUNTIME_INSTANT_EMAIL_SEARCH
											| RUNTIME_PREVIEW_IMAGE_ATTS | RUNTIME_SEARCH_EMAILS
											| RUNTIME_SEARCH_CALENDAR | RUNTIME_SEARCH_CONTACTS | RUNTIME_SEARCH_TASKS ;
	
	/**
	 * Five bits: 32 | 16 | 1 | 2 | 4096 = 4147, or 0x1033.
	 */
	public static final int DEFAULT_RUNTIME2_FLAGS = RUNTIME2_FORCE_WEB | RUNTIME2_COMPACT_PIN 
														| RUNTIME2_TASKS_ON_AGENDA
														| RUNTIME2_SHOW_EMAIL_SUMMARY 
														| RUNTIME2_SLIDEOUT_FOLDERS
														;
	

	/**
	 * Eight single bits from 0x01 to 0x80, so a toolbar mask fits in the low byte and the bits
	 * combine freely.
	 */
	public final static int TBMASK_COMPOSE_RESPOND = 0x01;
	public final static int TBMASK_COMPOSE_REPLY = 0x02;
	public final static int TBMASK_COMPOSE_REPLYALL = 0x04;	
	public final static int TBMASK_COMPOSE_FORWARD = 0x08;
	public final static int TBMASK_COMPOSE_DELETE = 0x10;
	public final static int TBMASK_COMPOSE_MARK_READ = 0x20;	
	public final static int TBMASK_COMPOSE_MOVE = 0x40;
	public final static int TBMASK_COMPOSE_JUNK = 0x80;	
	/**
	 * 0x01 | 0x10 | 0x20 | 0x40 = 0x71, which is 113; reply, reply-all, forward and junk are left
	 * out of the default.
	 */
	public final static int DEFAULT_TOOLBAR_MASK = TBMASK_COMPOSE_RESPOND | TBMASK_COMPOSE_DELETE | TBMASK_COMPOSE_MARK_READ | TBMASK_COMPOSE_MOVE;
	
	// PIN actions
    public static final long PIN_ACTION_CREATE_MODIFY = 1;
    /**
     * The PIN actions are long, not int; put into an Intent with putExtra they become long extras,
     * which getIntExtra does not return (it gives its default), so they must be read back with
     * getLongExtra.
     */
    public final static long PIN_ACTION_GET = 2;
    public final static long PIN_ACTION_CONFIRM = 3;    
	
	public static final String PARAM_EXTRA_PIN_ACTION = "windroid.extra.PIN_ACTION";
	public static final String PARAM_EXTRA_PIN_ALPANUMERIC = "windroid.extra.PIN_ALPANUMERIC";
	public static final String PARAM_EXTRA_PIN_FAILURE = "windroid.extra.PIN_FAILURE";
	public static final String PARAM_EXTRA_PIN_MINLEN = "windroid.extra.PIN_MIN_LEN";
	
	public static final int MAX_CERT_PIN_TRIES_BEFOREWIPE = 5;  
	/**
	 * Sizes in kilobytes; taken as 1024 bytes each, 100 KB is 102400 bytes and 400 KB is 409600.
	 */
	public static final int MAX_SYNC_LOG_SIZE_KB = 100;
	public static final int MAX_LOG_SIZE_KB = 400;
	public static final int LOG_EMAIL_BODY_LEN = 500;
	
	
	public static final String TWEAK_CONFIG = "/tweaks.txt";
	public static final String TWEAK_NO_HA = "nohardwareacceleration";
	public static final String TWEAK_WEAK_LOLLIPOP = "weaklollipopciphers";

	
    public static final String PARAM_EXTRA_CALENDAR_MODE = "windroid.extra.CALENDAR_MODE";
    /**
     * Both equal 8192 = 8 * 1024, but they are separate constants, so changing one leaves the
     * other at 8192.
     */
    public static final int BUFFER_SIZE_8K = 8192;
    public static final int IO_BUFFER_SIZE = 8192;
    public static final String PARAM_EXTRA_PASSWORD  = "windroid.extra.PASSWORD"; 

	// Intent extras
	public static final String PARAM_EXTRA_ACTION_NOTIF_ACTION = "windroid.extra.NOTIFICATION_ACTION";
	/**
	 * Extra keys also match exactly. Most are "windroid.extra." plus the constant's tail, but
	 * several are spelled otherwise: ATTACHED_CALENDAR holds ICALATTACHMENT, ATTACHED_CONTACT
	 * holds VCFATTACHMENT, CLEANUP_BLOB holds CLEANUP_BLOBS, the FB_ keys hold FREEBUSY_, SHOWDAY
	 * holds SHOW_DATE, MESSAGE_DC_ADD_BCC_EMAILS holds DC_MESSAGE_ADD_BCC, ID names such as ITEMID
	 * and FOLDERID gain an underscore, and FROM_HOME_OR_OUTSIDE and SMIME_FLAGS repeat
	 * PARAM_EXTRA_ inside the value.
	 */
	public static final String PARAM_EXTRA_ACTION_NOTIF_NOTIFICATIONID = "windroid.extra.NOTIFICATION_NOTIFICATIONID";
	public static final String PARAM_EXTRA_ACTION_NOTIF_OBJECTIDS = "windroid.extra.NOTIFICATION_OBJECTIDS";
	public static final String PARAM_EXTRA_ATTACHED_CALENDAR = "windroid.extra.ICALATTACHMENT";
	public static final String PARAM_EXTRA_ATTACHED_CALENDAR_CANCEL = "windroid.extra.ICALATTACHMENT_CANCEL";
	public static final String PARAM_EXTRA_ATTACHED_CALENDAR_PROP = "windroid.extra.ICALATTACHMENT_PROP";
	public static final String PARAM_EXTRA_ATTACHED_CONTACT = "windroid.extra.VCFATTACHMENT";
	public static final String PARAM_EXTRA_ATTACHED_CONTACT_NAME = "windroid.extra.VCFATTACHMENT_NAME";
	public static final String PARAM_EXTRA_ATTENDEES = "windroid.extra.ATTENDEES";
	public static final String PARAM_EXTRA_BCC_ADDRESS = "windroid.extra.BCC_ADDRESS";
	public static final String PARAM_EXTRA_BODY = "windroid.extra.BODY";
	public static final String PARAM_EXTRA_CANCELEVENT = "windroid.extra.CANCELEVENT";
	public static final String PARAM_EXTRA_CANCELEVENT_DONE = "windroid.extra.CANCELEVENT_DONE";
	public static final String PARAM_EXTRA_CC_ADDRESS = "windroid.extra.CC_ADDRESS";
	public static final String PARAM_EXTRA_CLEANUP_BLOB = "windroid.extra.CLEANUP_BLOBS";
	public static final String PARAM_EXTRA_CLEAR_NOTIFICATION = "windroid.extra.CLEAR_NOTIFICATION";
	public static final String PARAM_EXTRA_CONTACT_ADDRESS = "windroid.extra.CONTACT_ADDRESS";
	public static final String PARAM_EXTRA_CONTACT_CELL = "windroid.extra.CONTACT_CELL";
	public static final String PARAM_EXTRA_CONTACT_COMPANY = "windroid.extra.CONTACT_COMPANY";
	public static final String PARAM_EXTRA_CONTACT_DEPT = "windroid.extra.CONTACT_DEPT";
	public static final String PARAM_EXTRA_CONTACT_EMAIL = "windroid.extra.CONTACT_EMAIL";
	public static final String PARAM_EXTRA_CONTACT_FAX = "windroid.extra.CONTACT_FAX";
	public static final String PARAM_EXTRA_CONTACT_FNAME = "windroid.extra.CONTACT_FNAME";
	public static final String PARAM_EXTRA_CONTACT_FULLNAME = "windroid.extra.CONTACT_FULLNAME";
	public static final String PARAM_EXTRA_CONTACT_LNAME = "windroid.extra.CONTACT_LNAME";
	public static final String PARAM_EXTRA_CONTACT_NAME = "windroid.extra.CONTACT_NAME";
	public static final String PARAM_EXTRA_CONTACT_OBJECT = "windroid.extra.CONTACT_OBJECT";
	public static final String PARAM_EXTRA_CONTACT_PHONE = "windroid.extra.CONTACT_PHONE";
	public static final String PARAM_EXTRA_CONTACT_TITLE = "windroid.extra.CONTACT_TITLE";
	public static final String PARAM_EXTRA_CONTACT_WEBSITE = "windroid.extra.CONTACT_WEBSITE";
	public static final String PARAM_EXTRA_CONTINUATION_KEY = "windroid.extra.CONTINUATION_KEY";
	public static final String PARAM_EXTRA_CONTINUATION_PROFILE = "windroid.extra.CONTINUATION_PROFILE";
	public static final String PARAM_EXTRA_CONVERSATION_ID = "windroid.extra.CONVERSATION_ID";
	public static final String PARAM_EXTRA_COPY_ITEM = "windroid.extra.COPY_ITEM";
	public static final String PARAM_EXTRA_CROPBITMAP = "windroid.extra.CROPBITMAP";
	public static final String PARAM_EXTRA_DECRYPTED_BODY = "windroid.extra.DECRYPTED_BODY";
	public static final String PARAM_EXTRA_DECRYPTED_BODY_TYPE = "windroid.extra.DECRYPTED_BODY_TYPE";
	public static final String PARAM_EXTRA_DOMAIN = "windroid.extra.DOMAIN";
	public static final String PARAM_EXTRA_DRAFT_ITEMID = "windroid.extra.DRAFT_ITEMID";
	public static final String PARAM_EXTRA_EDIT_SERIES = "windroid.extra.EDIT_SERIES";
	public static final String PARAM_EXTRA_END_TIME = "windroid.extra.END_TIME";
	public static final String PARAM_EXTRA_EVENT_GUID = "windroid.extra.EVENT_GUID";
	public static final String PARAM_EXTRA_EVENT_LOCATION = "windroid.extra.EVENT_LOCATION";
	public static final String PARAM_EXTRA_FB_EMAILS = "windroid.extra.FREEBUSY_EMAILS";
	public static final String PARAM_EXTRA_FB_STARTTIME = "windroid.extra.FREEBUSY_START_TIME";
	public static final String PARAM_EXTRA_FOLDERID = "windroid.extra.FOLDER_ID";
	public static final String PARAM_EXTRA_FORCE_RESTART = "windroid.extra.FORCE_RESTART";
	public static final String PARAM_EXTRA_FORM_ID = "windroid.extra.FORM_ID";
	public static final String PARAM_EXTRA_FROM_CONV_VIEW = "windroid.extra.FROM_CONV_VIEW";
	public static final String PARAM_EXTRA_FROM_HOME_OR_OUTSIDE = "windroid.extra.PARAM_EXTRA_FROM_HOME_OR_OUTSIDE";
	public static final String PARAM_EXTRA_FWD_ITEMID = "windroid.extra.FWD_ITEM_ID";
	public static final String PARAM_EXTRA_IRM_FLAGS = "windroid.extra.IRM_FLAGS";
	public static final String PARAM_EXTRA_IS_SEARCH_MODE = "windroid.extra.IS_SEARCH_MODE";
	public static final String PARAM_EXTRA_ITEMID = "windroid.extra.ITEM_ID";
	public static final String PARAM_EXTRA_MAIL_TO_URL = "windroid.extra.MAIL_TO_URL";
	public static final String PARAM_EXTRA_MESSAGE_DC_ADD_BCC_EMAILS = "windroid.extra.DC_MESSAGE_ADD_BCC";
	public static final String PARAM_EXTRA_MESSAGE_DC_REMOVE_EMAILS = "windroid.extra.DC_MESSAGE_REMOVE_EMAILS";
	public static final String PARAM_EXTRA_MESSAGE_DC_SUFFIX = "windroid.extra.DC_MESSAGE_SUFFIX";
	public static final String PARAM_EXTRA_MULTIPLE_FILES_SELECTED_PATH = "windroid.extra.MULTIPLE_FILES_SELECTED_PATH";
	public static final String PARAM_EXTRA_OBJECTID = "windroid.extra.OBJECT_ID";
	public static final String PARAM_EXTRA_OBJECTTYPE = "windroid.extra.OBJECT_TYPE";
	public static final String PARAM_EXTRA_OPTIONALS = "windroid.extra.OPTIONALS";
	public static final String PARAM_EXTRA_ORGBITMAP = "windroid.extra.ORGBITMAP";
	public static final String PARAM_EXTRA_PEN_UNDERLAY_FILE_LIST = "windroid.extra.PEN_UNDERLAY_FILE_LIST";
	public static final String PARAM_EXTRA_PICK_FILE = "windroid.extra.PICK_FILE";
	public static final String PARAM_EXTRA_PICK_FOLDER = "windroid.extra.PICK_FOLDER";
	public static final String PARAM_EXTRA_PROPOSAL_MODE = "windroid.extra.PROPOSAL_MODE";
	public static final String PARAM_EXTRA_REPLYALL_ITEMID = "windroid.extra.REPLYALL_ITEM_ID";
	public static final String PARAM_EXTRA_REPLY_ITEMID = "windroid.extra.REPLY_ITEM_ID";
	public static final String PARAM_EXTRA_REQUEST_MDM_CONFIG = "windroid.extra.REQUEST_MDM_CONFIG";
	public static final String PARAM_EXTRA_SAVE_ALL_FLAG = "windroid.extra.SAVE_ALL_FLAG";
	public static final String PARAM_EXTRA_SEARCH_MODE = "windroid.extra.SEARCH_MODE";
	public static final String PARAM_EXTRA_SEARCH_TERM = "windroid.extra.SEARCH_TERM";
	public static final String PARAM_EXTRA_SEARCH_TITLE = "windroid.extra.SEARCH_TITLE";
	public static final String PARAM_EXTRA_SELECTED_PATH = "windroid.extra.SELECTED_PATH";
	public static final String PARAM_EXTRA_SEND_NOW = "windroid.extra.SEND_NOW";
	public static final String PARAM_EXTRA_SERIAL_NO = "windroid.extra.SERIAL_NO";
	public static final String PARAM_EXTRA_SERVER = "windroid.extra.SERVER";
	public static final String PARAM_EXTRA_SHOWDAY = "windroid.extra.SHOW_DATE";
	public static final String PARAM_EXTRA_SHOW_TODAY = "windroid.extra.SHOW_TODAY";
	public static final String PARAM_EXTRA_SIGNATURE_HTML = "windroid.extra.SIGNATURE_HTML";
	public static final String PARAM_EXTRA_SIGNATURE_TEXT = "windroid.extra.SIGNATURE_TEXT";
	public static final String PARAM_EXTRA_SMARTWATCH_COUNT = "windroid.extra.SMARTWATCH_COUNT";
	public static final String PARAM_EXTRA_SMARTWATCH_MAILBODIES = "windroid.extra.SMARTWATCH_MAILBODIES";
	public static final String PARAM_EXTRA_SMARTWATCH_MAILFROMS = "windroid.extra.SMARTWATCH_MAILFROMS";
	public static final String PARAM_EXTRA_SMARTWATCH_MAILIDS = "windroid.extra.SMARTWATCH_MAILIDS";
	public static final String PARAM_EXTRA_SMARTWATCH_MAILTIMES = "windroid.extra.SMARTWATCH_MAILTIMES";
	public static final String PARAM_EXTRA_SMARTWATCH_MAILTITLES = "windroid.extra.SMARTWATCH_MAILTITLES";
	public static final String PARAM_EXTRA_SMARTWATCH_TICKER = "windroid.extra.SMARTWATCH_TICKER";
	public static final String PARAM_EXTRA_SMARTWATCH_TITLE = "windroid.extra.SMARTWATCH_TITLE";
	public static final String PARAM_EXTRA_SMIME_FLAGS = "windroid.extra.PARAM_EXTRA_SMIME_FLAGS";
	public static final String PARAM_EXTRA_SMSNO = "windroid.extra.SMSNO";
	public static final String PARAM_EXTRA_START_PATH = "windroid.extra.START_PATH";
	public static final String PARAM_EXTRA_START_SPEECH = "windroid.extra.START_SPEECH";
	public static final String PARAM_EXTRA_START_TIME = "windroid.extra.START_TIME";
	public static final String PARAM_EXTRA_SUBJECT = "windroid.extra.SUBJECT";
	public static final String PARAM_EXTRA_TIMED_LAUNCH = "windroid.extra.TIMED_LAUNCH";
	public static final String PARAM_EXTRA_TO_ADDRESS = "windroid.extra.TO_ADDRESS";
	public static final String PARAM_EXTRA_USERID = "windroid.extra.USERID";
	public static final String PARAM_EXTRA_VIEW_WIDTH = "windroid.extra.VIEW_WIDTH";
	public static final String PARAM_EXTRA_WIDGET_ID = "windroid.extra.WIDGET_ID";
	public static final String PARAM_EXTRA_WIDGET_MODE = "windroid.extra.WIDGET_MODE";
	/**
	 * The only key here under "windroid.intent." instead of "windroid.extra.".
	 */
	public static final String PARAM_INTENT_SET_TYPE = "windroid.intent.SET_TYPE";

    public static final int CNT_FMT_FMIL = 0;
    public static final int CNT_FMT_LFMI = 1;
    public static final int CNT_FMT_FILEAS = 2;
	public static final String VENDOR_T_MO = "TMODEMO5834";
	public static final String VENDOR_T_MO_SIGNATURE = "TouchDown Demo version for T-Mobile";
	public static final String DEF_ACTIVE_SYNC_PATH = "/Microsoft-ActiveSync";
	public static final String DEF_EWS_PATH = "/ews/exchange.asmx";
	
	
	/**
	 * The device and maker names are lower case, while PRODUCT_MODEL_NOOK_COL is upper case;
	 * android.os.Build fields keep whatever case the device reports, so a comparison needs
	 * matching case or equalsIgnoreCase.
	 */
	public static final String PRODUCT_DEVICE_KYOCERA="scp-8600";
	public static final String PRODUCT_MANUF_KYOCERA="kyocera";
	public static final String PRODUCT_DEVICE_KYOCERA2="pls8600";

	
	
	public static final String PRODUCT_DEVICE_SONY="x10a";
	public static final String PRODUCT_MANUF_SONY="sony";
	
	public static final String PRODUCT_MODEL_SONY = "x10a";
	public static final String PRODUCT_MODEL_NOOK = "nookcolor";
	public static final String PRODUCT_MODEL_NOOK_COL = "BNTV250";
	
	/**
	 * Counted in days, the warning point being half the period. In milliseconds 30 days is 30 *
	 * 86400 * 1000 = 2592000000, more than 2147483647, so that product overflows unless done in
	 * long.
	 */
	public final static int EVAL_PERIOD_DAYS = 30; 
	public final static int EVAL_PERIOD_DAYS_WARN = 15; 
		
	public static final String ND_DBG_TAG = "WND-DBG";
	public static final boolean PBE_ENABLED = true;
	
	public final static int SYNC_BATCH = 100;
	
	public static final String MDM_SERVICE_ACTION = "ACTION" ;
	/**
	 * Declared as Object though it holds a String literal, so it is not a constant variable and is
	 * not inlined; code that needs a String must cast it or call toString(), while equals against
	 * a String still compares the text.
	 */
	public static final Object MDM_SERVICE_ACTION_REGISTER = "REGISTER" ;
	
	public static final String MDM_SERVICE_CLASS = "windroid.MDM_SERVICE_CLASS" ;
	public static final String MDM_SERVICE_PACKAGE = "windroid.MDM_SERVICE_PACKAGE" ;
		
	/**
	 * Provider classes differ by a version suffix, 25, 121, 140 and 141; ASYNC_SERVER_CLASS is the
	 * 25 one, matching the 2.5 in ASYNC_SERVER_TYPE.
	 */
	public static final String ASYNC_SERVER_CLASS = "com.fennolix.activesync.ActiveSyncServiceProvider25";
	public static final String ASYNC_SERVER_CLASS140 = "com.fennolix.activesync.ActiveSyncServiceProvider140";

	public static final String ASYNC_SERVER_CLASS141 = "com.fennolix.activesync.ActiveSyncServiceProvider141";
	public static final String ASYNC_SERVER_CLASS121 = "com.fennolix.activesync.ActiveSyncServiceProvider121";

	public static final String ASYNC_SERVER_TYPE = "ActiveSync 2.5";

	public static final String THREELM_SERVER_CLASS = "com.fennolix.threelm.ThreeLMServiceProvider";
	public static final String THREELM_SERVER_TYPE = "Three";

	
	/**
	 * 1024 to 1030 sit between the ACT_REQ_ codes 1001 to 1023 and ACT_REQ_MANAGEHOME (1031) and
	 * ACT_REQ_GET_FOLDER_SRCH (1033), so notification action codes and request codes never share a
	 * number; 1032 is taken by neither.
	 */
	public static final int ACT_NOTIFICATION_EMAIL_DELETE = 1024;
	public static final int ACT_NOTIFICATION_EMAIL_READ = 1025;
	public static final int ACT_NOTIFICATION_EMAIL_CLEAR = 1026;
	public static final int ACT_NOTIFICATION_EMAIL_JUNK = 1027;
	public static final int ACT_NOTIFICATION_CALENDAR_DISMISS = 1028;
	public static final int ACT_NOTIFICATION_CALENDAR_SNOOZE = 1029;
	public static final int ACT_NOTIFICATION_TASK_COMPLETE = 1030;

	// Activity Start requests
	public static final int ACT_REQ_PICK_ATTACHMENTS = 1001;
	/**
	 * Request codes run 1001 to 1023 with each number used once, then 1031 and 1033;
	 * ACT_REQ_EASY_CONFIG (1010) and ACT_REQ_START_BCR (1009) are declared out of numeric order,
	 * so check values, not position, before picking a new code.
	 */
	public static final int ACT_REQ_PICK_SMIME_CERT =1002 ;
	public static final int ACT_REQ_SPEECH = 1003;
	public static final int ACT_REQ_SET_PIN = 1004;
	public static final int ACT_REQ_VALIDATE_PIN = 1005 ;
	public static final int ACT_REQ_VERIFY_PIN = 1006 ;
	public static final int ACT_REQ_SET_DEVICE_PIN = 1007 ;
	public static final int ACT_REQ_PICK_FILE = 1008 ;
	
	public static final int ACT_REQ_EASY_CONFIG = 1010 ;
	
	public static final int ACT_REQ_START_BCR = 1009;
	public static final int ACT_REQ_FREEBUSY = 1011;
	public static final int ACT_REQ_CHOOSEPHOTO = 1012;
	public static final int ACT_REQ_CAPTUREPHOTO = 1013;
	public static final int ACT_REQ_CROPPHOTO = 1014;
	
	public static final int ACT_REQ_PICK_CLIENT_CERT = 1015;
	public static final int ACT_REQ_EDIT_SIGNATURE = 1016;
	public static final int ACT_REQ_SECURITY_CONFIG = 1017;
	public static final int ACT_REQ_HTC_DOODLE = 1018;
	public static final int ACT_REQ_EDIT_REPLIES = 1019;
	
	
	public static final int ACT_REQ_ADD_IMAGE = 1020;
	public static final int ACT_REQ_GET_ENC_CERTS = 1021 ;
	public static final int ACT_REQ_GET_FOLDER_SRCH = 1033 ;
	
	
	public static final int ACT_REQ_ADD_IMAGE_GALLERY = 1023;
	public static final int ACT_REQ_ADD_CLOUD = 1022;
	
	public static final int ACT_REQ_MANAGEHOME = 1031;
	
	/**
	 * ACT_RES_PIN_RESET is 1, the same number as Activity.RESULT_FIRST_USER, and the other results
	 * start at 101; none is -1 or 0, so none collides with Activity.RESULT_OK or RESULT_CANCELED.
	 */
	public final static int ACT_RES_PIN_RESET = 1;
	public static final int ACT_RES_CONFIGURED = 101 ;
	public static final int ACT_RES_CANCELLED = 102 ;
	public static final int ACT_RES_NOT_FOUND = 103;
	public static final int ACT_RES_SEND_ANYWAY = 104;
	public static final int ACT_RES_KEYS_FOUND = 105;
	public static final int ACT_RES_PIN_TOKEN_GOT = 106;
	
	public static final int EVENT_AGE_CUTOFF = 30;
	public static final int MAX_RECURRENCE_EXPANSION= 100;
	
	public static final int DEFAULT_MAIL_NOTIFICATION_OPT = 2;
	public static final String DEFAULT_NOTIFICATION_PATH = "/system/media/audio/notifications";
	public static final int DEFAULT_EVENT_NOTIFICATION_OPT = 2;
	public static final int DEFAULT_AUTO_SNOOZE = 5;
	public static final int NOTIFICATION_DEFAULTS = 2;
	public static final String NOTIFICATION_EXCEED_TYPE_PUSH = "Push Notifications";
	public static final String NOTIFICATION_EXCEED_TYPE_TIMEOUT = "Timeouts";
	
	/**
	 * 16 * 1024 * 1024 = 16777216, the single bit 0x01000000.
	 */
	public final static int HARDWARE_ACCELERATION = 1024*1024*16;
	
	public final static String COLL_BLOB_ELEMENT_START = ":collblob>";
	/**
	 * 365 * 10 = 3650 is computed in int and widened to long; leap days are not counted, so it is
	 * a day or two short of ten calendar years, which span 3652 or 3653 days.
	 */
	public final static long CALENDAR_EXPANSION_DAYS = 365*10;
	public final static int AGENDA_RANGE = 30;
	public final static int CALENDAR_BATCH_SIZE = 1000;
	public final static int CONTACT_BATCH_SIZE = 10;
	/**
	 * 14 is the one gap in the DLG_ numbering, so together with the DLG_ constants it gives ids 1
	 * to 39 with each used once.
	 */
	public final static int GOTO_DATE_DIALOG_ID = 14;
	
	/**
	 * 1024*1024*20 is evaluated in int as 20971520 and only then widened to long; it fits, but a
	 * product above 2147483647 would overflow before widening unless an operand is a long literal
	 * such as 1024L.
	 */
	public static final long MAX_ATTACHMENT_SIZE = 1024*1024*20;	// 20 MB
	public static final long MAX_PREVIEW_IMAGE_SIZE = 1024*1024;
	public static final int IMGPREVIEW_HEIGHT = 100;
	public static final int IMGPREVIEW_WIDTH = 100;
	
	/**
	 * Written in decimal, 500000, unlike the 1024-based sizes beside it, so it comes to about
	 * 488.3 KB of 1024 bytes.
	 */
	public static final long MAX_ITEM_SIZE = 500000;
	/**
	 * A long: comparing it with an int length widens the int automatically, but assigning it to an
	 * int needs a cast.
	 */
	public static final long MIN_PINLENGTH = 4;
	public static final long SOUND_DELAY = 10000;
	
	/**
	 * 15 * 60000 = 900000 milliseconds, fifteen minutes.
	 */
	public static final long IDLE_TIMEOUT_MILLIS = 15*60000;
	public static final long SHORT_TOAST_DURATION = 3000;
	
	public static final long MIN_SPACE_REQUIRED = 1024*2;

	public static final float MAP_CALL_MIN_INTERVAL = 24.0F;

	/**
	 * Passing the charset by name, as to getBytes(String) or new String(bytes, String), makes the
	 * call declare the checked UnsupportedEncodingException, even though every Java platform must
	 * support UTF-8.
	 */
	public static final String ENCODING_UTF8 = "UTF-8";

	public static final String KEYSTORE_SERVICE = "com.fennolix.keystore.KeyStoreService" ; 
	public static final String KEYSTORE_CLIENT_SERVICE_NAME = "com.fennolix.keystore.KeyClientService" ;
	public static final String KEYSTORE_PROCESS_NAME = "touchDown.KeyStore" ;
	public static final String KEYSTORE_FILE_PATH = "/data/data/com.fennolix.honey.nitroid/trusted.keys" ;
	public static final String KEY_STORE_APP_PACKAGE = "com.fennolix.keymanager" ;
	public static final String LAUNCHER_PACKAGE = "com.fennolix.securelauncher";
	public static final String LAUNCHER_SERVICE = "com.fennolix.securelauncher.aidl.LauncherService";
	public static final String PARAM_EXTRA_ACTION_TYPE = "windroid.extra.ACTION_TYPE" ;
	public static final String PARAM_EXTRA_ACTION_STARTBCR = "windroid.extra.START_BCR" ;
	public static final String BCR_INTENT_ACTION = "com.intsig.bcr.NEW_CONTACT";
	public static final String BCR_PACKAGE_PREFIX = "com.intsig";
	public static final String CERTGATE_PACKAGE_PREFIX = "com.certgate.android.smartcardservice";
	
	public static final String THREAD_COMMAND_REFRESH_CONTACTS = "windroid.THREAD_REFRESH_CONTACTS";
	public static final String THREAD_COMMAND_REFRESH_CALENDAR = "windroid.THREAD_REFRESH_CALENDAR";
	public static final String THREAD_COMMAND_POLL = "windroid.THREAD_POLL";
	public static final String WAKE_UP_LISTENER = "windroid.WAKE_UP_LISTENER";
	
	/**
	 * Ids spaced 1000 apart from 1000 to 7000. NotificationManager treats a second notify with the
	 * same id and tag as the same notification, so reusing one of these ids replaces what is shown
	 * under it.
	 */
	public static final int NOTIFICATION_ID_EMAIL = 1000;	
	public static final int NOTIFICATION_ID_REFRESH = 2000;
	public static final int NOTIFICATION_ID_APPOINTMENT = 3000;
	public static final int NOTIFICATION_ID_TASK_BASE = 4000;	
	public static final int NOTIFICATION_ID_PASSWORD = 5000;	
	public static final int NOTIFICATION_ID_SENDFAIL = 6000;
	public static final int NOTIFICATION_ID_UPDATE = 7000;
	

	
	public static final int MAX_SEND_RETRY_COUNT = 6;
	public static final int PUSH_PRIORITY = 4;

	
	public static final String DIALOG_ORIGIN_IS_MOVE = "fromMoveFolderDialog";	
	public static final String DIALOG_OUTGOING_FOLDERID = "OutgoingSelectedFolderID";
	
	public static final String MIME_EMAIL = "message/rfc822";
	public static final String MIME_TEXT = "text/plain";
	public static final String MIME_HTML = "text/html" ;
	public static final String MAIL_TO_SCHEME = "mailto";

	/**
	 * FORMAT_TEXT is mixed case while FORMAT_HTML and FORMAT_SMIME are upper case; equals is
	 * case-sensitive, so compare against the constants rather than retyped text.
	 */
	public static final String FORMAT_HTML = "HTML";
	public static final String FORMAT_SMIME = "SMIME";
	public static final String FORMAT_TEXT = "Text";
	
	/**
	 * Milliseconds: 90 seconds to connect and 120 seconds between reads on the socket; the update
	 * check uses 20000 for both.
	 */
	public final static int HTTP_CONNECTION_TIMEOUT = 90*1000;	//90 seconds
	public final static int HTTP_SOCKET_TIMEOUT = 120*1000;
	public final static int BODY_ABSTRACT_LENGTH=100;
	
	public final static int UPDATE_CONNECTION_TIMEOUT = 20*1000;
	public final static int UDPATE_SOCKET_TIMEOUT = 20*1000;
	
	/**
	 * Match the HTTP status codes 200 OK and 201 Created.
	 */
	public final static int HTTP_OK = 200;
	public final static int HTTP_CREATED = 201;
	
	public final static int ERR_NO_MOREDATA = 405 ;
	public final static int ERR_GOT_DATA = 406;
	
	public static final String PARAM_EXTRA_EMAIL = "windroid.extra.EMAIL";
	
	/**
	 * CSS declarations separated by ';' with none at the end, so appending another needs a ';'
	 * first: DEFAULT_BODYSTYLE + ";margin:0" is valid, while appending "margin:0" alone runs it
	 * into the colour value.
	 */
	public final static String DEFAULT_BODYSTYLE = "font-family:Calibri, Arial, Helvetica, sans-serif;font-size:11pt;color:black" ;
	
	/**
	 * Plain ids, not the OPTION_ bits of similar names; 236, 237 and 253 fill gaps in the
	 * SUPPRESS_ numbering, so a new SUPPRESS_ id must avoid them too.
	 */
	public static final int REMINDERS_AT_NON_PEAK = 236;
	public static final int EMAILALERTS_AT_NON_PEAK = 253;
	
	public static final int INCLUDE_PHONE_CONTACTS = 237;
	
	/**
	 * SUPPRESS_ values are ids grouped by hundreds: 101 to 104, 150 to 152, 200 to 254, 300 to
	 * 303, 400, and 500 to 502; checked one by one, no two share a value, and within 200 to 254
	 * only 236, 237 and 253 are taken by other constants.
	 */
	public static final int SUPPRESS_DEVICE_TYPE = 202;
	public static final int SUPPRESS_HISTORY = 201;
	public static final int SUPPRESS_SIGNATURE = 203 ;	
	public static final int SUPPRESS_BODY_STYLE = 204 ;
	public final static int SUPPRESS_NOTIFY_SUCCESS = 205;
	public final static int SUPPRESS_NOTIFY_FAIL = 206;
	public final static int SUPPRESS_NOTIFY_EMAIL = 207;
	public final static int SUPPRESS_NOTIFY_APPT = 208;
	public final static int SUPPRESS_HTML = 209;
	public final static int SUPPRESS_NODELETE = 210;
	public static final int SUPPRESS_NOMARK = 211;
	public static final int SUPPRESS_UPDATE_CONTACT = 212;
	public static final int SUPPRESS_DEFER = 213;

	public static final int SUPPRESS_SMARTS = 214;
	public static final int SUPPRESS_ALWAYS_BCC = 215;
	public static final int SUPPRESS_MANUAL_SYNC = 216;
	public static final int SUPPRESS_NORMALIZE = 217;
	public static final int SUPPRESS_EXCLUDE_ATTS = 218;
	public static final int SUPPRESS_TEXT_SIZE = 219;
	
	public static final int SUPPRESS_DOWNLOAD_SIZE = 220;
	public static final int SUPPRESS_FOLDER_SEL = 221;
	public static final int SUPPRESS_EML_ALERTS = 222;
	public static final int SUPPRESS_APPT_ALERTS = 223;
	public static final int SUPPRESS_CLIENT_CERTS = 225;
	public static final int SUPPRESS_REMINDERS = 224;
	public static final int SUPPRESS_PEAK = 226;
	public static final int SUPPRESS_RULES = 227;	
	public static final int SUPPRESS_CATEGORIES = 228;
	public static final int SUPPRESS_POLICIES = 229;		
	public static final int SUPPRESS_BACKUP_SETTINGS = 230;	
	public static final int SUPPRESS_RESTORE_SETTINGS = 231;
	public static final int SUPPRESS_EXPORT_SETTINGS = 232;
	public static final int SUPPRESS_OOF = 233;
	
	public static final int SUPPRESS_EMAIL_AT_STARTUP = 234;	
	public static final int SUPPRESS_POLL_AT_NON_PEAK = 235;
	public static final int SUPPRESS_CONTACT_COPY_FORMAT = 238;
	public static final int SUPPRESS_FILTER_TASKS = 239;
	
	public final static int SUPPRESS_REMOTE_KILL = 240;
	public static final int SUPPRESS_NOTIFY_PASSWORD_FAIL = 241;
	public static final int SUPPRESS_DISABLE_TABLET_MODE = 242;	

	public static final int SUPPRESS_HONOR_BG_DATA = 243;
	public static final int SUPPRESS_ENABLE_SYNC_SMS = 244;
	public static final int SUPPRESS_SMIME = 245;

	public static final int SUPPRESS_CALENDAR_HISTORY = 246;
	
	public static final int SUPPRESS_BATTERY_SAVER = 247;

	public static final int SUPPRESS_DISABLE_TILT = 248;
	public static final int SUPPRESS_QUICK_REPLIES = 249;

	public static final int SUPPRESS_BACKGROUND_THEMES = 250;
	public static final int SUPPRESS_COMPACT_PIN = 251;
	public static final int SUPPRESS_FORMS = 252;

	public static final int SUPPRESS_REPLY_TO = 254;
	public static final int SUPPRESS_ISA = 151;

	
	public final static int SUPPRESS_ALIAS = 152;
	public final static int SUPPRESS_SERVER_INFO = 150;
		
	public final static int SUPPRESS_USERID = 103;
	public final static int SUPPRESS_LANGUAGE = 104;
	public final static int SUPPRESS_CONNECTION_MODE = 102;	
	public final static int SUPPRESS_QCONFIG = 101;

	public final static int SUPPRESS_PUSH_POLL = 200;
	
	public static final int SUPPRESS_BACKUP_DB = 300;
	public static final int SUPPRESS_RESTORE_DB = 301;
	public static final int SUPPRESS_WIPE_DATA = 302;
	public static final int SUPPRESS_WIPE_SDCARD = 303;
		
	public final static int SUPPRESS_PROFILES = 400;
	
	public final static int SUPPRESS_VIEW_LOG = 500;
	public final static int SUPPRESS_COPY_LOG = 501;
	public final static int SUPPRESS_SEND_LOG = 502;

	public static final int EML_DOWNLOAD_NONE = 10;

	// Search modes
	public static final int SEARCH_MODE_DEFAULT = 0;
	/**
	 * SEARCH_MODE_DEFAULT is 0, the value an int holds before it is set; the specific modes run 1
	 * to 5.
	 */
	public static final int SEARCH_MODE_EMAIL = 1;
	public static final int SEARCH_MODE_CALENDAR = 2;
	public static final int SEARCH_MODE_CONTACTS = 3;
	public static final int SEARCH_MODE_TASKS = 4;
	public static final int SEARCH_MODE_NOTES = 5;
	/**
	 * Same number as SEARCH_MODE_NOTES, so the two can be told apart only by where the value is
	 * used.
	 */
	public static final int SEARCH_HISTORY_CODE_ALL = 5;
	
	public static final String DB_CONFIG_PATH = "/data/data/com.fennolix.honey.nitroid/db.loc";
	public final static String CALL_LOGGING_PATH = "/data/data/com.fennolix.honey.nitroid/ocr.ap";
	public final static String SYNC_CALL_LOGGING_PATH = "/data/data/com.fennolix.honey.nitroid/sync.log";
	public final static String CRIT_LOGGING_PATH = "/data/data/com.fennolix.honey.nitroid/critical.ap";

	public final static String STAGING_PATH = "SECURE_";	
	public static final String STAGING_DIR = "STAGING";
	
	/**
	 * Both preference paths start with the same directory and differ only in the file name;
	 * getTDPreferencePath() returns one of them. The leading '/' means that placing one after a
	 * directory string already ending in '/', such as SD_DB_PATH_ROOT, gives a doubled separator.
	 */
	public static final String TDPREF_PATH="/touchdown/tdpreferences.xml";
	public static final String TDPREF_PATH_WRAPPED="/touchdown/tdpreferenceswrapped.xml";

	/**
	 * Single quotes are valid around XML declaration values, and the closing newline puts whatever
	 * follows on its own line.
	 */
	public static final String XML_HEADER = "<?xml version='1.0' encoding='utf-8' ?>\n";
	/**
	 * Same text as MOB_CLIENT_TOUCHDOWN and every MDM _AGENTNAME above, but each is its own
	 * constant, so changing one leaves the others unchanged.
	 */
	public final static String WINDROID_CLIENT = "TouchDown";
	public static final String MOB_CLIENT_NAME = "MobileClient";
	public static final String MOB_CLIENT_TOUCHDOWN = "TouchDown";
	public static final String OS_PREFIX = "Android";

	public static final String ND_ANDROID_ACCOUNT_PWD = "ACCOUNT_PASSWORD_PLACEHOLDER";
	public static final String ND_ANDROID_ACCOUNT_TYPE = "com.fennolix.account";
	
	/**
	 * DLG_GET_SMIME_PASSWORD is 1 and DLG_GET_PASSWORD 2, declared in reverse. The DLG_ ids run 1
	 * to 39 with 14 left to GOTO_DATE_DIALOG_ID, so no two dialog ids collide; Activity.showDialog
	 * ids belong to one activity, and unique values keep any two dialogs in one activity apart.
	 */
	public static final int DLG_GET_PASSWORD = 2 ;
	public static final int DLG_GET_SMIME_PASSWORD = 1;
	public static final int DLG_ADDRESSEES = 3;
	public static final int DLG_MOVE_MESSAGES = 4 ;
	public static final int DLG_MEETINGRESPONSE = 5;
	public static final int DLG_GET_SMIME_PIN = 6;
	public static final int DLG_GET_GAL = 7;
	public static final int DLG_QUEUE_MANAGER = 8;
	public static final int DLG_EMAIL_OPTIONS = 9;
	public static final int DLG_SPEAK_MESSAGE = 10;
	public static final int DLG_SCREENSWITCH = 11;
	public static final int DLG_GET_QUICKREPLY = 12;
	
	public static final int DLG_SET_SMIME_PIN_OPTIONS = 13;
	public static final int DLG_EMAIL_NOTIFICATIONS = 15;
	public static final int DLG_EVENT_NOTIFICATIONS = 16;
	
	public static final int DLG_EVENT_REMINDERS = 17;
	public static final int DLG_ACTIVESYNC = 18;
	public static final int DLG_EASY_CONFIG = 19;
	public static final int DLG_REMINDER_COLOR = 20;
	public static final int DLG_PFX_KEY = 21;
	public static final int DLG_CHOOSE_FOLDERS = 22;
	public static final int DLG_REMOTE_KILL = 23;
	public static final int DLG_EXPORT_KEY = 24;
	public static final int DLG_CHOOSE_FOLDER = 25;	
	public static final int DLG_RULE_NOTIFICATIONS = 26;
	public static final int DLG_RULE_COLOR = 27;
	/**
	 * Protected, unlike its neighbours, so only this package and subclasses of Constants can name
	 * it.
	 */
	protected static final int DLG_SWITCH_PROFILES = 28;
	public static final int DLG_CONFIRM_DELETE = 29;
	public static final int DLG_CLEANUP_CONFIRM = 30;
	public static final int DLG_FORCE_REFRESH = 31 ;
	public static final int DLG_ASK_RECOVERY = 32 ;
	public static final int DLG_ENABLE_DISABLE_PUSH = 33 ;
	public final static int DLG_MOVE_ITEM_TO_FOLDER = 34 ;
	public final static int DLG_DELETE_TASK_AFTER_CONFIRM  = 35 ;
	public final static int DLG_DELETE_EMAIL_AFTER_CONFIRM = 36;
	public final static int DLG_EVENT_EDIT_SERIES = 37;
	public static final int DLG_FULLREFRESH_CAL = 38;
	public static final int DLG_CALL_LOG = 39 ;
	
	/**
	 * Fourteen single bits from 1 to 8192, none shared, so a message's flags combine freely: a
	 * signed and encrypted draft is 8 | 128 | 256 = 392.
	 */
	public static final int MSG_FLAG_NO_SIGNATURE = 1;
	public static final int MSG_FLAG_NO_RESPONSE = 2;
	public static final int MSG_FLAG_SPLIT_BLOB = 4;
	public static final int MSG_FLAG_ISDRAFT = 8;
	public static final int MSG_FLAG_DELIVERY_CONFIRMATION = 16;
	public static final int MSG_FLAG_READ_RECEIPT = 32;
	public static final int MSG_FLAG_SMS = 64;
	public static final int MSG_FLAG_SMIME_SIGNED = 128;
	public static final int MSG_FLAG_SMIME_ENCRYPTED = 256;
	public static final int MSG_FLAG_SMIME_UPDATED = 512;
	public static final int MSG_FLAG_BODY_IS_HTML = 1024;
	public static final int MSG_FLAG_SEARCH_RESPONSE = 2048;
	public static final int MSG_FLAG_SMIME = 4096;
	public static final int MSG_FLAG_EW_DC = 8192;

	public static final int SMIME_OPT_DEFAULT = 1;  // Revoke is 1 too
	/**
	 * Defined from SMIME_OPT_DEFAULT, so a test for REVOKE and a test for DEFAULT are the same
	 * test on bit 1; the other options take bits 2 to 32, each once.
	 */
	public static final int SMIME_OPT_REVOKE = SMIME_OPT_DEFAULT;
	public static final int SMIME_OPT_SIGN_ALWAYS = 2;
	public static final int SMIME_OPT_ENCRYPT_ALWAYS = 4;
	public static final int SMIME_OPT_USE_HARDWARE_CERTS = 8;
	public final static int SMIME_OPT_SMIME_FULL_MIME = 16;
	public final static int SMIME_OPT_SMIME_FORCE_PIN = 32;

	public static final String E2007_ENCRYPTED_MSG = "<html><body><font color=\"red\">The content of this encrypted message cannot be displayed because this version of Microsoft Exchange does not support encrypted S/MIME messages on mobile devices. To view this message, you must open it on a computer using Microsoft Office Outlook.</font></body></html>";
	
	/**
	 * When escaping, replace '&' with ESCAPE_AMP first; doing it after the others turns a fresh
	 * "&lt;" into "&amp;lt;". When unescaping, handle ESCAPE_AMP last for the same reason.
	 */
	public final static String ESCAPE_LT = "&lt;" ;
	public final static String ESCAPE_GT = "&gt;" ;
	public final static String ESCAPE_QUOT = "&quot;" ;
	public final static String ESCAPE_AMP = "&amp;" ;
	/**
	 * ESCAPE_NBSP, ESCAPE_REG and ESCAPE_TRADE are HTML named entities; XML predefines only lt,
	 * gt, amp, quot and apos, so an XML parser without a DTD that declares them rejects these
	 * three.
	 */
	public final static String ESCAPE_NBSP = "&nbsp;" ;
	public final static String ESCAPE_REG = "&reg;" ;
	public final static String ESCAPE_TRADE = "&trade;" ;
	
	public static final String WINDROID_DB_NAME = "windroid.db";
	/**
	 * If this number is handed to SQLiteOpenHelper, raising it is what triggers onUpgrade on
	 * devices holding an older database, and lowering it triggers onDowngrade.
	 */
	public static final int WINDROID_DB_VERSION = 1; 
	public static final String BLOB_DB_NAME = "blobs.db";
	/**
	 * Android's CursorAdapter requires its cursor to have a column named _id.
	 */
	public static final String ID_FIELD = "_id";
	public static final String NULL_TEMPLATE_ID = "00000000-0000-0000-0000-000000000000";
	public static final String DEFAULT_ISA_FLAGS = "destination=Z2F&flags=0" ;
	/**
	 * The two %s slots take the domain first and the server second; String.format inserts them as
	 * given, without URL encoding, so values with spaces or '&' need encoding before they are
	 * passed.
	 */
	public static final String COCKPIT_URL = "https://cockpit.vendor.example/tdpreferences.aspx?DOMAIN=%s&SERVER=%s&PLATFORM=ANDROID";
	public static final String REGISTRATION_HOST = "licensing.vendor.example";
	
	
	public static final String REGISTRATION_PATH = "/registration/doregister.aspx";
	public static final String REGISTRATION_MODE_MANUAL = "MANUAL";
	public static final String REGISTRATION_MODE_MDM = "MDM";
	public static final String REGISTRATION_MODE_TDPREFS = "TDPREFS";
	
	public static final String REGISTRATION_MODE_LINK = "LINK";
	/**
	 * Ends in a space, so it does not equal trimmed text, while TCHDWN_GROUP_NAME begins with the
	 * same word without that space.
	 */
	public final static String TCHDWN_GROUP_NAME_ND = "TouchDown ";
	public final static String TCHDWN_GROUP_NAME = "TouchDown-Exchange"; 
	public final static String TCHDWN_GROUP_NOTES = "Automatically created by TouchDown: Please do not remove";	

	
	public static final String URI_REGISTER = "https://outlook.sync-vendor.example/outlooksync/account/register.aspx";
	public static final String URI_LOGIN = "https://outlook.sync-vendor.example/outlooksync/account/login.aspx" ;
	public static final String URI_SEND = "https://outlook.sync-vendor.example/outlooksync/account/send.aspx" ;
	public static final String URI_RECEIVE = "https://outlook.sync-vendor.example/outlooksync/account/receive.aspx" ;
	public static final String MSRPC_USER_AGENT = "MSRPC";
	public static final String IE7_USER_AGENT = "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 6.0; SU 3.1; SLCC1; .NET CLR 2.0.50727; Media Center PC 5.0; InfoPath.2; )";
	public static final String SELF_MDM = "TDPREFERENCES" ;
	public static final String DIVORCE_MODE_MANUAL = "MANUALWIPE"; 
	public static final String KILL_CODE_PREFIX = "TDKILL:";
	
	/**
	 * Notification choice bits 1, 4, 8, 16, 32, 64 and 128, with 2 not taken. NOTIFICATION_NONE is
	 * itself the bit 1, not 0, so a settings word of 0 is not the same as one holding
	 * NOTIFICATION_NONE.
	 */
	public final static int	NOTIFICATION_NONE = 1;
	public final static int	NOTIFICATION_VIBRATE = 4;
	public final static int	NOTIFICATION_SOUND = 8;
	public final static int	NOTIFICATION_SOUND_CUSTOM = 16;
	public final static int	NOTIFICATION_LIGHTS = 32;	
	public final static int	NOTIFICATION_INSIST = 64;
	public final static int NOTIFICATION_SPEAK = 128;
	
	
	/**
	 * Not final, unlike the build switches at the top, so it can be set at run time and reads of
	 * it are not inlined into other classes; code that reads it sees the value current at that
	 * moment.
	 */
	public static boolean MONKEY_BUILD = false;
	
	/**
	 * A separate limit from BODY_ABSTRACT_LENGTH (100); the two are not tied, so changing one
	 * leaves the other unchanged.
	 */
	public static final int MAX_BODY_ABSTRACT_LEN = 200;

	public static final String OVERSIZE_BODY_TITLE = "Message Skipped, Too big.";
	public static final String OVERSIZE_BODY_MESSAGE = "This message was not stored by TouchDown because the size of the message exceeded the maximum allowed limit.\nAttempting to save this messace could have resulted in TouchDown running out of memory." ;
	public static final String LICENSE_FILE_NAME = "temp.bin";
	
	public static final String LICENSE_FILE_LOCATION = "/data/data/com.fennolix.touchdownpro";
	public static final String LICENSE_FILE_LOCATION2 = "/data/data/com.fennolix.touchdownpro/files";
	protected static final String LICENSE_LINK = "http://www.vendor.example/licenses.aspx" ; 
	
	public static final String TDPRO_PACKAGE = "com.fennolix.touchdownpro";
	public static final String TDPRO_PACKAGE_VERSION = "7000001";
	
	public static final String VCS_METHOD_REQUEST = "REQUEST" ;	
	public static final String VCS_METHOD_CANCEL = "CANCEL" ;
	public static final String VCS_METHOD_REPLY = "REPLY" ;

	public static final String VCS_METHOD_COUNTER = "COUNTER" ;
	public static final String VCS_METHOD_PUBLISH = "PUBLISH" ;
	
	public static final String MESSAGE_SEPARATOR = "-----Original Message-----" ;
	/**
	 * Refers to MESSAGE_SEPARATOR, so the two always hold the same text.
	 */
	public static final String MESSAGE_SEPARATOR_START = MESSAGE_SEPARATOR;
	public static final String MESSAGE_SEPARATOR_END = "";

	/**
	 * Uri.parse runs at class initialization; as an object the result is not inlined into other
	 * classes, and an android.net.Uri cannot be changed after creation.
	 */
	public static final Uri SMS_CONTENT_URI = Uri.parse("content://sms");


	/**
	 * Calls MainApp.Instance.is24HourFormat() on every call rather than keeping a result, so a
	 * change of that setting shows up at the next call; the time part reads "13:05" under the
	 * 24-hour setting and "1:05PM" otherwise.
	 */
	public static final String getDFMT_DATETIME_LONG()
	{
		return MainApp.Instance.is24HourFormat() ? DFMT_DATETIME_LONG_24 : DFMT_DATETIME_LONG_12;
	}

	/**
	 * The _12 pattern puts no space before the marker, so 21:30 shows as "9:30PM", and both
	 * variants spell out the full weekday name.
	 */
	public static final String getDFMT_DATETIME_FULL()
	{
		return MainApp.Instance.is24HourFormat() ? DFMT_DATETIME_FULL_24 : DFMT_DATETIME_FULL_12;
	}

	/**
	 * 13:05 formats as "13:05" or "1:05 PM"; 00:05 formats as "24:05" under the 'k' pattern and
	 * "12:05 AM" under the 'h' pattern.
	 */
	public static final String getDFMT_TIME()
	{
		return MainApp.Instance.is24HourFormat() ? DFMT_TIME_24 : DFMT_TIME_12;
	}

	/**
	 * A comma follows the month in both variants, and the _12 form has no space before the marker,
	 * giving "1:05PM".
	 */
	public static final String getDFMT_DATETIME_NOYEAR()
	{
		return MainApp.Instance.is24HourFormat() ? DFMT_DATETIME_NOYEAR_24 : DFMT_DATETIME_NOYEAR_12;
	}

	/**
	 * No 12/24-hour variant is needed because the pattern has no time fields, so MainApp is not
	 * consulted.
	 */
	public static final String getDFMT_DATE_NOYEAR()
	{
		return DFMT_DATE_NOYEAR;
	}

	public static final String getDFMT_LONGDATE_NOYEAR()
	{
		return DFMT_LONGDATE_NOYEAR;
	}

	/**
	 * Selects between the _WITH_YEAR_24 and _12 patterns, month first; the _12 form keeps a space
	 * before the marker, giving "1:05 PM".
	 */
	public static final String getDFMT_DATETIME_YEAR()
	{
		return MainApp.Instance.is24HourFormat() ? DFMT_DATE_TIME_WITH_YEAR_24 : DFMT_DATE_TIME_WITH_YEAR_12;
	}

	/**
	 * Adds the short weekday name before the month; like getDFMT_DATETIME_YEAR(), the _12 form
	 * keeps the space before the marker.
	 */
	public static final String getDFMT_FULL_DATETIME_YEAR()
	{
		return MainApp.Instance.is24HourFormat() ? DFMT_FULL_DATE_WITH_DAY_YEAR_24 : DFMT_FULL_DATE_WITH_DAY_YEAR_12;
	}

	/**
	 * Reads a JVM system property rather than any Android setting, so the result depends only on
	 * what the running process has set under that key.
	 */
	public static final boolean isMobileIronWrapped()
	{
		boolean wrapped = false;
		// System.getProperty can throw SecurityException when a security manager forbids the read;
		// the catch turns any Exception into not wrapped.
		try
		{
			// Boolean.parseBoolean is true only for "true" in any letter case, so "TRUE" counts
			// while "yes" or "1" do not; an absent property takes the "false" default and yields
			// false.
			wrapped = Boolean.parseBoolean(System.getProperty("com.mobileiron.wrapped", "false"));
		}
		catch (Exception e)
		{
			// treat as not wrapped
		}
		return wrapped;
	}

	/**
	 * Probes by asking MainApp's class loader for a class by name: success gives true, and a
	 * ClassNotFoundException or any other Exception gives false. It writes one log line on every
	 * call either way; Errors are not Exceptions and are not caught here.
	 */
	public static final boolean isAirwatchWrapped()
	{
		boolean wrapped;
		try
		{
			// The AirWatch SDK is only present in wrapped builds
			MainApp.class.getClassLoader().loadClass("com.airwatch.sdk.SDKManager");
			CallLogger.Log("Airwatch Wrapped");
			wrapped = true;
		}
		catch (Exception e)
		{
			CallLogger.Log("Non Airwatch-Wrapped");
			wrapped = false;
		}
		return wrapped;
	}

	public static final String getTDPreferencePath()
	{
		CallLogger.Log("Getting TDPREF path");
		String path;
		// && stops at its first false operand: when isMobileIronWrapped() returns true, its
		// negation is false, isAirwatchWrapped() is not called and its log line is absent. Only
		// when the first probe says not wrapped does the class-load probe run, and either probe
		// saying wrapped picks TDPREF_PATH_WRAPPED.
		if (!isMobileIronWrapped() && !isAirwatchWrapped())
		{
			CallLogger.Log("Wrapping check found nothing, returning ORIGINAL path");
			path = TDPREF_PATH;
		}
		else
		{
			CallLogger.Log("Wrapping check found it was wrapped, returning WRAPPED path");
			path = TDPREF_PATH_WRAPPED;
		}
		return path;
	}
}
