package com.android.client;

/** The game's listener for payments: each answer carries the bill id that was paid for. */
public interface PaymentSystemListener {

  /**
   * This one takes no bill id; the three below answer for one bill.
   */
  void onPaymentSystemValid();

  void onPaymentSuccess(int billId);

  void onPaymentFail(int billId);

  void onPaymentCanceled(int billId);
}
