/*
 * Base class for one unit of sync work, identified by a user ID and a knowledge-base GUID.
 * Subclasses implement sync(). They share access to the context, the personal database, the
 * account server, and a stop check that waits for network. Two jobs are equal when their kbGuid
 * values match, and WizSync uses that to drop duplicate jobs from its queue.
 */
package cn.lormeza.sdk.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.util.NetworkUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public abstract class WizSyncKb {
    private String userId;
    private String kbGuid;

    protected WizSyncKb(String userId, String kbGuid) {
        this.userId = userId;
        this.kbGuid = kbGuid;
    }

    protected String getUserId(){
        return userId;
    }

    protected String getKbGuid(){
        return kbGuid;
    }

    protected Context getContext(){
        return WizSDK.getApplicationContext();
    }

    protected WizDatabase getPersonalDb(){
        return WizDatabase.getDb(getContext(), getUserId(), null);
    }

    protected WizASXmlRpcServer getAsServer()throws IOException{
        return WizASXmlRpcServer.getInstance();
    }

    protected boolean isStop() {
        if (WizStatusCenter.isStoppingSyncThread(getUserId())) {
            return true;
        } else {
            return !NetworkUtil.waitOnline();
        }
    }

    /**
     * Returns the highest version among the elements and the given starting value. Starting at 5
     * with versions 3 and 7 gives 7. Every element must be a WizObject.WizObjectBase, or the cast
     * throws.
     */
    protected <T> long getMaxVersion(ArrayList<T> elems, long version){
        for(Object o : elems){
            WizObject.WizObjectBase elem = (WizObject.WizObjectBase)o;
            version = Math.max(version, elem.version);
        }
        return version;
    }

    /**
     * Returns true only on the first call for a key on a given day of the year, and stores that
     * day. A second call on day 45 returns false, and the first call on day 46 returns true.
     */
    protected boolean runDayOnce(Context context, String key){
        SharedPreferences preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_YEAR);
        if(day != preferences.getInt(key, -1)){
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(key, day);
            editor.apply();
            return true;
        }
        return false;
    }

    abstract void sync()throws Exception;

    @Override
    public boolean equals(Object o) {
        if(o instanceof WizSyncKb){
            return TextUtils.equals(this.kbGuid, ((WizSyncKb)o).kbGuid);
        }else {
            return false;
        }
    }
}
