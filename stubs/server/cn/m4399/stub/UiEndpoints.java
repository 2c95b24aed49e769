package cn.m4399.stub;

/** The stand-in server's endpoints for this area (see StubServer). */
final class UiEndpoints {
    private UiEndpoints() {
    }

    static void register(StubServer server) {
    }
}
