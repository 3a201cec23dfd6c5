/*
 * Records a stat whose getStatType is 1000, with the login time fixed at construction both in a
 * field and under the loginTime key; there is no setter.
 */
package stats;

import android.content.Context;

public class LoginTimeStats extends StatsBase {
    public String loginTime;

    public LoginTimeStats(Context context, String time) {
        super(context);
        this.loginTime = time;
        putString("loginTime", time);
    }

    @Override
    public int getStatType() {
        return 1000;
    }

    public String getLoginTime() {
        return this.loginTime;
    }

    @Override
    public String toString() {
        return "loginTime is :" + getLoginTime() + "\n";
    }
}
