/*
 * Finds MMS access point settings, either from the app's stored settings or by querying the system
 * carriers provider for rows whose type allows MMS. getInstance keeps one instance holding a
 * content resolver and a settings handler. For the database path, getAllDbMmsApns first reads the
 * SIM's operator code through SystemProperties. When a code is found it narrows the query to that
 * mcc and mnc, then turns each MMS row into an Apn. Apn holds one such record and can save its
 * MMSC, proxy and port back to settings.
 */
package com.zalneren.callsautoresponder.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.utils.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class APNHelper {
    
    private static final String TAG = "APNHelper";

    private static APNHelper _instance;
    private Context _context;
    
    private SettingsHandler settingsHandler;

    private ContentResolver mContentResolver;

    /**
     * Column positions in mainPropsProjection. Each must match the order of names in that array,
     * because cursor reads use these indexes.
     */
    private static final int INDEX_ID = 0;
    private static final int INDEX_APN = 1;
    private static final int INDEX_MMSC = 2;
    private static final int INDEX_PROXY = 3;
    private static final int INDEX_PORT = 4;
    private static final int INDEX_TYPE = 5;  
    private static final int INDEX_MCC = 6;    
    private static final int INDEX_MNC = 7;    

    private static final Uri CONTENT_URI = Uri.parse("content://telephony/carriers");

    private static final String[] mainPropsProjection = new String[] {
         "_id", "apn", "mmsc",
         "mmsproxy", "mmsport", "type", 
         "mcc", "mnc" };
    
    /**
     * Two placeholders, filled with the mcc and mnc pair from getOperatorIdentifyerProperties.
     */
    private static final String WHERE_OPERATOP = "mcc" + "=? AND " + "mnc" + "=?";

    private APNHelper(Context c)
    {
        _context = c;
        mContentResolver = c.getContentResolver();
        settingsHandler = SettingsHandler.getInstance(_context);
    }
    
    /**
     * Synchronized lazy singleton: the first caller's Context is kept for the life of the process,
     * and later Context arguments are ignored.
     */
    public synchronized static APNHelper getInstance(Context c)
    {
        if(_instance==null)
        {
            _instance = new APNHelper(c);
        }
        return _instance;
    }
    
    /**
     * MMS support is always assumed; an existing APN can't guaranty
     * that MMS sending will work properly anyway.
     */
    public boolean hasMmsApn()
    {
        return true;
    }
    
    /**
     * Builds an Apn from the three stored settings keys. Missing values come back as empty
     * strings, so isEmpty is true until an MMSC has been saved.
     */
    public Apn getMmsApnFromSettings()
    {
        return new Apn(settingsHandler);
    }
    
    /**
     * Any exception is caught and logged, so the returned text may stop partway or hold only the
     * prefix.
     */
    public String getMmsApnsData()
    {
        StringBuilder buf = new StringBuilder();
        try
        {
            List<Apn> dataList = getAllDbMmsApns();
            buf.append("MMS Apns list : ");
            for(Apn data : dataList)
            {
                buf.append(data.toString()).append(" ");
            }
        }
        catch(Exception e)
        {
            if(Log.IS_LOG)Log.e(TAG,"getMmsApnsData exception : ",e);
        }
        return buf.toString();
    }
    
    private boolean isMmsType(String types)
    {
        // A null type counts as MMS-capable, as do "*" and any value containing "mms". For
        // example, "default,supl,mms" matches and "default" does not.
        return (types == null) 
                || types.equals("*") 
                || types.contains("mms");
    }
    
    public Apn getMmsApnFromDb()
    {
        // Returns the first row with a non-empty MMSC, in cursor order, or null when there is
        // none.
        List<Apn> apns = getAllDbMmsApns();
        if(apns!=null && !apns.isEmpty())
        {
            for(Apn data : apns)
            {
                if(!data.isEmpty())
                {
                    return data;
                }
            }
        }
        return null;
    }
	
    public List<Apn> getAllDbMmsApns()
    {
        List<Apn> apns = new ArrayList<Apn>();
        Apn data;
        Cursor cursor = null;
        int id;
        String types;
        // Null here means no operator code was found; the query then has no selection and reads
        // every carrier row.
        String[] operatorIdent = getOperatorIdentifyerProperties();
        
        try
        {
            cursor = mContentResolver.query(CONTENT_URI, mainPropsProjection, 
                    (operatorIdent!=null ? WHERE_OPERATOP : null), operatorIdent, null);
            while(cursor!=null && cursor.moveToNext())
            {
                id = cursor.getInt(INDEX_ID);
                types = cursor.getString(INDEX_TYPE);
                if(Log.IS_LOG)Log.i(TAG,"next apn : "+ id + " " + types);
                if(isMmsType(types))
                {
                    data = new Apn();
                    data._id = id;
                    data._type = types;
                    
                    data._apn = cursor.getString(INDEX_APN);
                    data._mmsc = cursor.getString(INDEX_MMSC);
                    data._mmsproxy = cursor.getString(INDEX_PROXY);
                    data._mmsport = cursor.getString(INDEX_PORT);
                    
                    data._mcc = cursor.getString(INDEX_MCC);
                    data._mnc = cursor.getString(INDEX_MNC);
                    
                    // contains uses Apn.equals, which ignores _id, so rows that differ only by id
                    // are added once.
                    if(!apns.contains(data))
                    {
                    	apns.add(data);
                    }
                }
            }
        }
        catch (Exception e)
        {
        	if(Log.IS_LOG)Log.e(TAG, "getAllMmsApns error", e);
        }
        finally
        {
            if (null != cursor)
            {
                cursor.close();
            }
        }

        return apns;
    }
    
    private static final String settDev = "|";
    
    public String[] getOperatorIdentifyerProperties()
    {
    	// get mcc and mnc (operator identifyer)
    	String[] operatorIndetifyer = null;
    	// Both the empty-string default and a reflection failure (null) count as empty for
    	// TextUtils.isEmpty below.
    	String prop = getSystemProperty(PROPERTY_ICC_OPERATOR_NUMERIC);
		if(!TextUtils.isEmpty(prop))
		{
			String mcc, mnc;
			try
			{
				// Example: "310260" gives mcc "310" and mnc "260". "310260,23415" gives the same
				// pair, since only the first comma-separated entry feeds the mnc. A value shorter
				// than three characters throws here, and the method returns null.
				mcc = prop.substring(0, 3);
				// The network code has two or three digits; a multi-SIM value lists the SIMs comma-separated.
				mnc = prop.split(",")[0].substring(3);
			}
			catch(Exception e)
			{
				if(Log.IS_LOG)Log.e(TAG, "OperatorIdentifyerProperties parce error :", e);
				return operatorIndetifyer;
			}
			if(Log.IS_LOG)Log.i(TAG, "getOperatorIdentifyerProperties mcc:"+mcc + " mnc:"+mnc);
            operatorIndetifyer = new String[] { mcc, mnc };
		}
		return operatorIndetifyer;
    }

    private static String PROPERTY_ICC_OPERATOR_NUMERIC = "gsm.sim.operator.numeric";

    private String getSystemProperty(String propName)
    {
        String line;
        try
        {
        	ClassLoader c = _context.getClassLoader();
        	// SystemProperties is not public API, so it is loaded by name and its get(String,
        	// String) is called through reflection. Because get is static, invoke ignores the
        	// Class passed as the receiver.
        	Class SystemProperties = c.loadClass("android.os.SystemProperties");
        	Class[] paramTypes= { String.class, String.class };
        	Method get = SystemProperties.getMethod("get", paramTypes);
        	Object[] params = { new String(propName), "" };
        	line = (String) get.invoke(SystemProperties, params);
        	if(Log.IS_LOG)Log.i(TAG, "getSystemProperty "+propName+" : " + line);
        }
        catch (Exception ex)
        {
            // Any reflection or invocation failure gives null.
            line = null;
        }
        return line;
    }

    public static class Apn {
        private int _id;
        private String _type;
        private String _apn;
        private String _mmsc;
        private String _mmsproxy;
        private String _mmsport;
        private String _mcc;
        private String _mnc;
        
        public Apn()
        {
        }
        
        public Apn(String mmsc, String proxy, String port)
        {
        	_mmsc = mmsc;
        	_mmsproxy = proxy;
        	_mmsport = port;
        }
        
        public Apn(SettingsHandler settings)
        {
        	_mmsc = settings.getStringFromSettings("apn_mmsc", "");
        	_mmsproxy = settings.getStringFromSettings("apn_mmsproxy", "");
        	_mmsport = settings.getStringFromSettings("apn_mmsport", "");
        }
        
        /**
         * An Apn counts as empty when it has no MMSC, whatever its proxy or port.
         */
        public boolean isEmpty()
        {
        	return TextUtils.isEmpty(_mmsc);
        }
        
        public void setMMSC(String mmsc)
        {
        	_mmsc = mmsc;
        }
        
        public void setMmsProxy(String proxy)
        {
        	_mmsproxy = proxy;
        }
        
        public void setMmsPort(String port)
        {
        	_mmsport = port;
        }
        
        public String getMMSC()
        {
        	return _mmsc;
        }
        
        public String getMmsProxy()
        {
        	return _mmsproxy;
        }
        
        public String getMmsPort()
        {
        	return _mmsport;
        }
        
        public void saveInSettings(SettingsHandler sh)
        {
        	// Uses the same keys the settings constructor reads; only the last of the three writes
        	// passes true as the final argument.
        	sh.saveInSettings("apn_mmsc", _mmsc, false);
        	sh.saveInSettings("apn_mmsproxy", _mmsproxy, false);
        	sh.saveInSettings("apn_mmsport", _mmsport, true);
        }
        
        /**
         * Rows with the same settings are equal whatever their ids, so the carrier list holds each once.
         */
        @Override
        public boolean equals(Object o)
        {
        	if (!(o instanceof Apn)) return false;
        	Apn a = (Apn) o;
        	return TextUtils.equals(_type, a._type) && TextUtils.equals(_apn, a._apn)
        			&& TextUtils.equals(_mmsc, a._mmsc) && TextUtils.equals(_mmsproxy, a._mmsproxy)
        			&& TextUtils.equals(_mmsport, a._mmsport) && TextUtils.equals(_mcc, a._mcc)
        			&& TextUtils.equals(_mnc, a._mnc);
        }
        
        @Override
        public int hashCode()
        {
        	// Hashing only the MMSC keeps equal objects with equal hashes, because equals also
        	// compares the MMSC.
        	return _mmsc == null ? 0 : _mmsc.hashCode();
        }
        
        @Override
        public String toString()
        {
            StringBuilder mStringBuilder = new StringBuilder();
            // The "Apn - id:" prefix appears only for a positive id, so an Apn built from settings
            // or the three-argument constructor prints starting with a space.
            if (_id > 0)
                mStringBuilder.append("Apn - id:").append(_id);
            if (!TextUtils.isEmpty(_type))
                mStringBuilder.append(" type:").append(_type);
            if (!TextUtils.isEmpty(_apn))
                mStringBuilder.append(" apn:").append(_apn);
            if (!TextUtils.isEmpty(_mmsc))
                mStringBuilder.append(" mmsc:").append(_mmsc);
            if (!TextUtils.isEmpty(_mcc))
                mStringBuilder.append(" mcc:").append(_mcc);
            if (!TextUtils.isEmpty(_mnc))
                mStringBuilder.append(" mnc:").append(_mnc);
            if (!TextUtils.isEmpty(_mmsproxy))
                mStringBuilder.append(" mmsproxy:").append(_mmsproxy);
            if (!TextUtils.isEmpty(_mmsport))
                mStringBuilder.append(" mmsport:").append(_mmsport);
            return mStringBuilder.toString();
        }
    }
}
