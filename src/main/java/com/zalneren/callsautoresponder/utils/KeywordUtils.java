package com.zalneren.callsautoresponder.utils;

import android.content.Context;

import com.zalneren.callsautoresponder.data.KeywordBillingData;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.db.KeywordIaBillingTbl;
import com.zalneren.utils.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

/**
 * Keyword plan helpers: bonus subscriptions, promo codes, the quota check and the purchase sync.
 */
public class KeywordUtils {
	
	private static final String TAG = "KeywordUtils";
	
	public static void insertSentInviteBonusKeywords(Context context)
	{
		if(Log.IS_LOG)Log.i(TAG,"insertSentInviteBonusKeywords");
		DbHandler dbHandler = DbHandler.getInstance(context);
		// The subscription is added only if it is absent, but the start time is overwritten on
		// every call.
		dbHandler.getKeywordSubscriptionsTbl().addSubscriptionIfNotExist(3);
		// save start time of this action
		SettingsHandler sh = SettingsHandler.getInstance(context);
		sh.saveInSettings("invite_send_bonus_keywords_start_time", 
				System.currentTimeMillis(), true);
		if(Log.IS_LOG)Log.i(TAG,"save INVITE_SENT_BONUS_KEYWORDS_START_TIME=" + new Date(System.currentTimeMillis()).toString());
	}
	
