/*
 * Dialog for entering an image captcha code, with SmsCaptchaPresenter doing the loading and
 * verifying and calling back here. show clears the input and error text and requests a captcha;
 * tapping the image or the failure text loads another. Confirm swaps the button for a spinner and
 * sends the code with the phone number. Success notifies the callback and closes, a failed check
 * reloads the captcha and shows the error, and a failed request toasts and closes.
 */
package cn.m4399.operate.ui.widget.captcha;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.model.captcha.SmsCaptchaPresenter;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.ResUtil;

public class SMSCaptchaDialog extends Dialog implements View.OnClickListener, SmsCaptchaPresenter.Callback {

  private SmsCaptchaPresenter presenter;
  private String phoneNumber;
  private CaptchaCallback callback;
  private EditText codeInput;
  private View confirmLoading, errorText;
  private ImageView captchaImage;
  private TextView loadingText;
  private Button confirmButton;

  public SMSCaptchaDialog(Context context) {
    this(context, ResUtil.getStyle("m4399_verify_dialog_style"));
  }

  private SMSCaptchaDialog(Context context, int style) {
    super(context, style);
    View view =
        LayoutInflater.from(context)
            .inflate(ResUtil.getLayout("m4399_ope_verify_sms_dialog"), null);
    bindViews(view);
    setContentView(view);
    // Touches outside do not close the dialog; the cancel button closes it and reports onCancel.
    setCanceledOnTouchOutside(false);
  }

  private void bindViews(View view) {
    codeInput =
        view.findViewById(ResUtil.getId("m4399_ope_sms_verify_dialog_editor"));
    captchaImage =
        view.findViewById(ResUtil.getId("m4399_ope_sms_verify_pic_view"));
    loadingText =
        view.findViewById(ResUtil.getId("m4399_ope_sms_verify_loading_view"));
    errorText = view.findViewById(ResUtil.getId("m4399_ope_sms_verify_err_text"));
    confirmButton =
        view.findViewById(ResUtil.getId("m4399_ope_sms_verify_dialog_confirm_btn"));
    confirmLoading =
        view.findViewById(ResUtil.getId("m4399_ope_sms_verify_dialog_confirm_loading"));
    // The presenter gets this dialog as its callback, so its results arrive in onCaptchaLoaded,
    // onCaptchaLoadFailed, onVerifySuccess, onVerifyFailed and onRequestFailed below.
    presenter = new SmsCaptchaPresenter(this);

    view.findViewById(ResUtil.getId("m4399_ope_sms_verify_dialog_cancel_btn"))
        .setOnClickListener(this);
    confirmButton.setOnClickListener(this);
    captchaImage.setOnClickListener(this);
    loadingText.setOnClickListener(this);
  }

  private void showConfirmButton() {
    confirmLoading.setVisibility(View.GONE);
    confirmButton.setVisibility(View.VISIBLE);
  }

  private void requestCaptcha() {
    presenter.loadCaptcha();
    showCaptchaLoading();
  }

  // 显示加载圈，隐藏确认按钮
  private void showConfirmLoading() {
    confirmLoading.setVisibility(View.VISIBLE);
    confirmButton.setVisibility(View.GONE);
  }

  private void showLoadFailed() {
    captchaImage.setVisibility(View.GONE);
    loadingText.setVisibility(View.VISIBLE);
    // The text accepts a retry tap only after a failure; showCaptchaLoading disables it, so taps
    // during a load are ignored.
    loadingText.setEnabled(true);
    loadingText.setText(ResUtil.getString("m4399_ope_verify_loading_fail_text"));
  }

  private void showCaptchaLoading() {
    captchaImage.setVisibility(View.GONE);
    loadingText.setVisibility(View.VISIBLE);
    loadingText.setEnabled(false);
    loadingText.setText(ResUtil.getString("m4399_ope_verify_loading_text"));
  }

  private void showCaptchaImage() {
    captchaImage.setVisibility(View.VISIBLE);
    loadingText.setVisibility(View.GONE);
  }

  public interface CaptchaCallback {
    void onCancel();

    void onSuccess();
  }

  @Override
  public void onCaptchaLoadFailed(String message) {
    showLoadFailed();
  }

  @Override
  public void onClick(View view) {
    int id = view.getId();
    // Ids are resolved by resource name at run time, so they are compared in an if chain rather
    // than as switch cases.
    if (id == ResUtil.getId("m4399_ope_sms_verify_dialog_confirm_btn")) {
      showConfirmLoading();
      // phoneNumber comes from setPhoneNumber and is sent as it is, null if it was never set.
      presenter.verify(codeInput.getText().toString(), phoneNumber);
    } else if (id == ResUtil.getId("m4399_ope_sms_verify_dialog_cancel_btn")) {
      dismiss();
      if (callback != null) {
        callback.onCancel();
      }
    } else if (id == ResUtil.getId("m4399_ope_sms_verify_pic_view")
        || id == ResUtil.getId("m4399_ope_sms_verify_loading_view")) {
      requestCaptcha();
    }
  }

  public void setCallback(CaptchaCallback callback) {
    this.callback = callback;
  }

  // 展示的时候默认请求验证码
  @Override
  public void show() {
    // Each show starts fresh and requests a new captcha every time the dialog appears.
    super.show();
    codeInput.setText("");
    errorText.setVisibility(View.INVISIBLE);
    requestCaptcha();
  }

  // 释放资源
  public void release() {
    presenter.release();
  }

  @Override
  public void onVerifyFailed(String message) {
    showConfirmButton();
    // 重新请求验证码
    requestCaptcha();
    errorText.setVisibility(View.VISIBLE);
    codeInput.setText("");
    if (!message.isEmpty()) {
      ToastUtil.show(getContext(), message);
    }
  }

  public void setPhoneNumber(String phoneNumber) {
    this.phoneNumber = phoneNumber;
  }

  @Override
  public void onVerifySuccess() {
    showConfirmButton();
    // The callback runs before dismiss, while the dialog is still showing.
    if (callback != null) {
      callback.onSuccess();
    }
    dismiss();
  }

  @Override
  public void onCaptchaLoaded(Bitmap bitmap) {
    showCaptchaImage();
    captchaImage.setImageBitmap(bitmap);
  }

  @Override
  public void onRequestFailed(String msg) {
    // A request failure closes the dialog without calling the callback, so neither onSuccess nor
    // onCancel is reported.
    ToastUtil.show(getContext(), msg);
    showConfirmButton();
    dismiss();
  }
}
