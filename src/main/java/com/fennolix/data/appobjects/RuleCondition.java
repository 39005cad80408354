/*
 * Models one condition of a mail rule and decides whether a message matches it. The condition is a
 * folder ID, an importance level or a substring search; ConditionType selects which applies. For
 * substring conditions, Flags chooses which message fields are searched. isFired tests a
 * MailMessage against the condition, and updateStringRep builds the readable summary kept in
 * StringRep. serializeToXMLElement writes every stored field as an XML fragment.
 */
package com.fennolix.data.appobjects;

import android.database.sqlite.SQLiteDatabase;

import com.fennolix.data.dataobjects.ND_RuleConditionData;
import com.fennolix.honey.nitroid.R;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.StoopidHelpers;

public class RuleCondition extends ND_RuleConditionData
{
	public static final String LHS_FOLDER="FOLDER";
	public static final String LHS_SUBSTRING="SUBSTRING";
	public static final String LHS_IMPORTANCE="IMPORTANCE";
	
	public static final String CONDITION_FOLDER="FOLDER";
	public static final String CONDITION_SUBSTRING="SUBSTRING";
	public static final String CONDITION_IMPORTANCE="IMPORTANCE";
	
	/**
	 * Bit masks held together in Flags; each searchX() getter tests one bit and each
	 * searchX(boolean) setter sets or clears only that bit.
	 */
	public static final int FLAG_SEARCH_FROM=0x01;
	public static final int FLAG_SEARCH_TO=0x02;
	public static final int FLAG_SEARCH_CC=0x04;
	public static final int FLAG_SEARCH_SUBJECT=0x08;
	public static final int FLAG_SEARCH_BODY=0x20;
	
	private static final long serialVersionUID = 1L;	
	public static String mVersionString=null;
	
	/* (non-Javadoc)
	 * @see com.fennolix.libraries.data.DBBase#newInstance()
	 */
	@Override
	public DBBase newInstance() 
	{
		return new RuleCondition();
	} 	

	/**
	 * New conditions start as folder conditions, so ConditionType is non-null before
	 * getConditionTypeCode, updateStringRep or isFired compare it with equals.
	 */
	public RuleCondition()
	{
		ConditionType=CONDITION_FOLDER;
	}
	
	/**
	 * Maps the type to a numeric code: 1 folder, 2 substring, 3 importance; any unrecognised type
	 * also yields 1.
	 */
	public int getConditionTypeCode()
	{
		int ct=1;
		if (ConditionType.equals(CONDITION_FOLDER))
			ct=1;
		else if (ConditionType.equals(CONDITION_SUBSTRING))
			ct=2;
		else if (ConditionType.equals(CONDITION_IMPORTANCE))
			ct=3;
		return ct;
	}
	
	/**
	 * Reverses getConditionTypeCode; a code outside 1 to 3 leaves ConditionType unchanged.
	 */
	public void setConditionTypeCode(int code)
	{
		switch(code)
		{
		case 1:ConditionType=RuleCondition.CONDITION_FOLDER;
		break;
		case 2:ConditionType=RuleCondition.CONDITION_SUBSTRING;
		break;
		case 3:ConditionType=RuleCondition.CONDITION_IMPORTANCE;
		break;
		}
	}
	
	public boolean searchFrom()
	{
		return ((Flags&FLAG_SEARCH_FROM)==FLAG_SEARCH_FROM);
	}
	
	public boolean searchTo()
	{
		return ((Flags&FLAG_SEARCH_TO)==FLAG_SEARCH_TO);
	}
	
	public boolean searchCC()
	{
		return ((Flags&FLAG_SEARCH_CC)==FLAG_SEARCH_CC);
	}

	public boolean searchSubject()
	{
		return ((Flags&FLAG_SEARCH_SUBJECT)==FLAG_SEARCH_SUBJECT);
	}

	public boolean searchBody()
	{
		return ((Flags&FLAG_SEARCH_BODY)==FLAG_SEARCH_BODY);
	}
	
	/**
	 * Example: with Flags 0x09 (From and Subject), searchFrom(false) clears 0x01 and leaves 0x08.
	 */
	public void searchFrom(boolean set)
	{
		if (set) Flags|=FLAG_SEARCH_FROM; else Flags&=~FLAG_SEARCH_FROM;
	}
	
	public void searchTo(boolean set)
	{
		if (set) Flags|=FLAG_SEARCH_TO; else Flags&=~FLAG_SEARCH_TO;
	}
	
	public void searchCC(boolean set)
	{
		if (set) Flags|=FLAG_SEARCH_CC; else Flags&=~FLAG_SEARCH_CC;
	}

	public void searchSubject(boolean set)
	{
		if (set) Flags|=FLAG_SEARCH_SUBJECT; else Flags&=~FLAG_SEARCH_SUBJECT;
	}

