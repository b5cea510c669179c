// Stand-in for the host's toolbar item (title, icon, tap listener, identifier) and its builder ajw.a.
package atak.core;

public class ajw {
    private final String title;
    private final aib icon;
    private final ajx listener;
    private final String identifier;

    private ajw(String title, aib icon, ajx listener, String identifier) {
        this.title = title;
        this.icon = icon;
        this.listener = listener;
        this.identifier = identifier;
    }

    public String getTitle() {
        return title;
    }

    public aib getIcon() {
        return icon;
    }

    public ajx getListener() {
        return listener;
    }

    public String getIdentifier() {
        return identifier;
    }

    public static class a {
        private final String title;
        private final aib icon;
        private ajx listener;
        private String identifier;

        public a(String title, aib icon) {
            this.title = title;
            this.icon = icon;
        }

        public a a(ajx listener) {
            this.listener = listener;
            return this;
        }

        public a b(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public ajw a() {
            return new ajw(title, icon, listener, identifier);
        }
    }
}
