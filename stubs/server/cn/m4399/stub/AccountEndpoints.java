package cn.m4399.stub;

/** The stand-in server's endpoints for this area (see StubServer). */
final class AccountEndpoints {
    private AccountEndpoints() {
    }

    static void register(StubServer server) {
    }
}
