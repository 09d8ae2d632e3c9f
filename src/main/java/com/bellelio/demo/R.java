package com.bellelio.demo;

public final class R {
    private R() {}

    public static final class drawable {
        public static int aarohi = 2131165184;
        public static int aisha = 2131165185;
        public static int alina = 2131165186;
        public static int amrita = 2131165187;
        public static int ananya = 2131165188;
        public static int avni = 2131165189;
        public static int charlotte = 2131165190;
        public static int chat_muted = 2131165191;
        public static int dia = 2131165211;
        public static int divya = 2131165212;
        public static int ishani = 2131165226;
        public static int kavya = 2131165227;
        public static int kiara = 2131165228;
        public static int lekha = 2131165229;
        public static int meera = 2131165230;
        public static int naina = 2131165231;
        public static int noor = 2131165232;
        public static int paridhi = 2131165246;
        public static int riya = 2131165247;
        public static int sanvi = 2131165257;
        public static int sanya = 2131165258;
        public static int signin_hello = 2131165259;
        public static int signin_hindi = 2131165260;
        public static int signin_hinglish = 2131165261;
        public static int simran = 2131165262;
        public static int tara = 2131165263;
        public static int upi_bhim = 2131165264;
        public static int upi_google_pay = 2131165265;
        public static int upi_paytm = 2131165266;
        public static int upi_phonepe = 2131165267;
        public static int whatsapp_darkmode_bg = 2131165268;
        public static int whatsapp_lightmode_bg = 2131165269;
        public static int xinyi = 2131165270;
        public static int zoya = 2131165271;

        private drawable() {}
    }

    public static final class font {
        public static int google_sans = 2131230720;

        private font() {}
    }

    public static final class mipmap {
        public static int ic_felochat = 2131492864;

        private mipmap() {}
    }

    public static final class raw {
        public static int aisha_greeting = 2131558400;
        public static int friend_greeting = 2131558402;
        public static int kiara_greeting = 2131558403;
        public static int meera_greeting = 2131558404;

        private raw() {}
    }

    public static final class string {
        public static int activate_trial = 2131623936;
        public static int ai_chat_reminder = 2131623937;
        public static int ai_companion_label = 2131623938;
        public static int app_name = 2131623942;
        public static int gcm_defaultSenderId = 2131623978;
        public static int google_api_key = 2131623979;
        public static int google_app_id = 2131623980;
        public static int google_crash_reporting_api_key = 2131623981;
        public static int google_storage_bucket = 2131623982;
        public static int project_id = 2131624044;
        public static int support_email = 2131624052;

        private string() {}
    }

    public static final class style {
        public static int Theme_FeloChat = 2131689483;

        private style() {}
    }
}
