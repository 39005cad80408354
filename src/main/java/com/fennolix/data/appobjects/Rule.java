/*
 * Keeps a process-wide cached list of mail rules and applies them to incoming messages; each rule
 * has conditions and actions loaded from the database in Sequence order. getAllRules fills the
 * static cache on first use or on a forced refresh. saveRule, deleteRule and moveRule change that
 * cached list, then rewrite all rules, conditions and actions from scratch and reload the cache.
 * For each message, the notification and coloring paths pick the first active rule in sequence
 * order whose conditions match. They copy values from its first suitable action into the caller's
 * wrappers or onto the message.
 */
package com.fennolix.data.appobjects;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fennolix.data.dataobjects.ND_RuleData;
import com.fennolix.honey.nitroid.R;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.Addressee;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.IntWrapper;
import com.fennolix.servicemanager.StringWrapper;

import java.util.ArrayList;
import java.util.Calendar;

public class Rule extends ND_RuleData {
	private static final long serialVersionUID = 1L;
	public static String mVersionString = null;

	/**
	 * Conditions and actions of this rule in Sequence order; loadInfo replaces them and saveInfo
	 * writes them back with renumbered sequences.
	 */
	public ArrayList<RuleCondition> mConditions = new ArrayList<RuleCondition>();
	public ArrayList<RuleAction> mActions = new ArrayList<RuleAction>();

	public Rule() {
		IsActive = true;
	}

	@Override
	public DBBase newInstance() {
		return new Rule();
	}

	/**
	 * Drops the cache so the next getAllRules call reloads from the database.
	 */
	public static void clearAllRules() {
		mAllRules = null;
	}

	@Override
	public boolean afterLoad() {
		boolean b = super.afterLoad();

		return b;
	}

	/**
	 * Shared cache of all rules in Sequence order, null until first load or after clearAllRules;
	 * the static methods below change it in place and then persist it.
	 */
	protected static ArrayList<Rule> mAllRules = null;

	public static ArrayList<Rule> getAllRules(boolean bForceRefresh, SQLiteDatabase db) {
		if (mAllRules == null || bForceRefresh) {
			refreshRules(db);
		}
		return mAllRules;
	}

	/**
	 * Rebuilds the cache from rows sorted by the Sequence column and renumbers Sequence as 0..n-1
	 * in that order, then loads each rule's conditions and actions; a null query result leaves an
	 * empty list.
	 */
	private static void refreshRules(SQLiteDatabase db) {
		mAllRules = new ArrayList<Rule>();
		Rule rl = new Rule();
		ArrayList<DBBase> rls = rl.loadWhere(db, false, null, null, null, null, null, "Sequence", null, null);
		for (int i = 0; rls != null && i < rls.size(); i++) {
			mAllRules.add((Rule) rls.get(i));
			Rule rule = (Rule) rls.get(i);
			rule.Sequence = i;
			rule.loadInfo(db);
		}
	}

	/**
	 * Fresh lists are created first so entries from an earlier load never remain, then children
	 * whose RuleID matches this rule are fetched, each ordered by Sequence.
	 */
	private void loadInfo(SQLiteDatabase db) {
		mConditions = new ArrayList<RuleCondition>();
		mActions = new ArrayList<RuleAction>();
		RuleCondition rc = new RuleCondition();
		ArrayList<DBBase> rls = rc.loadWhere(db, false, null, "RuleID=" + RuleID, null, null, null, "Sequence", null,
				null);
		for (int i = 0; rls != null && i < rls.size(); i++) {
			mConditions.add((RuleCondition) rls.get(i));
		}
		RuleAction ra = new RuleAction();
		rls = ra.loadWhere(db, false, null, "RuleID=" + RuleID, null, null, null, "Sequence", null, null);
		for (int i = 0; rls != null && i < rls.size(); i++) {
			mActions.add((RuleAction) rls.get(i));
		}
	}

	public int getRuleIconResource() {
		return -1;
	}

	/**
	 * Falls back to the generated StringRep when no description is set.
	 */
	public String getDescription() {
		return (StoopidHelpers.isNullOrEmpty(RuleDescription) ? StringRep : RuleDescription);
	}

