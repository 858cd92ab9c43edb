/*
 * Catches uncaught exceptions, saves the stack trace URL-encoded to the default shared preferences
 * under "bugs", then ends the process.
 */
package com.syvovan.iWeather.util;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;

public final class CrashHandler implements Thread.UncaughtExceptionHandler{
    private Context context;
    
    public CrashHandler(Context ctx) {context = ctx;}
    
    @Override
    public final void uncaughtException(Thread thread, Throwable ex) {try {//save error info to shared preference
        StringWriter stringWriter = new StringWriter();
        ex.printStackTrace(new PrintWriter(stringWriter));        
        // commit writes synchronously, so the trace is stored before the exit below.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString("bugs", URLEncoder.encode(stringWriter.toString()))
        .commit();
    } catch (Exception e) {}
        // The exit runs even when saving failed, because the catch swallows every error.
        System.exit(10);}}
