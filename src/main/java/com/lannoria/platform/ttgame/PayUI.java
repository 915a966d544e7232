/*
 * Builds and shows purchase dialogs for one ZenBuyInfo order. The constructor fixes the
 * description and price text once, and every dialog reuses them. showLobbyPayDialog fills a custom
 * layout through initPayView, while showNotifyPayDialog and showTwoPayDialog put the text from
 * buildTips into a standard message. buildTips picks the SMS or the default template depending on
 * whether setSMSTips was called beforehand. It then turns phone numbers into tel: links and colors
 * the product description through setSpan. Listeners are attached as passed, so the caller decides
 * what each button does.
 */
package com.lannoria.platform.ttgame;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannoria.dialog.LannoRiaDialog;
import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.platform.data.ZenBuyInfo;
import com.lannoria.plugin.R;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

public class PayUI
{
    /**
     * Formatted total from buildPrice, set once in the constructor; later changes to payInfo do
     * not change it.
     */
    protected String price;
    protected String description;
    ZenBuyInfo payInfo;
    /**
     * Optional; while null or empty, buildTips uses the default template instead of the SMS one.
     */
    private String smsTips;

    Context context;

    public PayUI(Context context, ZenBuyInfo info)
    {
        this.context = context;
        this.payInfo = info;
        this.description = buildDescription();
        this.price = buildPrice();
    }

    /**
     * 设置短信计费信息（可选）
     * 
     * @param tips
     */
    public void setSMSTips(String tips)
    {
        this.smsTips = tips;
    }

