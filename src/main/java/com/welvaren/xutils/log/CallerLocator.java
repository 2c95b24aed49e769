package com.welvaren.xutils.log;

/** Finds the code that called into Logger. */
public class CallerLocator {

    /** The first stack frame outside the VM, Thread, this class and Logger: the log call's caller. */
    public static StackTraceElement getCallerStackTraceElement() {
        // On Android the array opens with VM and Thread frames, and the filter below skips them.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : stack) {
            String name = element.getClassName();
            if (!name.startsWith("dalvik.system.") && !name.equals(Thread.class.getName()) && !name.equals(CallerLocator.class.getName())
                    && !name.equals(Logger.class.getName())) {
                return element;
            }
        }
        // When every frame is filtered out, the bottom frame is given instead.
        return stack[stack.length - 1];
    }
}
