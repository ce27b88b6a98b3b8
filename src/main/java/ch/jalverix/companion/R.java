package ch.jalverix.companion;

/**
 * Identifiants des ressources déclarées dans le dossier {@code res/}.
 */
public final class R {

    private R() {
        // Classe utilitaire non instanciable.
    }

    /** Ressources de type chaîne de caractères. */
    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0f001c;
        public static int nav_patients = 0x7f0f008d;
        public static int nav_agenda = 0x7f0f0089;
        public static int nav_tasks = 0x7f0f008e;
        public static int nav_chat = 0x7f0f008a;
        public static int nav_mail = 0x7f0f008b;
        public static int nav_notifications = 0x7f0f008c;
        public static int google_app_id = 0x7f0f004b;
        public static int google_api_key = 0x7f0f004a;
        public static int google_crash_reporting_api_key = 0x7f0f004c;
        public static int google_storage_bucket = 0x7f0f004d;
        public static int gcm_defaultSenderId = 0x7f0f0046;
        public static int project_id = 0x7f0f0091;
    }

    /** Ressources de type couleur. */
    public static final class color {
        private color() {
        }

        public static int brand = 0x7f060023;
        public static int brand_dark = 0x7f060024;
        public static int bg = 0x7f060021;
        public static int card = 0x7f06002f;
        public static int text = 0x7f06006a;
        public static int muted = 0x7f060052;
        public static int danger = 0x7f06003b;
        public static int ok = 0x7f060055;
        public static int warning = 0x7f06006f;
    }

    /** Ressources graphiques (icônes). */
    public static final class drawable {
        private drawable() {
        }

        public static int ic_patients = 0x7f08007a;
        public static int ic_agenda = 0x7f08006e;
        public static int ic_tasks = 0x7f08007b;
        public static int ic_chat = 0x7f080076;
        public static int ic_mail = 0x7f080079;
        public static int ic_bell = 0x7f08006f;
        public static int ic_launcher_bg = 0x7f080077;
        public static int ic_launcher_fg = 0x7f080078;
    }

    /** Ressources multi-densité (icônes de lancement). */
    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0d0000;
    }

    /** Ressources de style et de thème. */
    public static final class style {
        private style() {
        }

        public static int Theme_JalveRix = 0x7f10010e;
    }

    /** Ressources de configuration (XML). */
    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 0x7f120002;
        public static int data_extraction_rules = 0x7f120000;
        public static int file_paths = 0x7f120001;
    }
}