    /**
     * 买币支付
     * 
     * @param listener
     * @param morelistener
     */
    public void showLobbyPayDialog(DialogInterface.OnClickListener listener, View.OnClickListener morelistener)
    {
        LannoRiaDialog.Builder builder = new LannoRiaDialog.Builder(context);
        builder.setLayoutResID(R.layout.dialog_purchase);
        builder.setPositiveButton("", listener);
        builder.setNeutralButton("", null);
        builder.setCancelable(false);
        LannoRiaDialog dilog = builder.show();
        Window window = dilog.getWindow();
        // Runs when the dialog is cancelled: it reports event 104 with "true" only for orders
        // flagged as needing protection, and otherwise does nothing.
        dilog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                if (payInfo.getNeedProtect())
                {
                    LannoRiaPlatformJNI.onEvent(104, "true");
                }
            }
        });
        // The more-options button is shown only when a listener is supplied, so it never appears
        // without a handler.
        Button goMorePay = (Button) window.findViewById(R.id.btn_goto_more_pay);
        if (morelistener != null)
        {
            goMorePay.setOnClickListener(morelistener);
            goMorePay.setVisibility(View.VISIBLE);
        }
        else
        {
            goMorePay.setVisibility(View.GONE);
        }

        initPayView(window);
    }

    /**
     * 询问用户是否支付短信弹框
     */
    public void showNotifyPayDialog(DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener oncancellistener)
    {
        LannoRiaDialog.Builder builder = new LannoRiaDialog.Builder(context);
        builder.setTitle(R.string.pay_title).setMessage(buildTips());
        builder.setPositiveButton(R.string.pay_get, listener);
        builder.setCancelable(false);
        if (oncancellistener != null)
        {
            builder.setOnCancelListener(oncancellistener);
        }
        LannoRiaDialog dialog = builder.show();
        Window window = dialog.getWindow();
        TextView text = (TextView) window.findViewById(R.id.message);
        // LinkMovementMethod makes the tel: URLSpans from buildTips respond to taps; without it
        // they would be drawn but do nothing.
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * 双按钮支付弹框提示 例如暂不购买...购买
     * 
     * @param btn1OnClickListener
     * @param btn2OnClickListener
     */
    public void showTwoPayDialog(int twoBtn1Txt, int twoTextBtn2, DialogInterface.OnClickListener btn1OnClickListener,
            DialogInterface.OnClickListener btn2OnClickListener)
    {
        LannoRiaDialog.Builder builder = new LannoRiaDialog.Builder(context);
        builder.setTitle(R.string.pay_title).setMessage(buildTips());
        builder.setPositiveButton(twoBtn1Txt, btn1OnClickListener);
        builder.setNegativeButton(twoTextBtn2, btn2OnClickListener);
        builder.setCancelable(false);
        LannoRiaDialog dialog = builder.show();
        Window window = dialog.getWindow();
        TextView text = (TextView) window.findViewById(R.id.message);
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Fills the purchase layout: the description, the price inserted into the pay_price format
     * string, the tip text with live links, and the product icon.
     */
    private void initPayView(Window window)
    {
        TextView layoutBouns = (TextView) window.findViewById(R.id.tv_bouns);
        TextView layoutFee = (TextView) window.findViewById(R.id.tv_fee);
        TextView layoutTips = (TextView) window.findViewById(R.id.tv_tips);

        layoutBouns.setText(this.description);
        String price = String.format(context.getString(R.string.pay_price), this.price);
        layoutFee.setText(price);
        layoutTips.setText(buildTips());
        layoutTips.setMovementMethod(LinkMovementMethod.getInstance());
        ImageView ivGoods = (ImageView) window.findViewById(R.id.iv_icon);
        setImageView(context, payInfo, ivGoods);
    }

    /**
     * 构造提示信息
     * 
     * @return
     */
    public SpannableStringBuilder buildTips()
    {
        // This number is searched for in the final text and linked only where it occurs, so in the
        // SMS branch it gets a link only if the SMS text happens to contain it.
        String phoneNum = "400-555-0100";
        String otherPhoneNum = null;
        StringBuilder tipBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(smsTips))
        {
            String smstip = String.format(context.getString(R.string.pay_sms_tips), price,
                    payInfo.getProductDescription(), smsTips);
            tipBuilder.append(smstip);
            try
            {
                // Takes 12 characters starting at the first "400-", e.g. "call 400-555-0100 now"
                // gives "400-555-0100". With no "400-", indexOf is -1 and substring(-1, 11)
                // throws, so otherPhoneNum stays null; fewer than 12 characters after the match
                // also throws.
                otherPhoneNum = smsTips.substring(smsTips.indexOf("400-"), smsTips.indexOf("400-") + 12);
            }
            catch (IndexOutOfBoundsException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            String tips = String.format(context.getString(R.string.pay_tips), payInfo.getProductDescription(), price,
                    phoneNum);
            tipBuilder.append(tips);
        }
        String tipStrings = tipBuilder.toString();
        SpannableStringBuilder styledTips = new SpannableStringBuilder(tipStrings);
        // Each setSpan call styles only the first occurrence of its target and skips targets that
        // are empty or absent.
        setSpan(styledTips, tipStrings, phoneNum, new URLSpan("tel:" + phoneNum.replace("-", "")));
        if (!TextUtils.isEmpty(otherPhoneNum))
        {
            setSpan(styledTips, tipStrings, otherPhoneNum, new URLSpan("tel:" + otherPhoneNum.replace("-", "")));
        }
        setSpan(styledTips, tipStrings, payInfo.getProductDescription(), new ForegroundColorSpan(Color.parseColor("#ffd100")));
        return styledTips;
    }

    /**
     * 构造价格
     * 
     * @return
     */
    @SuppressLint("DefaultLocale")
    private String buildPrice()
    {
        // Unit price times count, rounded to two decimals, e.g. 6 x 2 = 12 gives "12.00".
        double price = payInfo.getProductPrice() * payInfo.getCount();
        String priceStr = String.format("%.2f", price); // 保留两位小数;

        return priceStr;
    }

    /**
     * 构造说明
     * 
     * @return
     */
    private String buildDescription()
    {
        // Type 0 gives a grouped coin total, e.g. coin 10000 with count 3 gives "30,000" followed
        // by the pay_coin text. Type 1 gives the product description, with " x 3" appended only
        // when count exceeds 1. Any other type yields an empty string.
        StringBuilder bounsBuilder = new StringBuilder();
        if (payInfo.type == 0)
        {
            bounsBuilder.append(new DecimalFormat(",###").format(payInfo.coin * payInfo.getCount()));
            bounsBuilder.append(context.getString(R.string.pay_coin));
        }
        else if (payInfo.type == 1)
        {
            bounsBuilder.append(payInfo.getProductDescription());
            if (payInfo.getCount() > 1)
            {
                bounsBuilder.append(" x ").append(payInfo.getCount());
            }
        }
        return bounsBuilder.toString();
    }

    /**
     * 设置字符串高亮样式
     * 
     * @param spannable
     *            {@link SpannableStringBuilder}
     * @param parent
     *            父字符串
     * @param target
     *            目标字符串(包含在父字符串中)
     * @param object
     *            目标字符串样式
     */
    private void setSpan(SpannableStringBuilder spannable, String parent, String target, Object object)
    {
        // Uses the first index of target; SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted later at
        // either edge outside the span.
        if (!TextUtils.isEmpty(target) && parent.indexOf(target) >= 0)
        {
            spannable.setSpan(object, parent.indexOf(target), parent.indexOf(target) + target.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
    }

    private void setImageView(Context context, ZenBuyInfo orderInfo, ImageView ivGoods)
    {
        try
        {
            // Loads the icon from the app assets at res_path; on IOException the trace is printed
            // and the ImageView keeps what it showed before.
            InputStream is = context.getAssets().open(orderInfo.res_path);
            Bitmap bit = BitmapFactory.decodeStream(is);
            ivGoods.setImageBitmap(bit);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

}
