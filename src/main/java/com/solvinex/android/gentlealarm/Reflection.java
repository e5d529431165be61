/*
 * Sets a window's button backlight brightness to zero through the WindowManager.LayoutParams field
 * buttonBrightness, which is looked up by reflection once when the class loads. When the field
 * does not exist the lookup leaves it null, and disableSoftkeys then does nothing.
 */
package com.solvinex.android.gentlealarm;

import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;

public class Reflection {
    
    static {
        initCompatibility();
    };

    private static Field mLayoutParams_buttonBrightness;

    private static void initCompatibility() {
        try {
            // getField finds only public fields, inherited ones included.
            mLayoutParams_buttonBrightness = WindowManager.LayoutParams.class.getField("buttonBrightness");
        } catch (NoSuchFieldException nsfe) {
            /* ignore */
        }
    }
    
    
    /********************************************************************************
     * 
     ********************************************************************************
     */
    private static void reflectDisableSoftkeys(Window win) throws Exception {
             
        try {
            
            WindowManager.LayoutParams params = win.getAttributes();
            mLayoutParams_buttonBrightness.setFloat(params, 0.0f);
            // The changed value only takes effect once the params are handed back through
            // setAttributes.
            win.setAttributes(params);
        }
        catch (IllegalAccessException ex) {
            
            Log.e(Reflection.class, "disableSoftkeys failed internally", ex);
            // The wrapped exception is caught again by the catch of Exception in disableSoftkeys,
            // so callers see only the log entries.
            throw new RuntimeException(ex);
        }
     }
    
    
    /********************************************************************************
     * 
     ********************************************************************************
     */
    public void disableSoftkeys(Window win)
    {
        if (mLayoutParams_buttonBrightness != null) {
        
            try
            {
                reflectDisableSoftkeys(win);
            }
            catch (Exception ex)
            {
                // Any exception from the reflective write, the rethrown RuntimeException included,
                // ends here, so disableSoftkeys does not throw from this call.
                Log.e(Reflection.class, "disableSoftkeys failed", ex);
            }
        }
    }
    
}
