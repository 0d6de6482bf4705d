/*
 * Stand-in for another vendor's logging class, which this project calls but
 * does not hold. It writes to the servlet context's log once it has one, else
 * to the console, and drops a message whose level is above the level set.
 */
package com.els.util;

import javax.servlet.ServletContext;

public class ServletLogging {

    private static ServletContext context = null;

    private static int level = 0;

    public static void setServletContext(ServletContext ctx) {
        context = ctx;
    }

    public static void setLevel(int lvl) {
        level = lvl;
    }

    public static void log(String msg) {
        log(msg, 0);
    }

    public static void log(String msg, int lvl) {
        if (lvl > level) {
            return;
        }
        if (context != null) {
            context.log(msg);
        } else {
            System.out.println(msg);
        }
    }

    public static void log(String msg, Throwable t) {
        if (context != null) {
            context.log(msg, t);
        } else {
            System.out.println(msg);
            t.printStackTrace(System.out);
        }
    }
}