	/**
	 * Linear search of the cached list, loading it if needed; returns null when no rule has the
	 * id.
	 */
	public static Rule getRule(SQLiteDatabase db, int ruleId ) {
		ArrayList<Rule> rls = Rule.getAllRules(false, db);
		if (rls != null) {
			for (int i = 0; i < rls.size(); i++) {
				if (rls.get(i).RuleID == ruleId) {
					return rls.get(i);
				}
			}
			return null;
		}
		return null;
		
	}
	public static boolean saveRule(SQLiteDatabase db, Rule mRule) {
		// An existing id replaces every cached entry with that id; an unknown id is treated as a
		// new rule and given an id from the current time in milliseconds cast to int.
		Rule org = Rule.getRule( db, mRule.RuleID );
		if (org != null) {
			for (int i = 0; i < mAllRules.size(); i++) {
				if (mAllRules.get(i).RuleID == mRule.RuleID)
					mAllRules.set(i, mRule);
			}
		} else {
			mRule.RuleID = (int) Calendar.getInstance().getTimeInMillis();
			mAllRules.add(mRule);
		}

		// Persisting the whole list keeps database order and cache in step; the method always
		// returns true.
		saveAllRules(db);
		return true;
	}

	private static void saveAllRules(SQLiteDatabase db) {
		saveAllRules(db, mAllRules);

	}

	/**
	 * Rewrites storage from the given list: all actions, conditions and rules are deleted first,
	 * then each rule is reinserted with Sequence equal to its list index, and the cache is rebuilt
	 * from the database at the end.
	 */
	public static void saveAllRules(SQLiteDatabase db, ArrayList<Rule> rules) {
		// first delete all rules !
		(new RuleAction()).deleteWhere(db, "1=1", null);
		(new RuleCondition()).deleteWhere(db, "1=1", null);
		(new Rule()).deleteWhere(db, "1=1", null);
		for (int i = 0; i < rules.size(); i++) {
			Rule rl = rules.get(i);
			// Cleared because the rule's previous row was deleted above.
			rl._id = -1;
			// update the string representation !
			String oldRep = rl.StringRep;
			rl.updateStringRep(db);
			rl.Sequence = i;
			// Must follow updateStringRep, since an empty or generated description is copied from the
			// freshly built StringRep.
			if (StoopidHelpers.isNullOrEmpty(rl.RuleDescription) || rl.RuleDescription.equals(oldRep))
				rl.RuleDescription = rl.StringRep;
			rl.save(db, null);
			rl.saveInfo(db);
		}
		refreshRules(db);
	}

	/**
	 * Builds text such as "<when> c1 <and> c2, a1" from localized words and each child's
	 * StringRep, which is refreshed here first; with no conditions the text starts "<when> , "
	 * before the actions.
	 */
	private void updateStringRep(SQLiteDatabase db) {
		String rep = MainApp.Instance.getString(R.string.when) + " ";
		for (int i = 0; i < mConditions.size(); i++) {
			RuleCondition rc = mConditions.get(i);
			if (i > 0)
				rep += " " + MainApp.Instance.getString(R.string.and) + " ";
			rc.updateStringRep(db);
			rep += rc.StringRep;
		}
		rep += ", ";
		for (int i = 0; i < mActions.size(); i++) {
			RuleAction ra = mActions.get(i);
			if (i > 0)
				rep += " " + MainApp.Instance.getString(R.string.and) + " ";
			ra.updateStringRep(db);
			rep += ra.StringRep;
		}
		StringRep = rep;
	}

	/**
	 * Child rows are reinserted under this rule's id with Sequence equal to list position, so
	 * their order survives the delete-and-rewrite in saveAllRules.
	 */
	private void saveInfo(SQLiteDatabase db) {
		for (int i = 0; i < mConditions.size(); i++) {
			RuleCondition rc = mConditions.get(i);
			rc.Sequence = i;
			rc._id = -1;
			rc.RuleID = RuleID;
			rc.save(db, null);
		}

		for (int i = 0; i < mActions.size(); i++) {
			RuleAction ra = mActions.get(i);
			ra._id = -1;
			ra.Sequence = i;
			ra.RuleID = RuleID;
			ra.save(db, null);
		}
	}