	public void searchBody(boolean set)
	{
		if (set) Flags|=FLAG_SEARCH_BODY; else Flags&=~FLAG_SEARCH_BODY;
	}

	/**
	 * Builds the summary shown for this condition from localised strings. An unrecognised
	 * ConditionType leaves StringRep empty.
	 */
	public void updateStringRep(SQLiteDatabase db)
	{
		String rep="";
		if (ConditionType.equals(CONDITION_FOLDER))
		{
			// OperandRHS holds the folder ID; if no folder matches it, a not-found message
			// replaces the folder name.
			Folder fld=Folder.getFolderForFolderID(db, OperandRHS);
			if (fld!=null)
			{
				rep=MainApp.Instance.getString(R.string.message_arrives_in_folder)+" '" + fld.Name+"'" ;
			}
			else
				rep=MainApp.Instance.getString(R.string.message_arrives_in_folder_error_not_found_);
		}
		else if (ConditionType.equals(CONDITION_IMPORTANCE))
		{
			// Only importance values 0, 1 and 2 (low, normal, high) get a description; any other
			// value gets the invalid-selection text.
			switch(OperandRHSInt)
			{
			case 0:
				rep=MainApp.Instance.getString(R.string.message_of_low_importance_is_received);
				break;
			case 1:
				rep=MainApp.Instance.getString(R.string.message_of_normal_importance_is_received);
				break;
			case 2:
				rep=MainApp.Instance.getString(R.string.message_of_high_importance_is_received);
				break;
			default:
				rep=MainApp.Instance.getString(R.string._invalid_importance_selection_);
				break;				
			}
		}
		else if (ConditionType.equals(CONDITION_SUBSTRING))
		{
			// Tracks whether a field label has already been written, so "/" goes only between
			// labels. Example: From and Subject set with operand abc gives the from label, "/",
			// the subject label, then the contains text and 'abc'.
			boolean bslash=false;
			if (searchFrom()){rep=MainApp.Instance.getString(R.string.from);bslash=true;}
			if (searchTo())
			{ 
				if (bslash){rep+="/";}
				bslash=true;				
				rep+=MainApp.Instance.getString(R.string.to);				
			}
			if (searchCC()){if (bslash){rep+="/";}bslash=true;rep+=MainApp.Instance.getString(R.string.cc);}
			if (searchSubject()){if (bslash){rep+="/";}bslash=true;rep+=MainApp.Instance.getString(R.string.subject);}
			if (searchBody()){if (bslash){rep+="/";}bslash=true;rep+=MainApp.Instance.getString(R.string.body);}
			rep+=" " + MainApp.Instance.getString(R.string.contains) + " '" + OperandRHS+ "'";			
		}
		StringRep=rep;
	}

	/**
	 * Returns true when the message meets the condition. Folder and substring conditions with a
	 * null or empty OperandRHS never fire; importance compares msg.Importance with OperandRHSInt.
	 */
	public boolean isFired(MailMessage msg)
	{
		boolean fired=false;
		if (ConditionType.equals(CONDITION_FOLDER) && StoopidHelpers.isNullOrEmpty(OperandRHS)==false)
		{
			if (msg.FolderID.equals(OperandRHS))
				fired=true;
		}
		else if (ConditionType.equals(CONDITION_IMPORTANCE))
		{
			if (msg.Importance == OperandRHSInt)
				fired=true;
		}
		else if (ConditionType.equals(CONDITION_SUBSTRING) && StoopidHelpers.isNullOrEmpty(OperandRHS)==false)
		{			
			String srch = this.OperandRHS;
			// Both the operand and the searched text are lower-cased, so matching ignores case.
			srch = srch.toLowerCase();
			// The operand is split on "&&" and on "||" independently; searchInside then chooses
			// which split to use.
			String[] andruleblocks = srch.split("&&");
			String[] orruleblocks = srch.split("\\|\\|");
			emptyStrings(andruleblocks);
			emptyStrings(orruleblocks);
			
			String SearchableString="";
			// Joins only the flagged, non-empty message fields, with a space before every field
			// except From. If no flag is set, the text stays empty and only an empty pattern could
			// match.
			if (this.searchFrom())if (StoopidHelpers.isNullOrEmpty(msg.StrFrom)==false){SearchableString+=msg.StrFrom;}
			if (this.searchTo())if (StoopidHelpers.isNullOrEmpty(msg.StrTo)==false){SearchableString+=" "+msg.StrTo;}
			if (this.searchCC())if (StoopidHelpers.isNullOrEmpty(msg.StrCC)==false){SearchableString+=" "+msg.StrCC;}
			if (this.searchSubject())if (StoopidHelpers.isNullOrEmpty(msg.Subject)==false){SearchableString+=" "+msg.Subject;}
			if (this.searchBody())if (StoopidHelpers.isNullOrEmpty(msg.Body)==false){SearchableString+=" "+msg.Body;}
						
			SearchableString=SearchableString.toLowerCase();
			fired=searchInside(SearchableString,srch,andruleblocks,orruleblocks);				
		}
		
		return fired;
	}

