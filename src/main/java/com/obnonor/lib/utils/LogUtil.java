/*
 * Wraps Android's Log with one shared tag and a level threshold. setup stores the tag and derives
 * one flag per level, and each method logs only when its level's flag is on. Before setup runs,
 * every level except verbose is enabled.
 */
package com.obnonor.lib.utils;

import android.util.Log;

public class LogUtil {
	
	/**
	 * The order of these constants is not the threshold; setup's chain ranks DEBUG below INFO.
	 */
	public static enum DebugLevel {VERBOSE, INFO, DEBUG, WARNING, ERROR};
	private static DebugLevel DEBUG_LEVEL = DebugLevel.DEBUG;
	private static String DEBUG_TAG = "Obnonor Application";
	
	private static boolean VERBOSE = false;
	private static boolean INFO = true;
	private static boolean DEBUG = true;
	private static boolean WARNING = true;
	private static boolean ERROR = true;
	
    
	/**
	 * Each flag includes the one before it, so for INFO: VERBOSE and DEBUG are off, while INFO,
	 * WARNING and ERROR are on. ERROR is on for every level; a null level turns every flag off.
	 */
	public static void setup(DebugLevel level, String debugTag)
	{
		DEBUG_LEVEL = level;
		DEBUG_TAG = debugTag;
		
		VERBOSE = DEBUG_LEVEL == DebugLevel.VERBOSE;
		DEBUG = VERBOSE | ( DEBUG_LEVEL == DebugLevel.DEBUG );
		INFO = DEBUG | ( DEBUG_LEVEL == DebugLevel.INFO );
		WARNING = INFO | ( DEBUG_LEVEL == DebugLevel.WARNING );
		ERROR = WARNING |  ( DEBUG_LEVEL == DebugLevel.ERROR );
	}
    
    public static void v(String log)
    {
    	if(VERBOSE)
    	{
    		Log.v(DEBUG_TAG, log);
    	}
    }
    
    public static void v(String title, String log)
    {
    	if(VERBOSE)
    	{
    		Log.v(DEBUG_TAG, title+ ": "+log);
    	}
    }
    
    public static void d(String log)
    {
    	if(DEBUG)
    	{
    		Log.d(DEBUG_TAG, log);
    	}
    }
    
    public static void d(String title, String log)
    {
    	if(DEBUG)
    	{
    		Log.d(DEBUG_TAG, title+ ": "+log);
    	}
    }
    
    public static void w(String log)
    {
    	if(WARNING)
    	{
    		Log.w(DEBUG_TAG, log);
    	}
    }
    
    public static void w(String title, String log)
    {
    	if(WARNING)
    	{
    		Log.w(DEBUG_TAG, title+ ": "+log);
    	}
    }
    
    public static void e(String log)
    {
    	if(ERROR)
    	{
    		Log.e(DEBUG_TAG, log);
    	}
    }
    
    public static void e(String title, String log)
    {
    	if(ERROR)
    	{
    		Log.e(DEBUG_TAG, title+ ": "+log);
    	}
    }
    
    /**
     * Joins title and log as "title :log" and passes the exception to Log for its stack trace.
     */
    public static void e(String title, String log, Exception e)
    {
    	if(ERROR)
    	{
    		Log.e(DEBUG_TAG, title+" :"+ log, e);
    	}
    }
    
    
    
    public static void e(String log, Exception e)
    {
    	if(ERROR)
    	{
    		Log.e(DEBUG_TAG, log, e);
    	}
    }
    
    
    /**
     * Uses the same "title :log" joining as the exception variant of e.
     */
    public static void i(String title, String log)
    {
    	if(INFO)
    	{
    		Log.i(DEBUG_TAG, title+" :"+ log);
    	}
    }
}
