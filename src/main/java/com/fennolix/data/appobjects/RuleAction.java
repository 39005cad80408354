/*
 * Represents one action of a rule, whose ActionType string selects notifying, setting a color or
 * both; it produces its localized summary text and an XML element.
 */
package com.fennolix.data.appobjects;

import android.database.sqlite.SQLiteDatabase;

import com.fennolix.data.dataobjects.ND_RuleActionData;
import com.fennolix.honey.nitroid.R;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.MainApp;

public class RuleAction extends ND_RuleActionData {
	private static final long serialVersionUID = 1L;
	/**
	 * Stored ActionType values; Rule matches them with equals, so persisted text must equal these
	 * exactly.
	 */
	public static final String ACTION_NOTIFY = "NOTIFY";
	public static final String ACTION_SETCOLOR = "SETCOLOR";
	public static final String ACTION_BOTH = "BOTH";
	public static String mVersionString = null;

	@Override
	public DBBase newInstance() {
		return new RuleAction();
	}

	/**
	 * New actions default to NOTIFY.
	 */
	public RuleAction() {
		ActionType = RuleAction.ACTION_NOTIFY;
	}

	/**
	 * Any type other than SETCOLOR or BOTH, NOTIFY included, gets the custom notification text.
	 */
	public void updateStringRep(SQLiteDatabase db) {
		if (ActionType.equals(RuleAction.ACTION_SETCOLOR)) {
			StringRep = MainApp.getResString(R.string.set_color);
		} else if (ActionType.equals(RuleAction.ACTION_BOTH)) {
			StringRep = MainApp.getResString(R.string.notify_and_set_color);
		} else {
			StringRep = MainApp.getResString(R.string.custom_notification);
		}
	}

	/**
	 * Writes every field as a child element, escaping string fields and appending integer fields
	 * as decimal text.
	 */
	public void serializeToXMLElement(StringBuilder sb) {
		sb.append("<Action>");
		sb.append("<ActionType>");
		sb.append(AccountParameters.escape(ActionType));
		sb.append("</ActionType>");
		sb.append("<Description>");
		sb.append(AccountParameters.escape(Description));
		sb.append("</Description>");
		sb.append("<ActionParamString1>");
		sb.append(AccountParameters.escape(ActionParamString1));
		sb.append("</ActionParamString1>");
		sb.append("<ActionParamString2>");
		sb.append(AccountParameters.escape(ActionParamString2));
		sb.append("</ActionParamString2>");
		sb.append("<ActionParamString3>");
		sb.append(AccountParameters.escape(ActionParamString3));
		sb.append("</ActionParamString3>");
		sb.append("<ActionParamString4>");
		sb.append(AccountParameters.escape(ActionParamString4));
		sb.append("</ActionParamString4>");
		sb.append("<ActionParamInt1>");
		sb.append(ActionParamInt1);
		sb.append("</ActionParamInt1>");
		sb.append("<ActionParamInt2>");
		sb.append(ActionParamInt2);
		sb.append("</ActionParamInt2>");
		sb.append("<ActionParamInt3>");
		sb.append(ActionParamInt3);
		sb.append("</ActionParamInt3>");
		sb.append("<ActionParamInt4>");
		sb.append(ActionParamInt4);
		sb.append("</ActionParamInt4>");
		sb.append("<RuleID>");
		sb.append(RuleID);
		sb.append("</RuleID>");
		sb.append("<Sequence>");
		sb.append(Sequence);
		sb.append("</Sequence>");
		sb.append("<StringRep>");
		sb.append(AccountParameters.escape(StringRep));
		sb.append("</StringRep>");

		sb.append("</Action>");

	}

}