	/**
	 * Adds one calendar month. A start on the 31st before a 30-day month ends on the 30th, because
	 * Calendar clamps the day.
	 */
	public static long getStopPeriodTime(long startTime, int period)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(startTime);
		cal.add(Calendar.MONTH, 1);
		if(Log.IS_LOG)Log.i(TAG, "getStopPeriodTime cal="+cal.toString());
		return cal.getTimeInMillis();
	}

	public static void insertReceiveInviteBonusKeywords(Context context)
	{
		if(Log.IS_LOG)Log.i(TAG,"insertReceiveInviteBonusKeywords");
		DbHandler dbHandler = DbHandler.getInstance(context);
		dbHandler.getKeywordSubscriptionsTbl().addSubscriptionIfNotExist(4);
		// save start time of this action
		SettingsHandler sh = SettingsHandler.getInstance(context);
		sh.saveInSettings("invite_receive_bonus_keywords_start_time", 
				System.currentTimeMillis(), true);
		if(Log.IS_LOG)Log.i(TAG,"save INVITE_RECEIVE_BONUS_KEYWORDS_START_TIME=" + new Date(System.currentTimeMillis()).toString());
	}
	
    /**
     * Checks does promocode exist in used promocodes
     *
	 * @param context just context
	 * @param promocode promocode to check
	 * @return true if exist, false otherwise
	 */
	public static boolean promocodeExist(Context context, String promocode)
    {
        boolean exist=false;
        SettingsHandler sh = SettingsHandler.getInstance(context);
        String promoUsedCodes = sh.getStringFromSettings("promo_code_used", "");
        String usedCodes[] = promoUsedCodes.split(",");
        for(String code : usedCodes)
        {
            if(code.equals(promocode))
            {
                exist=true;
                break;
            }
        }
        return exist;
	}

	/**
	 * Inserts promocode in Database with encripted keywords balance and period gifted by this promocode.
	 */
	public static Integer[] insertPromoCode(Context context, String promoCode)
	{
		if(Log.IS_LOG)Log.i(TAG,"insertPromoCode promoCode="+promoCode);
		Integer[] promocodeSet = encriptPromocode(promoCode);
		if(promocodeSet==null)
		{
			return null;
		}
		else 
		{
			DbHandler dbHandler = DbHandler.getInstance(context);
			// insert promocode -> give a keywords
			int id = (int) dbHandler.getKeywordIaBillingTbl().insertKeywordPromocodeBilling(promocodeSet[0], promocodeSet[1]);
			if(id>0)
			{
				// The new billing row id is also used as the subscription id.
				dbHandler.getKeywordSubscriptionsTbl().addSubscriptionIfNotExist(id);
				// save start time of this action and keywords limit billing id in settings to readit in any time
				SettingsHandler sh = SettingsHandler.getInstance(context);
				sh.saveInSettings("promo_code_keywords_start_time", 
						System.currentTimeMillis(), false);
				sh.saveInSettings("promo_code_keywords_billing_id", 
						id, false);
				// save promocode to history of used promocodes to guaranty that promocode ould be used only ones
                String promoUsedCodes = sh.getStringFromSettings("promo_code_used", "");
                // Each code is appended with a leading comma: an empty history plus "X" gives
                // ",X".
                promoUsedCodes+= ","+promoCode;
				sh.saveInSettings("promo_code_used", 
						promoUsedCodes, true);
				if(Log.IS_LOG)Log.i(TAG,"save PROMOCODE_KEYWORDS_START_TIME="+System.currentTimeMillis());
			}
			else
			{
				promocodeSet = null;
			}
		}
		return promocodeSet;
	}
	
	/**
	 * Encripts the promocode and check if it is valid :
	 *
	 * @param promocode to encript
	 * @return Integer[0] -> keywords number 
	 *         Integer[1] -> months number 
	 */
	private static Integer[] encriptPromocode(String promocode)
	{
		// the letters at 3 and 7 carry the plan: a shorter code is not one
		if(promocode==null || promocode.length()<8)
		{
			if(Log.IS_LOG)Log.i(TAG, "encriptPromocode too short");
			return null;
		}
		char gift_count = promocode.charAt(3);
		Integer keywordsNumber = getKeywordNumber(gift_count);
		// Comparing the Integer with an int literal unboxes it, so this is a value comparison.
		if(keywordsNumber==-1)
		{
			if(Log.IS_LOG)Log.i(TAG, "encriptPromocode keyword number error");
			return null;
		}
		char months_count = promocode.charAt(7);
		Integer monthsCount = getMonthsCount(months_count);
		if(monthsCount==-1)
		{
			if(Log.IS_LOG)Log.i(TAG, "encript Promocode months count error");
			return null;
		}
		if(Log.IS_LOG)Log.i(TAG, "encriptPromocode keywordsNumber="+keywordsNumber + " monthsCount=" + monthsCount);
		return new Integer[] {keywordsNumber, monthsCount};
	}
	
	/**
	 * Any unlisted character gives -1. 'U' gives Integer.MAX_VALUE.
	 */
	private static Integer getKeywordNumber(char numberSymbol)
	{
		Integer count = -1;
		switch(numberSymbol)
		{
		case 'A' : case 'a':
			count = 1;
			break;
		case 'B' : case 'b':
			count = 2;
			break;
		case 'C' : case 'c':
			count = 3;
			break;
		case 'D' : case 'd':
			count = 4;
			break;
		case 'F' : case 'f':
			count = 5;
			break;
		case 'J' : case 'j':
			count = 10;
			break;
		case 'R' : case 'r':
			count = 50;
			break;
		case 'U' : case 'u':
			count = Integer.MAX_VALUE;
			break;
		}
		if(Log.IS_LOG)Log.i(TAG, "extract Keyword Number="+count);
		return count;
	}
	
	/**
	 * Any unlisted character gives -1. 'Z' gives Integer.MAX_VALUE.
	 */
	private static Integer getMonthsCount(char monthsSymbol)
	{
		Integer count = -1;
		switch(monthsSymbol)
		{
		case 'P' : case 'p':
			count = 1;
			break;
		case 'R' : case 'r':
			count = 3;
			break;
		case 'W' : case 'w':
			count = 12;
			break;
		case 'Z' : case 'z':
			count = Integer.MAX_VALUE;
			break;
		}
		if(Log.IS_LOG)Log.i(TAG, "extract Months Count="+count);
		return count;
	}
	
	/**
	 * The keyword quota, for the status editor: true when addedCount more keywords fit in the
	 * owned plans beside the keywords of the statuses whose profiles are on.
	 */
	public static boolean canAddKeywords(Context context, int addedCount)
	{
		DbHandler dbHandler = DbHandler.getInstance(context);
		if(dbHandler.getKeywordSubscriptionsTbl()==null)
		{
			return false;
		}
		long owned = dbHandler.getKeywordSubscriptionsTbl().getKeywordCount();
		long used = dbHandler.getUsedKeywordsCount();
		if(Log.IS_LOG)Log.i(TAG, "canAddKeywords owned=" + owned + " used=" + used + " addedCount=" + addedCount);
		// The sum is done in long, so a large addedCount cannot overflow int.
		return used + addedCount <= owned;
	}

	/**
	 * The purchase sync of keyword plans: the store plans whose SKU is owned are added, the others
	 * dropped. An owned familiar SKU is no longer offered.
	 */
	public static void refreshKeywordPlans(Context context, Collection<String> ownedSkus)
	{
		DbHandler dbHandler = DbHandler.getInstance(context);
		if(dbHandler.getKeywordIaBillingTbl()==null)
		{
			return;
		}
		ArrayList<KeywordBillingData> plans = dbHandler.getKeywordIaBillingTbl().getKeywordSKUBillingDataList();
		if(plans==null)
		{
			return;
		}
		for(KeywordBillingData plan : plans)
		{
			plan.setPurshesed(ownedSkus.contains(plan.getGoogleSku()));
		}
		if(Log.IS_LOG)Log.i(TAG, "refreshKeywordPlans ownedSkus=" + ownedSkus);
		dbHandler.getKeywordSubscriptionsTbl().refreshExisting(plans);
		// This only deactivates the trial billing; nothing here turns it back on.
		if(ownedSkus.contains(KeywordIaBillingTbl.FAMILIAR_SKU))
		{
			dbHandler.getKeywordIaBillingTbl().setBillingActive(KeywordIaBillingTbl.TRIAL_BILLING_ID, false);
		}
	}

}
