package com.zenravex.core;

public final class R
{
    private R(){}

    public static final class drawable
    {
        private drawable(){}
        public static int back_gradient = 2131165326;

        public static int pill_bg=2131165399;
        public static int provider=2131165401;
        public static int remove_button=2131165402;
    }

    public static final class string
    {
        private string(){}

        public static int paragraph_2 = 2131689593;
        public static int paragraph_3 = 2131689594;
        public static int privacy_button_text= 2131689596;
    }

    public static final class style
    {
        private style(){}
        public static int TransparentActivityTheme = 2131755330;
    }

    public static final class id
    {
        private id(){}
        public static int CloseButton = 2131230722;
        public static int ConsentButton = 2131230723;
        public static int LowerGradient =2131230725;
        public static int Paragraph1 = 2131230728;
        public static int Paragraph2 = 2131230729;
        public static int Paragraph3 = 2131230730;
        public static int PrivacyButton = 2131230731;
        public static int ProviderImage=2131230732;
        public static int RefuseButton = 2131230733;
        public static int SubTitleText= 2131230739;
        public static int TitleText=2131230740;
        public static int UpperGradient = 2131230741;
    }

    public static final class layout
    {
        private layout(){}
        public static int consent_form = 2131427366;
    }
}
