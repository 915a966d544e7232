/*
 * Records login, purchase-click and payment results as rows in a local offline store, and later
 * posts them all in one batch. Each insert method opens the store, appends one row tagged with a
 * record kind (1 for login, 2 for payment, 3 for click) and closes it. uploadReportInfo runs only
 * while connected. It packs every row into a single "bills" parameter alongside app and device
 * fields, requests the report server and then deletes the stored rows.
 */
package com.lannoria.platform.ttgame;

import android.database.Cursor;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.LannoRiaApp;
import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.platform.bean.DbUtil;
import com.lannoria.platform.common.net.AsyncZenRunner;
import com.lannoria.platform.common.net.NetworkParameters;
import com.lannoria.platform.config.NetworkConfig;

/**
 * 上报相关
 */
public class ReportHelper
{
    public static final int SMS_SENT_OK = 1;
    public static final int SMS_MSG_NULL = 1001;
    public static final int SMS_SENT_BY_USER = 1002;
    public static final int SMS_SENT_FAIL = 1003;
    public static final int SMS_SENT_CANCEL = 1004;
    public static int REPORT_ORDER = 0;
    public static int REPORT_SUCCESS = 1;

    /**
     * can't instance
     */
    private ReportHelper()
    {

    }

    /**
     * 插入支付信息到离线库
     * 
     * @param payType
     * @param retCode
     * @param msg
     * @param orderNo
     * @param totalMoney
     * @param extra
     * @param money
     */
    public static void insertPayReportInfo(int payType, int retCode, String msg, String orderNo, float totalMoney, String extra, float money)
    {
        // Each call opens and closes its own DbUtil, and the row index is taken from
        // getReportIndexNum just before the insert.
        DbUtil dbU = new DbUtil();
        dbU.open('a');
        dbU.insertReportInfo(dbU.getReportIndexNum(), payType, 2, retCode, money, System.currentTimeMillis(), msg, extra,
                orderNo, totalMoney);
        dbU.close('a');
    }

    /**
     * 插入登录信息到离线库
     */
    public static void insertLoginReportInfo()
    {
        DbUtil dbU = new DbUtil();
        dbU.open('a');
        // Login rows carry no pay type, code, amounts or order data, only the "ok" message and the
        // current time.
        dbU.insertReportInfo(dbU.getReportIndexNum(), 0, 1, 0, 0, System.currentTimeMillis(), "ok", "", "", 0);
        dbU.close('a');
    }

    /**
     * 插入点击支付信息到离线库
     * 
     * @param payType
     * @param retCode
     * @param totalMoney
     */
    public static void insertClickPayReportInfo(int payType, int retCode, double totalMoney, String msg, String orderNo, String extra)
    {
        DbUtil dbU = new DbUtil();
        dbU.open('a');
        // Click rows store 0 as the amount and the double total narrowed to float.
        dbU.insertReportInfo(dbU.getReportIndexNum(), payType, 3, retCode, 0f, System.currentTimeMillis(), msg, extra, orderNo,
                (float) totalMoney);
        dbU.close('a');
    }

    /**
     * 上报支付统计信息（登录统计，计费点和离线支付统计）
     */
    public static void uploadReportInfo()
    {
        // Without a connection nothing is sent or deleted, so the rows wait for a later call.
        if (BaseHelper.isConnected())
        {
            DbUtil dbU = new DbUtil();
            dbU.open('a');
            Cursor cs = dbU.getReportCursor();
            LannoRiaApp app = LannoRiaPlatform.getInstance().getApp();

            NetworkParameters params = new NetworkParameters();
            params.add("gameId", app.getGameId());
            params.add("channel", app.getChannel());
            params.add("apkVersion", app.getAppVersion());
            params.add("sdkVersion", app.getSdkVersion());
            params.add("gameVersion", app.getGameVersion());
            params.add("carrier", app.getCarrier());
            params.add("network", app.getNetworkTypeName());
            params.add("iccid", app.getIccid());
            params.add("imei", app.getImei());
            params.add("imsi", app.getImsi());

            StringBuilder sb = new StringBuilder();
            if (cs.moveToFirst())
            {
                do
                {
                    // Column 2 is switched on with the kinds the insert methods write; rows of any
                    // other kind add nothing. Fields are joined with "|" and each record ends with
                    // "#", e.g. two login rows give "1|a|b#1|c|d#" before the trailing "#" is
                    // trimmed.
                    switch (cs.getInt(2))
                    {
                    case 1:
                        sb.append(cs.getInt(2) + "|" + cs.getString(5) + "|" + cs.getString(6));
                        sb.append("#");
                        break;
                    case 2:
                        sb.append(cs.getInt(2) + "|" + cs.getString(5) + "|" + cs.getString(7) + "|" + cs.getInt(1) + "|" + cs.getInt(4) + "|"
                                + cs.getInt(9) + "|" + cs.getInt(3) + "|" + cs.getString(6) + "|" + cs.getString(8));
                        sb.append("#");

                        break;
                    case 3:
                        sb.append(cs.getInt(2) + "|" + cs.getString(5) + "|" + cs.getString(7) + "|" + cs.getInt(1) + "|" + cs.getInt(9) + "|"
                                + cs.getString(6) + "|" + cs.getString(8));
                        sb.append("#");

                        break;
                    }
                }
                while (cs.moveToNext());
            }

            // 去掉末尾的分隔符
            if (sb.length() > 0)
            {
                sb.deleteCharAt(sb.length() - 1);
            }
            // An empty store still sends the request, with an empty bills value.
            params.add("bills", sb.toString());

            AsyncZenRunner.request(NetworkConfig.OFFLINE_REPORT_SERVER, params, "POST", null);
            cs.close();
            // The stored rows are deleted right after the request call returns, without any check
            // of a server result.
            dbU.delReportInfo();
            dbU.close('a');
        }
    }
}
