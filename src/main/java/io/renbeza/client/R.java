package io.renbeza.client;

public final class R {

    private R() {
        // empty
    }

    public static final class string {
        public static int app_name = 2131755037;
        public static int renbeza__action_config = 2131755181;
        public static int renbeza__action_transaction = 2131755182;
        public static int renbeza__uri_path_config = 2131755183;
        public static int renbeza__uri_path_transaction = 2131755184;
        public static int renbeza__uri_scheme = 2131755185;

        private string() {
            // empty
        }
    }
}