	/**
	 * Only the first entry with the matching id is removed; the list is persisted even when
	 * nothing matched.
	 */
	public static void deleteRule(SQLiteDatabase db, Rule rl) {
		ArrayList<Rule> rls = getAllRules(false, db);
		if (rls != null) {
			for (int i = 0; i < rls.size(); i++) {
				if (rls.get(i).RuleID == rl.RuleID) {
					rls.remove(i);
					break;
				}
			}
			saveAllRules(db);
		}

	}

	/**
	 * Swaps the rule with its neighbour, e.g. [A,B,C] moving B up: removing index 1 gives [A,C],
	 * inserting at 0 gives [B,A,C]. A move past either end keeps the order but still saves the
	 * list.
	 */
	public static void moveRule(SQLiteDatabase db, Rule rl, boolean bUp) {
		ArrayList<Rule> rls = getAllRules(false, db);
		if (rls != null) {
			for (int i = 0; i < rls.size(); i++) {
				Rule localrl = rls.get(i);
				if (localrl.RuleID == rl.RuleID) {
					if (bUp) {
						if (i > 0) {
							rls.remove(i);
							rls.add(i - 1, rl);
						}
					} else {
						if (i < rls.size() - 1) {
							rls.remove(i);
							rls.add(i + 1, rl);
						}
					}
					break;
				}
			}
			saveAllRules(db);
		}
	}

	/**
	 * Looks at no more than the first 20 fresh mails; for each, the first active rule that fires
	 * writes its settings into the wrappers, so a later mail's match overwrites an earlier one's.
	 */
	public static void ApplyNotificationRules(Context ctx, IntWrapper iwNotificationOptions,
			IntWrapper iwNotificationOptionsLights, StringWrapper swNotificationURL, StringWrapper swSpeech,
			StringWrapper swVibration) {
		SQLiteDatabase db = BaseServiceProvider.getDatabase(ctx, false);
		ArrayList<Rule> rules = getAllRules(false, db);
		if (rules == null || rules.size() == 0)
			return;
		ArrayList<NotificationMails> mails = NotificationMails.getFreshMails(db);
		for (int i = 0; i < Math.min(mails.size(), 20); i++) {

			NotificationMails nm = mails.get(i);
			MailMessage msg = MailMessage.getMessageForMessageID(db, nm.MessageID);
			for (int r = 0; msg != null && r < rules.size(); r++) {
				Rule rl = rules.get(r);
				if (rl.IsActive && rl.isFired(msg)) {
					rl.extractNotification(iwNotificationOptions, iwNotificationOptionsLights, swNotificationURL,
							swSpeech, swVibration, msg);
					// Stopping at the first match makes rule order the priority.
					break;
				}
			}
		}
	}

	/**
	 * Uses only the first NOTIFY or BOTH action: integer params 1 and 2 give options and lights,
	 * and string param 1 supplies both the URL or speech text and the vibration pattern.
	 */
	private void extractNotification(IntWrapper iwNotificationOptions, IntWrapper iwNotificationOptionsLights,
			StringWrapper swNotificationURL, StringWrapper swSpeech, StringWrapper swVibration, MailMessage msg) {
		// find any notification rule Actions !
		for (int i = 0; i < mActions.size(); i++) {
			RuleAction ra = mActions.get(i);
			if ((ra.ActionType.equals(RuleAction.ACTION_NOTIFY)) || (ra.ActionType.equals(RuleAction.ACTION_BOTH))) {
				iwNotificationOptions.Value = ra.ActionParamInt1;
				iwNotificationOptionsLights.Value = ra.ActionParamInt2;
				swNotificationURL.Value = StoopidHelpers.getSpeechOrURL(ra.ActionParamString1);
				swVibration.Value = StoopidHelpers.getVibPattern(ra.ActionParamString1);
				// 0x80 is the speak flag
				if ((iwNotificationOptions.Value & 0x80) == 128) {
					// Speech is set only when the 0x80 bit is on; a missing value or one starting
					// with "/" gets the fixed sentence, otherwise the value is a template whose
					// %from% and %subject% are replaced by the sender name and subject.
					if (swNotificationURL.Value == null || swNotificationURL.Value.startsWith("/")) {
						swSpeech.Value = String.format("Message from, %s.\r\n%s",
								Addressee.tryExtractName(msg.StrFrom), msg.Subject);
					} else {
						String speechNotification = swNotificationURL.Value;
						speechNotification = speechNotification.replace("%from%",
								Addressee.tryExtractName(msg.StrFrom));
						speechNotification = speechNotification.replace("%subject%", msg.Subject);
						swSpeech.Value = speechNotification;
					}
				}
				break;
			}
		}
	}

