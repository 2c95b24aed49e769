package cn.m4399.operate.control.onekey.api;

import java.util.List;

/**
 * Handed in by the caller of a one-key login: when the phone number holds several accounts, it is
 * asked to let the user choose one, and calls {@link AccountCandidate#onSelected()} on the choice.
 */
public interface AccountNegotiation {
    /**
     * The user's choice comes back through the chosen candidate, not from this call.
     */
    void onNegotiate(List<AccountCandidate> candidates);
}
