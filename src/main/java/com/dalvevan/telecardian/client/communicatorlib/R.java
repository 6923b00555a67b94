package com.dalvevan.telecardian.client.communicatorlib;

public final class R {
    private R() {
    }

    public static final class xml {

        private xml() {
        }

        public static final int resourceXml = com.dalvevan.telecardian.client.R.xml.resourceXml;
    }

    public static final class raw {

        private raw() {
        }
    }

    public static final class string {
        private string() {
        }
    }
}
