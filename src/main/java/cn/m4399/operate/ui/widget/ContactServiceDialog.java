/*
 * Shows a customer-service contact dialog built from a ContactInfo: an optional tip and title, a
 * QQ number chosen by whether the current user has VIP info, a phone line, and copy and call
 * buttons. onCreate fills the views once, hides each row or button whose text is empty, and stores
 * the chosen QQ in a field. onClick then copies that QQ to the clipboard or opens the dialer with
 * the service number.
 */
package cn.m4399.operate.ui.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.model.ContactInfo;
import cn.m4399.operate.net.SdkContext;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.PackageUtil;
import cn.m4399.recharge.utils.common.ResUtil;

public class ContactServiceDialog extends Dialog implements View.OnClickListener {

    /**
     * Holds the QQ picked in onCreate; it stays null when no number applies, which makes the copy
     * button do nothing.
     */
    private String qq;
    private Context context;
    private ContactInfo contactInfo;

    public ContactServiceDialog(Context context, ContactInfo contactInfo) {
        super(context, ResUtil.getStyle("m4399ActivityTheme"));
        // The check comes after super because the superclass call must come first; a non-Activity
        // context throws.
        if (!(context instanceof Activity)) {
            throw new IllegalArgumentException("Only Activity context can "
                    + "be used to create ContactServiceDialog");
        }
        this.context = context;
        this.contactInfo = contactInfo;
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutInflater.from(getContext())
                .inflate(ResUtil.getLayout("m4399_ope_contact_service_dialog"), null, false));
        setCanceledOnTouchOutside(true);

        LinearLayout serviceQq = findViewById(ResUtil.getId("m4399_ope_id_ll_service_qq"));
        LinearLayout servicePhone = findViewById(ResUtil.getId("m4399_ope_id_ll_service_phone"));
        TextView serviceTip = findViewById(ResUtil.getId("m4399_ope_id_tv_service_tip"));
        TextView serviceTime = findViewById(ResUtil.getId("m4399_ope_id_tv_service_time"));
        TextView contactQqLabel = findViewById(ResUtil.getId("contact_qq_label"));
        TextView contactPhoneLabel = findViewById(ResUtil.getId("contact_phone_label"));
        TextView contactPhone = findViewById(ResUtil.getId("contact_phone"));
        TextView contactQq = findViewById(ResUtil.getId("contact_qq"));
        contactPhone.setOnClickListener(this);
        contactQq.setOnClickListener(this);

        if (TextUtils.isEmpty(contactInfo.getTips())) {
            serviceTip.setVisibility(View.GONE);
        } else {
            serviceTip.setText(contactInfo.getTips());
        }

        if (TextUtils.isEmpty(contactInfo.getTitle())) {
            serviceTime.setVisibility(View.GONE);
        } else {
            serviceTime.setText(contactInfo.getTitle());
        }

        // Both getters are dereferenced directly, so the ContactInfo must carry QQ and label
        // objects.
        String firstQq = contactInfo.getCustomerQq().getNormalQq();
        String secondQq = contactInfo.getCustomerQq().getVipQq();
        // The whole QQ row is hidden only when both numbers are empty.
        if (TextUtils.isEmpty(firstQq) && TextUtils.isEmpty(secondQq)) {
            serviceQq.setVisibility(View.GONE);
        } else {
            // Users without VIP info get the normal QQ, and only if it is non-empty; users with
            // VIP info always get the VIP QQ. The label text, when present, is placed before the
            // number.
            if (TextUtils.isEmpty(SdkContext.getInstance().getUserInfo().getVipInfo())) {
                if (!TextUtils.isEmpty(firstQq)) {
                    qq = firstQq;
                    String labelText = contactInfo.getLabelQq().getNormalTxt();
                    if (TextUtils.isEmpty(labelText)) {
                        contactQqLabel.setText(qq);
                    } else {
                        contactQqLabel.setText(labelText + qq);
                    }
                }
            } else {
                qq = secondQq;
                String labelText = contactInfo.getLabelQq().getVipTxt();
                if (TextUtils.isEmpty(labelText)) {
                    contactQqLabel.setText(qq);
                } else {
                    contactQqLabel.setText(labelText + qq);
                }
            }
        }

        String phone = contactInfo.getCustomerTel();
        String phoneLabel = contactInfo.getLabelTel();
        // For "111,222" the label reads the phone label, then 111, the transfer string, and 222.
        if (TextUtils.isEmpty(phone)) {
            servicePhone.setVisibility(View.GONE);
        } else {
            // Only the first two comma-separated numbers are shown; anything after a second comma
            // is dropped. A comma with no number after it is shown as it came.
            if (phone.split(",").length > 1) {
                String phone1 = phone.split(",")[0];
                String phone2 = phone.split(",")[1];
                contactPhoneLabel.setText(phoneLabel
                        + phone1 + ResUtil.getString("m4399_ope_game_contact_phone_transfer") + phone2);
            } else {
                contactPhoneLabel.setText(phoneLabel + phone);
            }
        }

        // The copy and call buttons are hidden when their names are empty, independently of the
        // rows above.
        if (TextUtils.isEmpty(contactInfo.getCopyButton().getName())) {
            contactQq.setVisibility(View.GONE);
        } else {
            contactQq.setText(contactInfo.getCopyButton().getName());
        }

        if (TextUtils.isEmpty(contactInfo.getCallButton().getName())) {
            contactPhone.setVisibility(View.GONE);
        } else {
            contactPhone.setText(contactInfo.getCallButton().getName());
        }
    }

    @Override
    public void onClick(View v) {
        // Nothing is copied, nor reported copied, when this user has no QQ to copy.
        if (v.getId() == ResUtil.getId("contact_qq") && !TextUtils.isEmpty(qq)) {
            PackageUtil.copyToClipboard(context, qq);
            ToastUtil.show(context, ResUtil.getString("m4399_ope_copy_qq_success"));
        } else if (v.getId() == ResUtil.getId("contact_phone")) {
            // ACTION_DIAL only opens the dialer with the number filled in and places no call; the
            // raw service string, commas included, goes into the tel URI.
            Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contactInfo.getCustomerTel()));
            // NEW_TASK lets the dialer start as its own task, and the dialog is dismissed right
            // after launching it.
            phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(phoneIntent);
            dismiss();
        }
    }

}