	/**
	 * Same first-match selection as notifications, for one message; a null message changes
	 * nothing.
	 */
	public static void ApplyNotificationColorRules(Context ctx, MailMessage msg) {
		SQLiteDatabase db = BaseServiceProvider.getDatabase(ctx, false);
		ArrayList<Rule> rules = getAllRules(false, db);
		if (rules == null || rules.size() == 0)
			return;
		for (int r = 0; msg != null && r < rules.size(); r++) {
			Rule rl = rules.get(r);
			if (rl.IsActive && rl.isFired(msg)) {
				rl.applyColoringRules(msg);
				break;
			}
		}
	}

	/**
	 * Copies integer param 3 of the first SETCOLOR or BOTH action into the message color; with no
	 * such action the color is left as it was.
	 */
	public void applyColoringRules(MailMessage msg) {
		for (int i = 0; i < mActions.size(); i++) {
			RuleAction ra = mActions.get(i);
			if ((ra.ActionType.equals(RuleAction.ACTION_SETCOLOR))
					|| (ra.ActionType.equals(RuleAction.ACTION_BOTH))) {
				msg.EmailColor = ra.ActionParamInt3;
				break;
			}
		}
	}

	/**
	 * A rule fires as soon as any one condition matches; a rule with no conditions never fires.
	 */
	private boolean isFired(MailMessage msg) {
		boolean fired = false;
		CallLogger.Log("Checking message for rules :" + msg.Subject);
		for (int i = 0; i < mConditions.size(); i++) {
			RuleCondition rc = mConditions.get(i);
			if (rc.isFired(msg)) {
				fired = true;
				CallLogger.Log("Fired rule :" + RuleName);
				break;
			}
		}
		return fired;
	}

	/**
	 * Appends rule fields, then Conditions and Actions wrappers only when those lists are
	 * non-empty; text fields go through AccountParameters.escape while RuleID is written as a
	 * number.
	 */
	public void serializeToXMLElement(StringBuilder sb) {
		sb.append("<Rule>");
		sb.append("<RuleName>");
		sb.append(AccountParameters.escape(RuleName));
		sb.append("</RuleName>");
		sb.append("<RuleDescription>");
		sb.append(AccountParameters.escape(RuleDescription));
		sb.append("</RuleDescription>");
		sb.append("<RuleID>");
		sb.append(RuleID);
		sb.append("</RuleID>");
		sb.append("<StringRep>");
		sb.append(AccountParameters.escape(StringRep));
		sb.append("</StringRep>");
		if (mConditions != null && mConditions.size() > 0) {
			sb.append("<Conditions>");
			for (RuleCondition cond : mConditions) {
				cond.serializeToXMLElement(sb);
			}
			sb.append("</Conditions>");

		}

		if (mActions != null && mActions.size() > 0) {
			sb.append("<Actions>");
			for (RuleAction act : mActions) {
				act.serializeToXMLElement(sb);
			}
			sb.append("</Actions>");
		}

		sb.append("</Rule>");
	}

	/**
	 * Returns 2 when the actions include both notifying and setting color (separately or via
	 * BOTH), 1 for color only, and 0 for notify only, no actions or a null list.
	 */
	public int getActionOffset() {
		int ret = 0;
		boolean bNotify = false;
		boolean bSetColor = false;
		if( mActions != null ){
			for( RuleAction act:mActions ) {
				if( act.ActionType.equals(RuleAction.ACTION_NOTIFY))
					bNotify = true;
				if( act.ActionType.equals(RuleAction.ACTION_SETCOLOR))
					bSetColor = true;
				if( act.ActionType.equals(RuleAction.ACTION_BOTH)){
					bSetColor = true;
					bNotify = true;
				}
			}
			if( bNotify & bSetColor ){
				ret = 2; // Notification and Color
			}
			else{
				if( bSetColor ){
					ret = 1; // color
				}
			}
			
		}
		return ret;
	}
}
