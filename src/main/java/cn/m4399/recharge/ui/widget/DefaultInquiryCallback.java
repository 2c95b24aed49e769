package cn.m4399.recharge.ui.widget;

/**
 * The balance bar's own answer to a balance query: on failure it offers a refresh that asks again.
 */
public class DefaultInquiryCallback implements InquiryBar.InquiryCallback {
    private final InquiryBar bar;
    private final String uid;
    private final String token;
    private final String union;

    public DefaultInquiryCallback(InquiryBar bar, String uid, String token, String union) {
        this.bar = bar;
        this.uid = uid;
        this.token = token;
        this.union = union;
    }

    @Override
    public void onResult(boolean ok, String msg, String balance) {
        // A successful query needs nothing here. On failure, a refresh is offered only while
        // checkActivityFinished returns false. Each refresh repeats the query with the same uid,
        // token and union.
        if (!ok && !bar.checkActivityFinished()) {
            bar.setRefreshText(new InquiryBar.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    bar.queryYoubiBalance(uid, token, union);
                }
            });
        }
    }
}