	/**
	 * Trims each non-null entry in place, so "invoice || bill" yields the blocks "invoice" and
	 * "bill".
	 */
	private void emptyStrings(String[] ruleblocks)
	{
		for(int i=0;ruleblocks!=null && i<ruleblocks.length;i++)
		{
			if (ruleblocks[i]!=null)
				ruleblocks[i]=ruleblocks[i].trim();
		}
	}
	
	/**
	 * An OR split with more than one non-empty block takes precedence over the AND split.
	 * Otherwise the whole lower-cased operand, untrimmed, is matched as one substring. Example: "a
	 * && b" has one OR block and two AND blocks, so searchAND runs.
	 */
	private boolean searchInside(String SearchableString,String srch,String[] andruleblocks,String[] orruleblocks)
	{
		boolean bFired;
		if (orruleblocks!=null && getNonEmptyCount(orruleblocks)>1)
			bFired=searchOR(SearchableString, orruleblocks);
		else if (andruleblocks!=null && getNonEmptyCount(andruleblocks)>1)
			bFired=searchAND(SearchableString, andruleblocks);
		else
		{
			bFired= SearchableString.contains(srch);						
			if (bFired)
				CallLogger.Log("Simple Rule fired:"+srch);							
		}	
		return bFired;
	}
	
	/**
	 * Counts entries that are non-null and non-blank after trimming, so "a||" counts as one block
	 * and falls through to the simple match.
	 */
	private int getNonEmptyCount(String[] ruleblocks)
	{
		int iNonEmpty=0;
		for(int i=0;i<ruleblocks.length;i++)
		{
			if (ruleblocks[i]!=null && ruleblocks[i].length()>0)
				iNonEmpty++;
		}
		
		return iNonEmpty;
	}
	
	/**
	 * Fires only if every non-empty block appears in the text; it stops at the first missing block
	 * and logs it.
	 */
	private boolean searchAND(String SearchableString,String[] andruleblocks)
	{
		boolean bFound=true;
		for(int i=0;i<andruleblocks.length;i++)
		{
			if (andruleblocks[i]!=null && andruleblocks[i].length()>0)
				if (SearchableString.contains(andruleblocks[i]))	
				{
					//ok
				}
				else
				{
					CallLogger.Log("Rule NOT fired because of :"+andruleblocks[i]);
					bFound=false;
					break;
				}
		}
		return bFound;
	}
	/**
	 * Fires as soon as any non-empty block appears in the text, logging that block; empty blocks
	 * are skipped.
	 */
	private boolean searchOR(String SearchableString,String[] orruleblocks)
	{
		boolean bFound=false;
		for(int i=0;i<orruleblocks.length;i++)
		{
			if (orruleblocks[i]!=null && orruleblocks[i].length()>0)
				if (SearchableString.contains(orruleblocks[i]))	
				{				
					bFound=true;
					CallLogger.Log("Rule WAS fired because of :"+orruleblocks[i]);
					break;
				}
		}
		return bFound;
	}			
		
	/**
	 * Appends one <Condition> element whose children always come in this fixed order. String
	 * fields pass through AccountParameters.escape; numeric fields are appended as plain numbers.
	 */
	public void serializeToXMLElement(StringBuilder sb)
	{
		sb.append("<Condition>");
		
		sb.append("<ConditionType>");
		sb.append(AccountParameters.escape(ConditionType));
		sb.append("</ConditionType>");
		
		sb.append("<Flags>");
		sb.append(Flags);
		sb.append("</Flags>");
		
		sb.append("<Description>");
		sb.append(AccountParameters.escape(Description));
		sb.append("</Description>");
		
		sb.append("<OperandLHS>");
		sb.append(AccountParameters.escape(OperandLHS));
		sb.append("</OperandLHS>");
		
		sb.append("<OperandRHS>");
		sb.append(AccountParameters.escape(OperandRHS));
		sb.append("</OperandRHS>");
		
		sb.append("<OperandRHSInt>");
		sb.append(OperandRHSInt);
		sb.append("</OperandRHSInt>");
		
		sb.append("<Operator>");
		sb.append(AccountParameters.escape(Operator));
		sb.append("</Operator>");
		
		sb.append("<RuleID>");
		sb.append(RuleID);
		sb.append("</RuleID>");
		
		sb.append("<Sequence>");
		sb.append(Sequence);
		sb.append("</Sequence>");
		
		sb.append("<StringRep>");
		sb.append(AccountParameters.escape(StringRep));
		sb.append("</StringRep>");
		sb.append("</Condition>");
	}
}
