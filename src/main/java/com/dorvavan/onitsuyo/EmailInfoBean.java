/*
 * A plain holder that Gson fills by field name; with no constructor and no setter but setDevice, a
 * key missing from the request leaves its field null, and a request without "body" makes getBody
 * return null.
 */
package com.dorvavan.onitsuyo;

/**
 * The page's mail request, as Gson reads it: {"recipient", "subject", "body": {"player", "group",
 * "server", "device"}}.
 */
public class EmailInfoBean {
    private String recipient;
    private String subject;
    private Body body;

    public String getRecipient() {
        return recipient;
    }

    public String getSubject() {
        return subject;
    }

    public Body getBody() {
        return body;
    }

    public static class Body {
        private String player;
        private String group;
        private String server;
        private String device;

        public String getPlayer() {
            return player;
        }

        public String getGroup() {
            return group;
        }

        public String getServer() {
            return server;
        }

        public String getDevice() {
            return device;
        }

        /**
         * Lets the caller put its own device text in place of the page's; the mail that
         * AndroidJsTest checks carries the ANDROID_ID, not the page's value.
         */
        public void setDevice(String device) {
            this.device = device;
        }
    }
}
